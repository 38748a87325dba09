/*
 * Builds a fixed list of shortcut sources once, at construction, by querying the PackageManager,
 * wraps it in an AsyncDataList, and renders each entry with its label, icon and selection mark.
 * The picker and settings-activities rows appear only when some activity answers ACTION_SETTINGS.
 * A settings action row appears only if an activity resolves that action. Callers read an entry's
 * type and action by position to decide how to handle a tap. getIntent returns the picker intent
 * built in the constructor. Selection changes from the data list trigger a redraw.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;
import app.storage.ThemeAttrCache;
import app.storage.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Main list of the settings shortcut screen. Item types: 0 = the settings app's own shortcut picker
 * (getIntent), 1 = the activities of the settings app, 2 = installed apps, 3 = a settings action.
 */
public class SettingsListAdapter extends BaseAdapter implements AsyncDataList.StateListener {
    /**
     * The array order sets the order of the type-3 rows, which follow the fixed rows. Actions that
     * no activity resolves are left out.
     */
    private static final String[] ACTIONS = {
            Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            Settings.ACTION_SECURITY_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS, Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
            Settings.ACTION_BATTERY_SAVER_SETTINGS, Settings.ACTION_DATE_SETTINGS, Settings.ACTION_LOCALE_SETTINGS,
            Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_DEVICE_INFO_SETTINGS
    };

    public class Entry implements AsyncDataList.KeyedItem {
        private final int type;
        private final String label;
        private final String action;
        private final Drawable icon;

        Entry(int type, String label, String action, Drawable icon) {
            this.type = type;
            this.label = label;
            this.action = action;
            this.icon = icon;
        }

        @Override
        public Object getKey() {
            // Type-3 entries are keyed by their action string and the other types by their label.
            // Two entries with no action and the same label therefore share a key.
            return action != null ? action : label;
        }

        @Override
        public void prepare() {
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final AsyncDataList<Entry> manager;
    private final ThemeAttrCache themeHelper = new ThemeAttrCache();
    /**
     * Stays null when no activity answers ACTION_SETTINGS, and getIntent then returns null.
     */
    private Intent pickerIntent;

    public SettingsListAdapter(Single host) {
        PackageManager pm = host.context.getPackageManager();
        List<Entry> items = new ArrayList<>();
        List<ResolveInfo> settings = pm.queryIntentActivities(new Intent(Settings.ACTION_SETTINGS), 0);
        if (settings.size() > 0) {
            // Targets ACTION_CREATE_SHORTCUT at the package of the first activity that resolved
            // ACTION_SETTINGS. The type-0 row is added only if that package has an activity for
            // this intent.
            pickerIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(settings.get(0).activityInfo.packageName);
            if (pm.queryIntentActivities(pickerIntent, 0).size() > 0) {
                items.add(new Entry(0, host.getString(R.string.SettingsShortcut_fromSettings), null, null));
            }
            items.add(new Entry(1, host.getString(R.string.SettingsShortcut_settingsActivities), null, null));
        }
        items.add(new Entry(2, host.getString(R.string.SettingsShortcut_applications), null, null));
        for (String action : ACTIONS) {
            List<ResolveInfo> found = pm.queryIntentActivities(new Intent(action), 0);
            if (found.size() > 0) {
                // Label and icon come from the first activity that resolves the action, and are
                // loaded once on the thread that builds the adapter.
                items.add(new Entry(3, found.get(0).loadLabel(pm).toString(), action, found.get(0).loadIcon(pm)));
            }
        }
        // Passing this as the state listener is what routes selection changes to
        // onSelectionChanged.
        manager = new AsyncDataList<>(this, items);
    }

    public AsyncDataList<Entry> getManager() {
        return manager;
    }

    public int getItemType(int position) {
        return manager.getItem(position).type;
    }

    public String getActionName(int position) {
        return manager.getItem(position).action;
    }

    public Intent getIntent() {
        return pickerIntent;
    }

    @Override
    public int getCount() {
        return manager.size();
    }

    @Override
    public Object getItem(int position) {
        return manager.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the order of the data list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_segment_shortcut_settings, parent, false);
        }
        Entry entry = manager.getItem(position);
        ViewHolder holder = ViewHolder.obtain(view);
        holder.setText(R.id.text_title, entry.label);
        // Only type-3 entries carry an icon; the other types fall back to the theme's ic_settings
        // resource.
        if (entry.icon != null) {
            ((ImageView) holder.findView(R.id.icon_main)).setImageDrawable(entry.icon);
        } else {
            holder.setImageResource(R.id.icon_main, themeHelper.getResourceId(parent.getContext(), R.attr.ic_settings));
        }
        // The mark follows the manager's selection state and is refreshed through
        // onSelectionChanged.
        holder.setVisibility(R.id.icon_mark, manager.isSelectedAt(position) ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onSelectionChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onEmptyChanged(boolean isEmpty) {
    }
}
