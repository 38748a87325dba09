/*
 * BaseAdapter that shows one icon-theme package's icons in a grid, backed by a ThemeResourcesList
 * that holds the icon entries and a Resources object per theme. setThemePackage clears the list
 * and loads the package's Resources through PackageManager. getView and loadBitmap then resolve
 * each ThemeIcon's resId against those Resources via ThemeLoader. The adapter registers itself as
 * the list's StateListener, so a selection change redraws the grid.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.ThemeStore.ThemeIcon;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.utilities.single.Single;
import app.sectionlist.AsyncDataList;

public class IconThemeAdapter extends BaseAdapter implements AsyncDataList.StateListener
{
    private Single host;
    private ThemeResourcesList themes;
    /**
     * Read from gallery_theme_icon_item_padding but used as both width and height of each icon
     * view.
     */
    private int iconPadding;
    /**
     * Records only what setThemePackage was given. setPackageName forwards to the list without
     * changing it.
     */
    private String packageName;
    
    public IconThemeAdapter(Single single)
    {
        this.host = single;
        iconPadding = single.utils.getIconSize(R.dimen.gallery_theme_icon_item_padding);
        themes = new ThemeResourcesList(single, this);
    }
    
    @Override
    public int getCount()
    {
        return themes.size();
    }
    
    @Override
    public Object getItem(int i)
    {
        return themes.getItem(i);
    }
    
    @Override
    public long getItemId(int i)
    {
        return 0;
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        if (view == null) {view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_segment_icon_theme_content_grid, viewGroup, false);}
        ThemeIcon themeIcon = themes.getItem(i);
        Resources resource = themes.getResources(themeIcon.themeId);
        Drawable icon = ThemeLoader.from(host).loadDrawable(resource, themeIcon.resId);
        ImageView imageView = view.findViewById(R.id.icon_main);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Forces every icon view into a square of that size before the drawable is set.
        params.width = params.height = iconPadding;
        imageView.setImageDrawable(icon);
        return view;
    }
    
    public ThemeResourcesList getThemes() {return this.themes;}
    public void setPackageName(String packageName) {themes.setPackage(packageName);}
    
    /**
     * Returns null when the drawable is not a BitmapDrawable, for example a vector drawable.
     */
    public Bitmap loadBitmap(ThemeIcon icon)
    {
        Resources resource = themes.getResources(icon.themeId);
        Drawable iconDrawable = ThemeLoader.from(host).loadDrawable(resource, icon.resId);
        if (iconDrawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable)iconDrawable).getBitmap();
        }
        return null;
    }
    
    @Override
    public void onEmptyChanged(boolean empty) {}
    
    @Override
    public void onSelectionChanged()
    {
        notifyDataSetChanged();
    }
    
    public void setThemePackage(String themePackage)
    {
        // A null package, or the one already loaded, returns early, so repeated calls do not
        // reload.
        if (themePackage == null || themePackage.equals(this.packageName)) return;
        // The list is cleared and the name recorded before the lookup. After a failed lookup the
        // grid stays empty, and a repeat call with the same name returns early.
        themes.clear();
        this.packageName = themePackage;
        Resources resources = null;
        try
        {
            PackageManager manager = host.context.getPackageManager();
            resources = manager.getResourcesForApplication(packageName);
        }
        catch (PackageManager.NameNotFoundException e)
        {host.logger.logException("Fail to obtain resources for package:" + packageName, e);}
        if (resources != null)
            themes.setResources(packageName, resources);
    }
    
    public String getPackageName()
    {
        return packageName;
    }
}
