/*
 * Shows a searchable list of apps and, when one is tapped, loads a configuration segment for it
 * into the config container. onAttached creates the adapter and adds two child segments that share
 * it: a search segment and a scroll prefetcher bound to the list. setRootView then connects the
 * list to that adapter, so it expects onAttached to have run first. Until an app is chosen, an
 * info placeholder fills the config container. Each tap compares the row's key with the last app
 * that was loaded successfully, so tapping the same app again does nothing.
 */
package com.zensavan.shortcuthelper.gallery;

import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.AppShortcutList;
import com.zensavan.shortcuthelper.ui.AppShortcutList.AppShortcutAdapter;
import com.zensavan.shortcuthelper.ui.xor.SegmentInfoFragment;
import com.zensavan.utilities.single.Single;

import app.segment.FragmentBuilder;
import app.segment.ScrollPrefetcher;
import app.segment.SearchSegment;
import app.segment.Segment;

/**
 * Segment for choosing the application.
 */
public class AppChooser extends Segment implements AdapterView.OnItemClickListener {

    /**
     * Key of the app whose configuration is loaded; null until the first successful selection, so
     * any first tap on a resolvable row passes the key check.
     */
    private Object selectedApp;
    private AppShortcutAdapter appAdapter;

    public static FragmentBuilder newPage(Single single) {
        FragmentBuilder fb = new FragmentBuilder();
        fb.setTag("AppShortcutSelectApp");
        fb.setSegmentClass(AppChooser.class);
        fb.setMainSegmentName("AppShortcut");
        fb.setRootLayoutId(R.layout.segment_shortcut_app);
        fb.setTitle(single.getString(R.string.IntroActivity_add_app_shortcut));
        return fb;
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // The adapter is created here because the child segments, setRootView and onItemClick all
        // read this field.
        appAdapter = new AppShortcutAdapter(host);

        SearchSegment proxy = new SearchSegment();
        appAdapter.configureSearch(host, proxy);
        // The search segment goes into container 0, while the prefetcher below goes into the
        // list's container.
        addChildSegment(proxy, "AppShortcutSearchProxy", 0);

        // add preloader for the list
        ScrollPrefetcher loader = new ScrollPrefetcher<>(appAdapter, appAdapter);
        loader.observeData();
        addChildSegment(loader, "AppShortcutDrawableUpdated", R.id.list_apps);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Parcelable parcelable = appAdapter.getResolveInfo(position);
        // The row key (package or component) identifies the app; the info objects are new each call.
        Object key = ((AppShortcutList.AppEntry) appAdapter.getItem(position)).getKey();
        // Rows without resolve info are ignored, and a repeat tap on the loaded app is skipped so
        // its configuration is not rebuilt.
        if (parcelable != null && !key.equals(selectedApp)) {
            host.logger.error(this, "SELECT_APP");
            FragmentBuilder fb = AppShortcutFragment.createConfigIntent(host);
            fb.putParcelable("arg.app", parcelable);
            // The row is marked and its key stored only when the replacement succeeds, so a failed
            // replacement lets the same app be tapped again.
            if (replaceSegment(R.id.group_config, fb)) {
                appAdapter.setItemSelected(position, true);
                selectedApp = key;
            }
        }
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);
        ListView listView = view.findViewById(R.id.list_apps);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(this);

        // The placeholder is placed only when this layout actually contains the config container.
        if (isIdAvailable(R.id.group_config)) {
            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.AppShortcut_noAppSelection));
        }

        appAdapter.setEmptyView(findView(R.id.group_empty));
    }
}
