/*
 * Shows the icons of one theme package in a grid with a search box above it. Tapping an icon shows
 * its name, or in select mode sends the icon bitmap back through a callback. initialize reads
 * select_mode, and onAttached builds the adapter, adds the search child and attaches to the host
 * tracker. setRootView wires the grid and paints a background color that is stored per package.
 * The options menu opens a color picker whose result arrives in onColorPicked, which saves the
 * color under the same per-package key and repaints. A theme change for the package on screen
 * closes the segment.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.ThemeStore;
import com.zensavan.shortcuthelper.ui.IconThemeAdapter;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;

import app.dialog.ColorPickerDialog;
import app.segment.FragmentBuilder;
import app.segment.SearchSegment;
import app.segment.Segment;

public class IconThemeGridSegment extends Segment implements AdapterView.OnItemClickListener, CallbackController.ArgsCallback
{
    /**
     * Created in onAttached; initialize and setRootView both read it, so initialize sets the
     * package only when the adapter already exists.
     */
    private IconThemeAdapter gridAdapter;
    /**
     * Read from the arguments in initialize; when true, taps return bitmaps and this segment's own
     * menu is not inflated.
     */
    private boolean selectMode;

    /**
     * The package name goes under "package_name", which both initialize and onAttached read;
     * select_mode is not set here, so Bundle.getBoolean yields false unless a caller adds it.
     */
    public static FragmentBuilder createGrid(String title, String packageName)
    {
        FragmentBuilder fragment = new FragmentBuilder();
        fragment.setTag("SegmentIconThemeGrid");
        fragment.setSegmentClass(IconThemeGridSegment.class);
        fragment.setMainSegmentName("SegmentIconThemeGrid");
        fragment.setRootLayoutId(R.layout.segment_icon_themes_grid);
        fragment.setTitle(title);
        fragment.putString("package_name", packageName);

        return fragment;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes the host.tracker.attach made in onAttached, so each attach is matched by a detach
        // when the segment pauses.
        host.tracker.detach(this);
    }

    @Override
    protected void onAttached()
    {
        super.onAttached();
        gridAdapter = new IconThemeAdapter(host);

        SearchSegment searchSegment = new SearchSegment();
        searchSegment.setQueryHint(getString(R.string.IconGallery_searchHint));
        // The adapter's theme list is cast to SearchSegment.QueryListener so queries from the
        // search child go straight to that list; the cast throws ClassCastException if the list
        // type does not implement it.
        searchSegment.setQueryListener((SearchSegment.QueryListener) gridAdapter.getThemes());
        addChildSegment(searchSegment, "ThemeGridSearchProxy", 0);

        host.tracker.attach(this);

        // Covers the case where initialize ran before the adapter existed and therefore skipped
        // setting the package.
        if (arguments != null)
        {
            gridAdapter.setThemePackage(arguments.getString("package_name"));
        }
    }

    @StringCallback("76b594e8-eac8-40d6-b945-0519ba239c2f")
    public void onThemeChanged(Object value)
    {
        // Closes only for a change to the package on screen, and only while this segment is
        // active.
        if (isActive() && value != null && value.equals(gridAdapter.getPackageName()))
        {
            manager.close((FragmentManager) null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ThemeStore.ThemeIcon item = gridAdapter.getThemes().getItem(position);
        // The position indexes the adapter's current theme list, the same list the search child
        // filters.
        if (selectMode)
        {
            Bitmap itemBitmap = gridAdapter.loadBitmap(item);

            // The segment's own arguments bundle is sent along, so the receiver gets the package
            // name and any extra keys the caller put in.
            getCallbackController().withValue(itemBitmap).withBundle(arguments).dispatch("3d4ece0b-7bb5-444f-b525-2888fd023473");
        } else {
            Toast.makeText(manager.activity, item.name, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if (!selectMode)
        {
            inflater.inflate(R.menu.icon_theme_grid, menu);
        }
    }

    @Override
    protected void setRootView(View rootView)
    {
        super.setRootView(rootView);

        GridView gridView = rootView.findViewById(R.id.grid_grid_main);
        int columnWidth = host.utils.getIconSize(R.dimen.gallery_theme_icon_item_padding);
        gridView.setColumnWidth(columnWidth);

        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);

        // The background color is stored separately for each theme package
        String color = "21bd4466-0a97-48ba-a2fa-097bd17a3ce3" + gridAdapter.getPackageName();
        // With no stored color the value is 0, which as an ARGB int is fully transparent; the
        // color dialog starts from white for the same missing key.
        int backgroundColor = host.preferences.getInt(color, 0);
        this.rootView.setBackgroundColor(backgroundColor);
    }

    @Override
    public void initialize(Single manager, Bundle arguments)
    {
        super.initialize(manager, arguments);
        // initialize can run before onAttached; then gridAdapter is still null and onAttached sets
        // the package from the same arguments instead.
        if (gridAdapter != null)
        {
            gridAdapter.setThemePackage(arguments.getString("package_name"));
        }

        selectMode = arguments.getBoolean("select_mode");
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_background)
        {
            String colorKey = "21bd4466-0a97-48ba-a2fa-097bd17a3ce3" + gridAdapter.getPackageName();
            int currentColor = host.preferences.getInt(colorKey, Color.WHITE);

            ColorPickerDialog colorDialog = new ColorPickerDialog();
            colorDialog.setColor(currentColor);
            colorDialog.setTitle(host.getString(R.string.IconGallery_colorDialogTitle));
            colorDialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
            colorDialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Select));

            // The tag "color_dialog" is the name onColorPicked checks before accepting a result.
            colorDialog.show(manager.getFragmentManager(), "color_dialog");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onColorPicked(CallbackController argsBuilder)
    {
        // Only results from the dialog shown with tag "color_dialog" are taken; any other name
        // returns false.
        if (argsBuilder.hasName("color_dialog"))
        {
            // The picked color arrives as the request code; it is saved under the per-package key
            // and applied at once, so a later setRootView reads the same value.
            int color = argsBuilder.getRequestCode();
            String colorKey = "21bd4466-0a97-48ba-a2fa-097bd17a3ce3" + gridAdapter.getPackageName();
            host.preferences.putInt(colorKey, color);
            rootView.setBackgroundColor(color);

            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView()
    {
        // Once the segment is no longer active, its background is reset to transparent before the
        // view is torn down.
        if (!isActive())
        {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        }

        super.onDestroyView();
    }
}
