/*
 * Lets the user pick a settings shortcut from a main list and configure it in the
 * R.id.group_config pane. Item clicks arrive at onItemClick and are routed by mode: 0 for the main
 * list, 1 for a settings activity list, 2 for an installed application list. Entering a sub-list
 * saves the scroll position in listHelper, sets adapter, points the search proxy at the new list's
 * manager and sets mode, and goBack undoes all of these together, so adapter is non-null exactly
 * while mode is 1 or 2. Choosing an item builds a SettingsShortcutSegment carrying one argument,
 * while the main list's picker entry starts an activity whose result dispatchActivityResult turns
 * into a ShortcutConfigSegment. setRootView and every click handler use mainAdapter and
 * searchProxy, which onAttached creates.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.shortcuthelper.ui.xor.SegmentInfoFragment;
import com.zensavan.shortcuthelper.ui.SettingsListAdapter;
import com.zensavan.shortcuthelper.ui.MultiTypeAdapter;
import com.zensavan.utilities.single.Single;

import app.dialog.AlertDialogFragment;
import app.dialog.NavigationManager;
import app.segment.FragmentBuilder;
import app.segment.SearchSegment;
import app.segment.Segment;
import app.storage.ScrollPosition;

import java.util.List;

/**
 * Shows a main list of entries and swaps in an activity list or an application list; the chosen
 * item opens its configuration in R.id.group_config.
 */
public class SettingsShortcutListSegment extends Segment implements AdapterView.OnItemClickListener, NavigationManager.BackHandler {

    /* Adapters */
    private SettingsListAdapter       mainAdapter;
    /**
     * Adapter of the sub-list now on screen, or null while the main list is shown; canGoBack and
     * setRootView both test it for that.
     */
    private MultiTypeAdapter      adapter;
    /**
     * Child search segment that stays hidden on the main list; while a sub-list is shown, its
     * query listener is that sub-list's manager.
     */
    private SearchSegment   searchProxy;

    /* View States */
    private int             mode;
    /**
     * Set when a sub-list replaces the main list, so goBack can return to the same scroll offset.
     */
    private ScrollPosition listHelper;

    /* Logic */

    private void handleMainClick(int position)
    {
        // The main row's type picks the action: 3 opens a config pane for a named action, 2 and 1
        // swap in a sub-list, and 0 launches the picker. Any other type does nothing.
        switch (mainAdapter.getItemType(position))
        {
            case 3:
            {
                // Clicking the item that is already checked does nothing, so its config pane is
                // not rebuilt.
                if (!mainAdapter.getManager().isSelectedAt(position))
                {
                    // The action name is the config segment's only argument, passed under
                    // arg.action.
                    String action = mainAdapter.getActionName(position);
                    FragmentBuilder fragment = SettingsShortcutSegment.createSegment(host);
                    fragment.putString("arg.action", action);
                    // The item is checked only when the replacement succeeds, so the highlight
                    // matches what the config pane shows.
                    if (replaceSegment(R.id.group_config, fragment)) {
                        mainAdapter.getManager().select(position, true);
                    }
                }
                break;
            }

            case 2:
            {
                // setup screen
                ListView listMain = findView(R.id.list_main);
                // save current scroll position
                listHelper = new ScrollPosition(listMain);
                // Entering a sub-list makes adapter non-null, which turns on canGoBack.
                adapter = new MultiTypeAdapter(host);
                adapter.getManager().setViewMode(2);
                adapter.getManager().setSelectionIcon(R.attr.ic_mark_selection);
                // Unlike the settings activity list, this list gets no setIconConfig or
                // setPackageName call; its rows come from loadInstalledApps.
                adapter.getManager().loadInstalledApps();

                listMain.setAdapter(adapter);

                // configure search
                searchProxy.setQueryListener((SearchSegment.QueryListener) adapter.getManager());
                searchProxy.setQueryHint(getString(R.string.AppShortcut_SearchHint));
                searchProxy.setVisibility(View.VISIBLE);

                // selection code
                mainAdapter.getManager().select(-1, false);
                // mode is set after the new adapter is attached, so the next click on list_main
                // goes to onApplicationClick.
                mode = 2;
                refreshActionBar();
                break;
            }

            case 1:
            {
                // This runs before the activity query, so it happens even when no settings
                // activity is found and the main list stays in place.
                mainAdapter.getManager().select(-1, false);
                ListView listMain = findView(R.id.list_main);

                // init list
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                // A flags value of 0 applies no extra match restriction such as
                // MATCH_DEFAULT_ONLY.
                List<ResolveInfo> list = host.context.getPackageManager().queryIntentActivities(intent, 0);
                // With no activity for ACTION_SETTINGS the list, adapter and mode stay as they
                // were, but the warning below can still appear.
                if (list.size() > 0)
                {
                    // save scroll state
                    listHelper = new ScrollPosition(listMain);

                    // Only the first resolved activity is used, even when several packages handle
                    // ACTION_SETTINGS.
                    final ResolveInfo first = list.get(0);

                    adapter = new MultiTypeAdapter(host);
                    adapter.getManager().setViewMode(3);
                    adapter.getManager().setSelectionIcon(R.attr.ic_mark_selection);
                    adapter.getManager().setIconConfig(manager.resolveResourceId(R.attr.ic_settings), manager.resolveColor(R.attr.mainThemeColor));
                    // The activity list is limited to the package of the first resolved settings
                    // activity.
                    adapter.getManager().setPackageName(first.activityInfo.packageName);

                    listMain.setAdapter(adapter);

                    // Setting mode to 1 routes later clicks to onActivityClick; when the query is
                    // empty, mode stays 0 and clicks keep going to handleMainClick.
                    mode = 1;

                    searchProxy.setQueryListener((SearchSegment.QueryListener) adapter.getManager());
                    searchProxy.setQueryHint(getString(R.string.AppShortcut_SearchHintActivities));
                    searchProxy.setVisibility(View.VISIBLE);
                    refreshActionBar();
                }

                // The dialog appears only when isFirstTime returns true for this fixed key,
                // whether or not the activity list was loaded.
                if (host.utils.isFirstTime("e895c475-2825-43e2-8c2b-d96bc3559361")) {

                    AlertDialogFragment message = new AlertDialogFragment();
                    message.setTitle(getString(R.string.ALUtilities_gen_Warning));
                    message.setMessage(getString(R.string.SettingsShortcut_activityWarningMessage));
                    message.setPositiveTitle(getString(R.string.SettingsShortcut_activityWarningButton));
                    // No click listener is attached, so the dialog does not change the list,
                    // adapter or mode.
                    message.show(manager.getFragmentManager(), null);
                }
                break;
            }
            case 0:
            {
                // The result comes back through dispatchActivityResult under the same request code
                // 3001.
                manager.startIntentForResult(mainAdapter.getIntent(), 3001);
                break;
            }
        }
    }

    /**
     * Handles clicks in mode 2. As in the action case, clicking the already-checked row does
     * nothing, and the row is checked only after the config pane is replaced.
     */
    private void onApplicationClick(int position)
    {
        if (!adapter.getManager().isSelectedAt(position))
        {
            FragmentBuilder fragment = SettingsShortcutSegment.createSegment(host);
            // The chosen row's ApplicationInfo is passed as a Parcelable under
            // arg.applicationInfo.
            fragment.putParcelable("arg.applicationInfo", adapter.getManager().getApplicationInfoAt(position));

            if (replaceSegment(R.id.group_config, fragment)) {
                // Sub-list rows are checked through the adapter's setItemChecked, whereas main
                // rows use their manager's select.
                adapter.setItemChecked(position, true);
            }
        }
    }

    /**
     * Handles clicks in mode 1 the same way, but passes the row's ActivityInfo under
     * arg.activityInfo instead.
     */
    private void onActivityClick(int position)
    {
        if (!adapter.getManager().isSelectedAt(position))
        {
            FragmentBuilder fragment = SettingsShortcutSegment.createSegment(host);
            fragment.putParcelable("arg.activityInfo", adapter.getManager().getActivityInfoAt(position));

            if (replaceSegment(R.id.group_config, fragment)) {
                adapter.setItemChecked(position, true);
            }
        }
    }

    /* Creation Logic */

    public static FragmentBuilder newInstance(Single single) {
        // Returns only a description of the segment (class, tag, layout and title) and creates no
        // segment instance; single is used only to look up the title string.
        FragmentBuilder segment = new FragmentBuilder();
        segment.setTag("SegmentSettingsShortcut");
        segment.setSegmentClass(SettingsShortcutListSegment.class);
        segment.setMainSegmentName("SegmentSettingsShortcut");
        segment.setRootLayoutId(R.layout.segment_shortcut_settings);
        segment.setTitle(single.getString(R.string.IntroActivity_settings_shortcut));
        return segment;
    }

    @Override
    public boolean canGoBack()
    {
        // True only while a sub-list is shown; the main list has nowhere to go back to.
        if (adapter != null) {
            return true;
        }

        return false;
    }

    /* Overrides */

    @Override
    protected void onAttached() {
        super.onAttached();

        // setRootView and every click handler dereference mainAdapter and searchProxy, so they
        // depend on this having run first.
        mainAdapter = new SettingsListAdapter(host);

        searchProxy = new SearchSegment();
        // The search bar starts hidden because the main list is not searchable; the sub-list cases
        // make it visible.
        searchProxy.setVisibility(View.GONE);
        addChildSegment(searchProxy, "SettingsShortcutSearchProxy", 0);
    }

    @Override
    public void goBack() {
        // Reverses a sub-list entry. listHelper must already hold a saved position, which is set
        // in case 2 and in case 1 when its query found an activity.
        ListView listMain = findView(R.id.list_main);
        // Clearing adapter puts canGoBack back to false and lets setRootView reattach the main
        // list.
        adapter = null;
        // Dropping the listener keeps search queries from reaching the discarded sub-list's
        // manager.
        searchProxy.setQueryListener(null);
        searchProxy.setVisibility(View.GONE);
        listMain.setAdapter(mainAdapter);
        // listHelper holds the scroll position saved when the sub-list was entered.
        listHelper.restore(listMain);
        // Returning to mode 0 sends the next click to handleMainClick again; listHelper is kept,
        // not cleared.
        mode = 0;

        // The config container may be missing from the current layout.
        if (rootView != null && rootView.findViewById(R.id.group_config) != null)
        {
            // The config pane goes back to the no-selection message, because the item it showed
            // belonged to the dropped sub-list.
            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.SettingsShortcut_noSelection));
        }

        refreshActionBar();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mode decides which handler interprets position, so it must agree with the adapter
        // currently set on list_main; the handlers and goBack change the two together.
        switch (mode)
        {
            case 0: {
                handleMainClick(position);
                break;
            }
            case 1: {
                onActivityClick(position);
                break;
            }
            case 2: {
                onApplicationClick(position);
                break;
            }
        }
    }

    @Override
    protected void setRootView(View rootView)
    {
        // Runs on every new root view; the steps below rebind the list and reset the config pane
        // each time.
        super.setRootView(rootView);
        // set selection properly
        ListView listMain = findView(R.id.list_main);
        // A recreated view reattaches whichever list was showing, so a sub-list survives view
        // recreation.
        listMain.setAdapter(adapter == null ? mainAdapter : adapter);
        // Item clicks stay bound to this segment, which dispatches them by mode.
        listMain.setOnItemClickListener(this);

        // Each new root view starts with the no-selection message in the config pane, even if an
        // item was checked before, provided the layout has that container.
        if (isIdAvailable(R.id.group_config)) {
            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.SettingsShortcut_noSelection));
        }
    }

    @Override
    protected boolean dispatchActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 3001 is the request code used when the picker is launched from the main list.
        if (requestCode == 3001)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The returned Intent data is wrapped as a BroadcastShortcut, and its intent field
                // decides whether any pane is shown.
                BroadcastShortcut instance = new BroadcastShortcut(data);
                // A result without a shortcut intent opens no config pane.
                if (instance.intent != null)
                {
                    FragmentBuilder builder = ShortcutConfigSegment.createConfigIntent();
                    builder.setTitle(getString(R.string.SettingsShortcut_settingsShortcuts));
                    // The whole wrapper is passed under wrapper, together with the tag_id long,
                    // for the config segment to read.
                    builder.putParcelable("wrapper", instance);
                    builder.putLong("tag_id", 4L);
                    if (replaceSegment(R.id.group_config, builder)) {
                        // The main row that launched the picker is found by its key, the
                        // fromSettings string resource.
                        SettingsListAdapter.Entry entry = mainAdapter.getManager().getByKey(getString(R.string.SettingsShortcut_fromSettings));

                        // The matching entry's index is looked up so the main list can check the
                        // row that started this flow.
                        for (int i = 0; i < mainAdapter.getManager().size(); i++)
                        {
                            SettingsListAdapter.Entry element = mainAdapter.getManager().getItem(i);
                            if (element.equals(entry))
                            {
                                // Only the first equal row is checked; if no row matches, the main
                                // selection is left as it was.
                                mainAdapter.getManager().select(i, true);
                                break;
                            }
                        }
                    }
                }
            }
            // Request 3001 is consumed for any result code, cancellation included, so it never
            // reaches the superclass.
            return true;
        }

        // Any other request code is left to the superclass.
        return super.dispatchActivityResult(requestCode, resultCode, data);
    }
}
