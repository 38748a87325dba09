/*
 * Shows a help screen on first run and after an app update, and builds and runs that screen. The
 * static showFirstHelpIfNeeded compares the version saved in preferences with the installed
 * package's versionName. On first run or a version change, it starts SegmentActivity with the
 * builder from buildFirstHelpSegment, adding the new version as "updatedVersion" only when the
 * version changed. onAttached reads that argument, checks widget pin support and creates the
 * release-notes adapter; setRootView then shows or hides views from those results, so it relies on
 * onAttached having run first.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.SegmentActivity;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.PrefsWrapper;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.ClickCallback;
import app.segment.FragmentBuilder;
import app.segment.ListHeightSegment;
import app.segment.Segment;
import app.segment.WebViewFragment;

public class IntroHelpPage extends Segment implements CallbackController.ArgsCallback
{
    /**
     * Taken from the segment arguments. It is null on a plain first run, which keeps the update
     * notice hidden.
     */
    private String updatedVersion;
    private VersionListAdapter versionAdapter;
    /**
     * Set in onAttached and read in setRootView. It stays false below Android 8.0, where the
     * pin-support check is not made.
     */
    private boolean widgetPinSupported;
    
    /**
     * Returns true when it started the help activity and false when there was nothing to show.
     * Both preference keys are written only on the launching path.
     */
    public static boolean showFirstHelpIfNeeded(Single single, Activity activity)
    {
        PrefsWrapper prefs = single.preferences;
        String storedVersionRaw = prefs.getString("2d2d4301-204b-46e2-b7ba-ca033629abc7", "3.1.4");
        // The flag is saved as true once the screen has been launched, so this reads true only
        // before the first launch.
        boolean firstRun = !prefs.getBoolean("ee980506-e084-47d5-80ea-900e834f608a", false);
        String packageName = activity.getPackageName();
        // If the package lookup fails, the current version falls back to the stored one, so no
        // update is detected in that case.
        String currentVersion = storedVersionRaw;
        try
        {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            currentVersion = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException ignored) {}
        if (storedVersionRaw == null)
        {
            prefs.putString("2d2d4301-204b-46e2-b7ba-ca033629abc7", currentVersion);
            storedVersionRaw = currentVersion;
        }
        // Example: flag already set, stored "2.0" and installed "2.0" gives false here, and
        // nothing is launched.
        if (!firstRun && storedVersionRaw.equals(currentVersion)) {return false;}
        Intent intent = new Intent(activity, SegmentActivity.class);
        FragmentBuilder builder = buildFirstHelpSegment(single);
        // Example: stored "2.0" and installed "2.1" puts "2.1" as updatedVersion. A first run with
        // equal versions adds no argument, so no update text appears.
        if (!storedVersionRaw.equals(currentVersion))
            {builder.putString("updatedVersion", currentVersion);}
        intent.putExtra("segment_builder", builder);
        activity.startActivity(intent);
        // Written after launching, so a later call with the same installed version returns false.
        prefs.putBoolean("ee980506-e084-47d5-80ea-900e834f608a", true);
        prefs.putString("2d2d4301-204b-46e2-b7ba-ca033629abc7", currentVersion);
        return true;
    }
    
    /**
     * SegmentActivity receives this builder through the "segment_builder" extra and uses it to
     * create an IntroHelpPage with the segment_first_help layout.
     */
    public static FragmentBuilder buildFirstHelpSegment(Single single)
    {
        FragmentBuilder builder = new FragmentBuilder();
        builder.setTag("SegmentFirstHelp");
        builder.setSegmentClass(IntroHelpPage.class);
        builder.setMainSegmentName("SegmentFirstHelp");
        builder.setTitle(single.getString(R.string.IntroActivity_title));
        builder.setRootLayoutId(R.layout.segment_first_help);
        return builder;
    }
    
    @Override protected void onAttached()
    {
        super.onAttached();
        widgetPinSupported = false;
        updatedVersion = arguments.getString("updatedVersion");
        versionAdapter = new VersionListAdapter();
        // isRequestPinAppWidgetSupported exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(host.context);
            widgetPinSupported = widgetManager.isRequestPinAppWidgetSupported();
        }
        addChildSegment(new ListHeightSegment(), "versions", R.id.list_releaseNotes);
    }
    
    @Override protected void setRootView(View rootView)
    {
        super.setRootView(rootView);
        // These ids match the @ClickCallback handlers declared below.
        setDefaultClickListeners(new int[]{R.id.button_close, R.id.button_help, R.id.button_use_widgets});
        if (updatedVersion != null)
        {
            TextView text = findView(R.id.text_updatedVersion);
            text.setVisibility(View.VISIBLE);
            String updateText = host.getFormattedString(R.string.IntroActivity_fHelpUpdateVersion, new Object[]{updatedVersion});
            text.setText(updateText);
        }
        // The Android 8 notice group is hidden on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            findView(R.id.group_android8Issue).setVisibility(View.GONE);
        }
        // With pinning unsupported, which includes every pre-8.0 device, both the widget hint and
        // its button are removed.
        if (!widgetPinSupported)
        {
            findView(R.id.text_infoUseWidgets).setVisibility(View.GONE);
            findView(R.id.button_use_widgets).setVisibility(View.GONE);
        }
        ListView view = findView(R.id.list_releaseNotes);
        view.setAdapter(versionAdapter);
        // The same adapter object also handles row taps, opening the matching link.
        view.setOnItemClickListener(versionAdapter);
    }
    
    @ClickCallback(R.id.button_close)
    public boolean onCloseClicked(CallbackController args)
    {
        setBackPressHandler();
        return true;
    }
    
    @ClickCallback(R.id.button_help)
    public boolean onHelpClicked(CallbackController args)
    {
        FragmentBuilder builder = WebViewFragment.forUrl(getString(R.string.HelpEntry_main));
        builder.setTitle(getString(R.string.IntroActivity_onlineHelp));
        builder.addTo(manager.getFragmentManager());
        return true;
    }
    
    @ClickCallback(R.id.button_use_widgets)
    public boolean onUseWidgetsClicked(CallbackController args)
    {
        // After marking widgets as added and showing the message, it closes the page the same way
        // the close button does.
        MainPrefsFragment.markWidgetAdded(manager.activity);
        Toast.makeText(manager.activity, R.string.IntroActivity_fHelpUseWidgetsMessage, Toast.LENGTH_LONG).show();
        setBackPressHandler();
        return true;
    }
    
    /**
     * Serves two parallel string-array resources: row i shows titles[i] and opens links[i]. The
     * row count comes from titles alone, so links needs at least as many entries, in the same
     * order.
     */
    private class VersionListAdapter extends BaseAdapter implements ListView.OnItemClickListener
    {
        private String[] titles;
        private String[] links;
        
        public VersionListAdapter()
        {
            titles = host.context.getResources().getStringArray(R.array.IntroActivity_fHelpVersions);
            links = host.context.getResources().getStringArray(R.array.IntroActivity_fHelpVersionLink);
        }
    
        @Override public int getCount()
        {
            return titles.length;
        }
    
        @Override public Object getItem(int i)
        {
            return titles[i];
        }
    
        @Override public long getItemId(int i)
        {
            return 0;
        }
    
        @Override public View getView(int position, View view, ViewGroup viewGroup)
        {
            // Reuses the recycled row when the list supplies one, and inflates a new one only
            // otherwise.
            if (view == null) {view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.util_files_adapter_cell, viewGroup, false);}
            ImageView icon = view.findViewById(R.id.icon_main);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setImageResource(R.drawable.mark_subelement);
            TextView text = view.findViewById(R.id.text_title);
            // The same template wraps each title, both in the row and as the web page title in
            // onItemClick.
            text.setText(host.getFormattedString(R.string.IntroActivity_fHelpVersionTemplate, new Object[]{titles[position]}));
            return view;
        }
    
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Indexed by the tapped position, so links must line up with titles.
            String link = links[i];
            String title = host.getFormattedString(R.string.IntroActivity_fHelpVersionTemplate, new Object[]{titles[i]});
            FragmentBuilder builder = WebViewFragment.forUrl(link);
            builder.setTitle(title);
            builder.addTo(manager.getFragmentManager());
        }
    }
}
