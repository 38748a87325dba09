/*
 * Shows the app widgets tracked by the widget store in a grid and lets the user select several of
 * them to act on through an action mode. While no action mode is open, a tap opens the
 * configuration segment for that widget; onItemEvent starts the action mode, and after that taps
 * toggle the selection while menuState decides which menu actions are enabled. Actions either open
 * dialogs, whose results come back through the annotated callback methods and are told apart by
 * dialog tag, or write the selected widgets to the store and push new views to the widget manager.
 * The grid background follows a mode kept in default shared preferences, and applyBackground
 * derives the selection highlight color from that mode.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.WidgetStore;
import com.zensavan.shortcuthelper.collection.WidgetStore.WidgetEntry;
import com.zensavan.shortcuthelper.engine.ShortcutSettings;
import com.zensavan.shortcuthelper.engine.WidgetHandler;
import com.zensavan.shortcuthelper.ui.WidgetSelectionAdapter;
import com.zensavan.shortcuthelper.view.AutoFitRecyclerView;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;

import app.dialog.AlertDialogFragment;
import app.dialog.ColorPickerDialog;
import app.sectionlist.BaseSectionAdapter;
import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.storage.ToggleGroup;

import java.util.ArrayList;

public class PinnedItemsFragment extends Segment
    implements ActionMode.Callback, BaseSectionAdapter.ItemListener, CallbackController.ArgsCallback
{
    /**
     * Grid adapter over nine fixed appearance slots. Every slot is loaded once in the constructor,
     * so a slot saved after construction only shows up in a newly built adapter.
     */
    public static final class AppearanceGroupAdapter extends BaseAdapter
    {
        private final Single single = Single.instance;
        private final ArrayList<ShortcutSettings> groupItems = new ArrayList<ShortcutSettings>(9);

        public AppearanceGroupAdapter()
        {
            // This loop count must stay equal to getCount, because getView indexes groupItems
            // directly by position.
            for (int i = 0; i < 9; ++i)
                groupItems.add(MainPrefsFragment.loadShortcut(single, i));
        }

        @Override
        public int getCount()
        {
            return 9;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position rather than the settings, because the picker's click listener
            // uses the position itself as the slot key.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled cell when one is given and only inflates when there is none.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.cell_widget_appearance_group, parent, false);
            }
            TextView hint = convertView.findViewById(R.id.text_hint);
            // Slot 0 gets the settings label, and every other slot gets the group template filled
            // with its position; for example, position 3 formats the template with 3.
            hint.setText(position == 0
                    ? single.getString(R.string.action_settings)
                    : single.getFormattedString(R.string.Widgets_groupTemplate, position));
            SegmentWidgetAppearanceConfig.applyAppearance((ImageView) convertView.findViewById(R.id.icon_main),
                    (TextView) convertView.findViewById(R.id.text_main),
                    groupItems.get(position));
            return convertView;
        }
    }

    public static class AppearancePickerDialog extends AlertDialogFragment
    {
        /**
         * Built in onCreate, so configureBuilder depends on onCreate having run before it.
         */
        private AppearanceGroupAdapter gridAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            gridAdapter = new AppearanceGroupAdapter();
        }

        @Override
        protected void configureBuilder(AlertDialog.Builder builder, Bundle savedInstanceState)
        {
            super.configureBuilder(builder, savedInstanceState);
            GridView gridView = new GridView(getActivity());
            // Three columns lay the nine slots out as a 3 by 3 grid.
            gridView.setNumColumns(3);
            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    CallbackController result;
                    // The controller is named after this dialog's tag, so handleDialogResult can
                    // tell a save pick from a load pick. The request code carries the chosen slot
                    // index.
                    result = host.getCallbackController(getFragmentManager()).withName(getTag());
                    result.withRequestCode(position);
                    result.dispatch("7d789821-09e7-4cc9-95e1-86be64c05083");
                    // Allowing state loss lets the dismiss go through even if the fragment's state
                    // has already been saved.
                    dismissAllowingStateLoss();
                }
            });
            builder.setView(gridView);
        }
    }

    /**
     * These tags also serve as the names that the result callbacks match on, so each one must be
     * distinct.
     */
    private static final String DLG_LOAD_APPEARANCE = "pinnedItems_loadAppearanceDialog";
    private static final String DLG_SAVE_APPEARANCE = "pinnedItems_saveAppearanceDialog";
    private static final String DLG_MAINSCREEN = "pinnedItems_mainScreenDialog";
    private static final String DLG_COLOR = "pinnedItems_colorDialog";

    /**
     * Holds the enabled state of the action-mode menu items for the current selection.
     */
    private ToggleGroup menuState;
    private WidgetSelectionAdapter widgetAdapter;
    /**
     * Also acts as the flag for whether selection mode is on, which onItemEvent and onRangeChanged
     * check before choosing their behaviour.
     */
    private ActionMode actionMode;

    /**
     * Requires an open action mode. The menu is invalidated only when menuState reports a change,
     * and that invalidation leads to onPrepareActionMode copying the state into the menu.
     */
    private void updateActionItems(boolean itemSelected)
    {
        menuState.setActive(itemSelected);
        menuState.refreshItems(R.id.action_copy,
                R.id.action_appearance,
                R.id.action_save_appearance,
                R.id.action_load_appearance,
                R.id.action_mainscreen);
        if (menuState.refreshIfDirty())
            actionMode.invalidate();
    }

    /**
     * Loads the saved slot as an intent and gives it to each selected widget. Each widget is then
     * saved and gets freshly built RemoteViews. Finishing the action mode afterwards clears the
     * selection through onDestroyActionMode.
     */
    private void applyAppearanceToWidgets(int appearanceKey)
    {
        Intent specs = MainPrefsFragment.loadShortcut(host, appearanceKey).toIntent();
        ArrayList<WidgetEntry> targets = widgetAdapter.getSelectedItems();
        WidgetStore widgets = GlobalDbHelper.fromServices(host).widgets;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(host.context);

        for (WidgetEntry entry : targets)
        {
            entry.appearance = specs;
            widgets.saveWidget(entry, false);
            RemoteViews views = WidgetHandler.createViews(host.context, entry);
            widgetManager.updateAppWidget(entry.widgetId, views);
        }
        actionMode.finish();
    }

    /**
     * Picks the grid background from the stored mode and a base color, grayColor. The selection
     * highlight is that base color shifted in brightness.
     */
    private void applyBackground()
    {
        int grayColor, themeColor;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
        // background mode: 0 - transparent, 1 - custom color, 2 - wallpaper
        int mode = prefs.getInt("b11b3ea2-0fd1-48e6-affe-1ebf3f50a522", 0);
        View parent = findView(R.id.group_grid_container);

        // Every case assigns grayColor. The default case covers an unknown stored mode by using
        // white and leaves the background untouched.
        switch (mode)
        {
        case 0:
            // Even the transparent mode needs a base color for the highlight: dark gray under a
            // dark theme and white otherwise.
            grayColor = MainPrefsFragment.isDarkTheme(manager.activity)
                    ? 0xFF303030 : 0xFFFFFFFF;
            parent.setBackgroundDrawable(null);
            parent.setBackgroundColor(0);
            break;
        case 1:
            // The theme-based fallback here must match the one in onOptionsItemSelected, so that
            // the picker opens at the color actually shown.
            grayColor = prefs.getInt("5252e37d-651e-4d18-9553-de5b25d6d4ed",
                    MainPrefsFragment.isDarkTheme(host.context)
                    ? 0xFF444444 : 0xFFFFFFFF);
            parent.setBackgroundDrawable(null);
            parent.setBackgroundColor(grayColor);
            break;
        case 2:
            // In wallpaper mode the wallpaper itself is not sampled, so the highlight base comes
            // from the theme, as in the transparent mode.
            grayColor = MainPrefsFragment.isDarkTheme(manager.activity)
                   ? 0xFF303030 : 0xFFFFFFFF;
            try
            {
                parent.setBackgroundDrawable(
                        WallpaperManager.getInstance(host.context)
                        .getDrawable());
            }
            catch (SecurityException e)
            {
                // If the wallpaper cannot be read, the background falls back to transparent and
                // the mode stays stored as 2.
                host.logger.logException("Fail to setup wallpaper background for widgets", e);
                parent.setBackgroundDrawable(null);
                parent.setBackgroundColor(0);
            }
            break;
        default:
            grayColor = 0xFFFFFFFF;
            break;
        }

        // Whether pickColor returns white or black only decides the direction in which the
        // brightness moves below.
        int foreground = host.utils.pickColor(grayColor, 0xFFFFFFFF, 0xFF000000);
        float[] hsl = new float[3];
        // Despite its name, the array holds HSV, so index 2 is the brightness value. For example,
        // if pickColor returns black for white, a value of 1.0 drops to 0.8, which gives a light
        // gray. If it returns white for 0xFF303030, a value of about 0.19 rises to about 0.39.
        Color.colorToHSV(grayColor, hsl);
        if (foreground == 0xFFFFFFFF)
            hsl[2] += 0.2;
        else
            hsl[2] -= 0.2;
        themeColor = Color.HSVToColor(hsl);
        widgetAdapter.setHighlightColor(themeColor);
    }

    /**
     * A result for this tag is handled in onCustomColorChosen, which calls openSelectedItem.
     */
    private void showMainScreenDialog()
    {
        AlertDialogFragment dialog = new AlertDialogFragment();

        dialog.setTitle(getString(R.string.ALUtilities_gen_Info));
        dialog.setMessage(getString(R.string.Widget_mainScreenMessage));
        dialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Cancel));
        dialog.setPositiveTitle(getString(R.string.TransmutationShortcut_startButton));
        dialog.show(manager.getFragmentManager(), DLG_MAINSCREEN);
    }

    /**
     * Acts only when exactly one widget is selected; otherwise nothing happens and the action mode
     * stays open.
     */
    private void openSelectedItem()
    {
        ArrayList<WidgetEntry> items = widgetAdapter.getSelectedItems();

        if (items.size() == 1)
        {
            // The items list was taken before finishing, so the selection being cleared by
            // onDestroyActionMode does not affect it.
            actionMode.finish();

            SegmentWidgetAppearanceConfig.restoreConfig(host);
            SegmentWidgetAppearanceConfig.saveWidget(host, items.get(0));
            manager.activity.moveTaskToBack(true);
        }
    }

    /**
     * Describes this page to the segment framework, using "PinnedItems" both as its tag and as its
     * main segment name.
     */
    public static FragmentBuilder createPage(Single single)
    {
        FragmentBuilder builder = new FragmentBuilder();
        builder.setTag("PinnedItems");
        builder.setSegmentClass(PinnedItemsFragment.class);
        builder.setMainSegmentName("PinnedItems");
        builder.setRootLayoutId(R.layout.segment_pinned_items);
        builder.setTitle(single.getString(R.string.Widgets_mainMenuTitle));
        return builder;
    }

    /**
     * Copies the appearance of a single selected widget into the chosen slot. With several widgets
     * selected, nothing is saved, but the action mode still closes.
     */
    private void saveAppearance(int appearanceKey)
    {
        ArrayList<WidgetEntry> items = widgetAdapter.getSelectedItems();

        if (items.size() == 1)
        {
            ShortcutSettings specs = ShortcutSettings.fromIntent(
                    items.get(0).appearance);
            MainPrefsFragment.saveShortcut(host, specs, appearanceKey);
        }
        actionMode.finish();
    }

    @Override
    public void onPause()
    {
        // A selection does not survive a pause. Unregistering here pairs with the register call in
        // setRootView.
        if (actionMode != null)
            actionMode.finish();
        host.tracker.detach(this);
        super.onPause();
    }

    /**
     * Returns true even when neither tag matches.
     */
    @FragmentCallback("7d789821-09e7-4cc9-95e1-86be64c05083")
    public boolean handleDialogResult(CallbackController result)
    {
        if (result.hasName(DLG_SAVE_APPEARANCE))
            saveAppearance(result.getRequestCode());
        else if (result.hasName(DLG_LOAD_APPEARANCE))
            applyAppearanceToWidgets(result.getRequestCode());
        return true;
    }

    /**
     * The adapter is created here because setRootView, which comes later, hands it to the list.
     */
    @Override
    protected void onAttached()
    {
        super.onAttached();
        ToggleGroup.ToggleItem[] state;

        state = new ToggleGroup.ToggleItem[] {
                new ToggleGroup.ToggleItem(R.id.action_appearance, 0),
                new ToggleGroup.ToggleItem(R.id.action_save_appearance, 1),
                new ToggleGroup.ToggleItem(R.id.action_load_appearance, 0),
                new ToggleGroup.ToggleItem(R.id.action_mainscreen, 1)
        };
        menuState = new ToggleGroup(state);
        widgetAdapter = new WidgetSelectionAdapter(host);
        widgetAdapter.onSortChanged(this);
    }

    /**
     * The value must be a WidgetEntry, since any other type fails the cast.
     */
    @StringCallback("919db56a-1316-4d2f-b3f8-9771bca95aa1")
    public void addItem(Object value)
    {
        widgetAdapter.getSelection().update((WidgetEntry) value);
    }

    /**
     * Switches to the transparent mode and leaves the stored custom color in place, so the picker
     * still opens at that color next time.
     */
    @FragmentCallback("33cdd97f-26d5-4b3a-a699-4353eaf25c52")
    public boolean onDefaultColorChosen(CallbackController result)
    {
        if (result.hasName(DLG_COLOR))
        {
            PreferenceManager.getDefaultSharedPreferences(host.context).edit()
                .putInt("b11b3ea2-0fd1-48e6-affe-1ebf3f50a522", 0)
                .apply();
            applyBackground();
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
        // Widget ids are copied out before finishing, because finishing clears the selection.
        case R.id.action_appearance:
            ArrayList<WidgetEntry> targets = widgetAdapter.getSelectedItems();
            int[] keys = new int[targets.size()];
            for (int i = 0; i < targets.size(); ++i)
                keys[i] = targets.get(i).widgetId;
            replaceSegment(R.id.group_config,
                    SegmentWidgetAppearanceConfig.createConfig(host, keys));
            actionMode.finish();
            break;
        // Save and load use the same picker class. Only the tag decides what handleDialogResult
        // does with the picked slot.
        case R.id.action_save_appearance:
        {
            AppearancePickerDialog dialog = new AppearancePickerDialog();
            dialog.setTitle(getString(R.string.Widgets_save_appearance));
            dialog.show(manager.getFragmentManager(), DLG_SAVE_APPEARANCE);
        }
            break;
        case R.id.action_load_appearance:
        {
            AppearancePickerDialog dialog = new AppearancePickerDialog();
            dialog.setTitle(getString(R.string.Widgets_load_appearance));
            dialog.show(manager.getFragmentManager(), DLG_LOAD_APPEARANCE);
        }
            break;
        case R.id.action_mainscreen:
            showMainScreenDialog();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // actionMode is also assigned from startActionMode in onItemEvent, and both assignments
        // refer to this same mode.
        actionMode = mode;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_widgets, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Every way the mode can end passes through here, so no stale selection or menu state is
        // left behind.
        actionMode = null;
        widgetAdapter.clearSelection();
        menuState.reset();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
    {
        menuState.applyToMenu(menu);
        return true;
    }

    /**
     * count is unused. In selection mode, a tap toggles the widget and closes the mode once
     * nothing is left selected. Outside selection mode, it opens the configuration segment for the
     * tapped widget, passing its id as a long.
     */
    @Override
    public void onRangeChanged(int count, int position)
    {
        if (actionMode != null)
        {
            // wasAdded is true when this position has just become selected, and it drives
            // menuState through updateActionItems.
            boolean wasAdded = widgetAdapter.toggleSelection(position);

            if (widgetAdapter.isSelectionEmpty())
                actionMode.finish();
            else
                updateActionItems(wasAdded);
        }
        else
        {
            WidgetEntry widget = widgetAdapter.getSelection().getItem(position);
            FragmentBuilder panel = ShortcutConfigSegment.createConfigIntent();
            panel.setTitle(getString(R.string.Widgets_mainMenuTitle));
            panel.putLong("widget_id", widget.widgetId);
            replaceSegment(R.id.group_config, panel);
        }
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.icon_theme_grid, menu);
    }

    /**
     * The background and the empty view both need the inflated layout, so they are set up only
     * after super has stored the root view.
     */
    @Override
    protected void setRootView(View view)
    {
        super.setRootView(view);
        host.tracker.attach(this);
        applyBackground();
        View emptyView = view.findViewById(R.id.group_empty);
        widgetAdapter.setEmptyView(emptyView);
        RecyclerView list = (AutoFitRecyclerView) findView(R.id.recycleView);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(widgetAdapter);
    }

    /**
     * The picker starts at the stored custom color, or at the theme default when none is stored.
     * Its results come back to the three DLG_COLOR callbacks, which store mode 0, 1 or 2.
     */
    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_background)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
            int currentColor = prefs.getInt("5252e37d-651e-4d18-9553-de5b25d6d4ed",
                    MainPrefsFragment.isDarkTheme(host.context)
                    ? 0xFF444444 : 0xFFFFFFFF);

            ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
            colorPickerDialog.setColor(currentColor);
            colorPickerDialog.setTitle(host.getString(R.string.IconGallery_colorDialogTitle));
            colorPickerDialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Clear));
            colorPickerDialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Select));
            colorPickerDialog.setNeutralTitle(getString(R.string.IconGallery_useWallpaper));
            colorPickerDialog.show(manager.getFragmentManager(), DLG_COLOR);
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * The picked color arrives in the request code. Mode 1 and the color are written in one edit
     * so that they are applied together.
     */
    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onCustomColorChosen(CallbackController result)
    {
        if (result.hasName(DLG_COLOR))
        {
            int newColor = result.getRequestCode();
            PreferenceManager.getDefaultSharedPreferences(host.context).edit()
                .putInt("b11b3ea2-0fd1-48e6-affe-1ebf3f50a522", 1)
                .putInt("5252e37d-651e-4d18-9553-de5b25d6d4ed", newColor)
                .apply();
            applyBackground();
            return true;
        }
        else if (result.hasName(DLG_MAINSCREEN))
        {
            openSelectedItem();
            return true;
        }
        else
            return false;
    }

    /**
     * Drops the adapter's reference to the empty view, which belongs to the view hierarchy being
     * destroyed; setRootView sets it again.
     */
    @Override
    public void onDestroyView()
    {
        widgetAdapter.setEmptyView(null);
        super.onDestroyView();
    }

    /**
     * The first item event opens selection mode with this item selected. While the mode is open,
     * an event behaves like a tap.
     */
    @Override
    public void onItemEvent(int position)
    {
        if (actionMode == null)
        {
            actionMode = rootView.startActionMode(this);
            widgetAdapter.toggleSelection(position);
            updateActionItems(true);
        }
        else
            onRangeChanged(0, position);
    }

    /**
     * Removes the given value from the adapter's selection.
     */
    @StringCallback("a64b0e77-c1d4-4f2e-87bb-62761afc6243")
    public void removeItem(Object value)
    {
        widgetAdapter.getSelection().remove(value);
    }

    /**
     * Stores the wallpaper mode; whether the wallpaper can actually be read is only found out
     * inside applyBackground.
     */
    @FragmentCallback("9d618ccf-4f75-4a7d-b0b2-f940123fbe48")
    public boolean onWallpaperColorChosen(CallbackController result)
    {
        if (result.hasName(DLG_COLOR))
        {
            PreferenceManager.getDefaultSharedPreferences(host.context).edit()
                .putInt("b11b3ea2-0fd1-48e6-affe-1ebf3f50a522", 2)
                .apply();
            applyBackground();
            return true;
        }
        else
            return false;
    }

}
