/*
 * Lists the app shortcuts that one activity declares and lets the user pick one, whose intent
 * getSelectedIntent returns. setActivityInfo reads the activity's android.app.shortcuts meta-data
 * and hands the XML resource id to TaskExecutor, whose callback accept parses it into entries
 * while the parsing flag blocks clicks. A click opens an AlertDialogFragment whose ShortcutAdapter
 * reaches this fragment through the host store under STORE_KEY. The dialog's pick and clear
 * results return through the two FragmentCallback methods. setTargetAdapter must be called before
 * a click, since availability is checked against its activities.
 */
package com.zensavan.shortcuthelper.ui.xor;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.AppActivityList;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.AlertDialogFragment;
import app.segment.Segment;
import app.storage.ViewHolder;

public class ShortcutFragment
        extends Segment
        implements TaskExecutor.Callback<Integer>, View.OnClickListener, CallbackController.ArgsCallback {

    // key under which this fragment is kept in the store for the shortcuts adapter
    private static final String STORE_KEY = "d09ead31-d80c-4d19-a7e4-f13f80e33521";

    /**
     * Used as the dialog tag in onClick and checked with hasName in both callbacks, so results
     * from other dialogs are ignored.
     */
    private static final String SHORTCUT_DIALOG_TAG = "793be4c6-a6e2-46b9-b41d-218f5a8fc627";


    /**
     * The list of all possible entries.
     */
    private ArrayList<ShortcutEntry> entries;

    /**
     * The selected entry. If null no shortcut selected.
     */
    private ShortcutEntry selectedEntry;

    /**
     * Has true if application activity has shortcuts.
     */
    private boolean hasShortcuts;

    /**
     * The information about activity that shortcuts are associating with.
     */
    private ActivityInfo activityInfo;

    /**
     * While executing parsing it will be true.
     */
    private AtomicBoolean parsing;

    /**
     * Provides the activities used to check whether a shortcut target is available.
     */
    private AppActivityList targetAdapter;


    @Override
    protected void onAttached() {
        super.onAttached();
        // The flag is created here, so onClick and setActivityInfo need onAttached to have run
        // first.
        parsing = new AtomicBoolean();
    }

    /**
     * Returns the user selected intent.
     * @return if user not selected shortcut it returns null.
     */
    public Intent getSelectedIntent() {
        return selectedEntry == null ? null : selectedEntry.intent;
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);

        // The select button and the activity shortcut group open the same dialog.
        setClickListeners(this, R.id.button_select_shortcut, R.id.group_activity_shortcuts);
        // Earlier calls did nothing because rootView was still unset.
        updateSelectedView();
    }

    @Override
    public void onClick(View v) {
        FragmentManager manager = this.manager.getFragmentManager();
        if (parsing.get() || manager == null) {
            // avoid pending dialog executing while parsing data.
            return;
        }

        AlertDialogFragment fragment = new AlertDialogFragment();

        fragment.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
        // Availability is recomputed on each open, so changes in the target adapter since parsing
        // are reflected.
        refreshEntryAvailability();

        // entries is assigned by accept, so this needs a parse to have run for the current
        // activity.
        if (entries.size() > 0) {
            if (selectedEntry != null) {
                // Clear is offered only when a shortcut is already selected.
                fragment.setNeutralTitle(host.getString(R.string.ALUtilities_gen_Clear));
            }
            // Stored under STORE_KEY so that ShortcutAdapter.setActivity can find this fragment;
            // onPause removes it again.
            host.getStore(manager).putValue(STORE_KEY, this);
            fragment.setAdapterClass(ShortcutAdapter.class);
        } else {
            fragment.setMessage(getString(R.string.AppShortcut_noParsedShortcuts));
        }
        fragment.show(manager, SHORTCUT_DIALOG_TAG);
    }

    /**
     * Updates availability for each shortcut entry.
     *
     * The shortcut from not exported activities will be marked as not available.
     */
    private void refreshEntryAvailability() {
        // Entries without a component keep their current flag, which starts as false.
        for (ShortcutEntry entry : entries) {
            ComponentName cn = entry.intent.getComponent();

            if (cn != null) {
                String cls = cn.getClassName();
                entry.available = false;
                // Only the class name is compared, not the package: an entry targeting a.b.Main
                // counts as available if any listed activity is named a.b.Main.
                for (int i=0;i<targetAdapter.size();i++) {
                    ActivityInfo info = targetAdapter.getActivityInfoAt(i);
                    if (info != null && cls.equals(info.name)) {
                        entry.available = true;
                        break;
                    }
                }
            }
        }
    }

    @FragmentCallback("9d618ccf-4f75-4a7d-b0b2-f940123fbe48")
    public boolean onShortcutCleared(CallbackController b) {
        // Acts only on results from the shortcut dialog and returns whether it acted.
        boolean result = b.hasName(SHORTCUT_DIALOG_TAG);
        if (result) {
            selectedEntry = null;
            updateSelectedView();
        }
        return result;
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onShortcutPicked(CallbackController b) {
        boolean result = b.hasName(SHORTCUT_DIALOG_TAG);

        if (result) {
            Bundle bundle = b.getResultBundle();
            // Example: tapping the third row gives 2, which selects entries.get(2) when there are
            // at least three entries; only the upper bound is checked.
            int selected = bundle.getInt("adapter_selected_pos");
            if (entries != null && entries.size() > selected) {
                ShortcutEntry entry = entries.get(selected);
                // An unavailable entry leaves the current selection as it is and shows an info
                // dialog instead, posted to the main thread.
                if (entry.available) {
                    selectedEntry = entry;
                    updateSelectedView();
                } else {
                    TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialogFragment info = new AlertDialogFragment();

                            info.setTitle(getString(R.string.MainPrefs_noPlayService_title));
                            info.setMessage(getString(R.string.AppShortcut_shortcutNotExportedMessage));
                            info.setNegativeTitle(getString(R.string.ALUtilities_gen_Close));
                            info.show(manager.getFragmentManager(), "info tag");
                        }
                    });
                }
            }
        }

        return result;
    }

    public static class ShortcutAdapter
            extends BaseAdapter
            implements AlertDialogFragment.ActivityAware {

        private ShortcutFragment fragment;

        @Override
        public void setActivity(Activity activity) {
            // The fragment is looked up rather than passed in because the dialog builds the
            // adapter from its class; when nothing is stored, fragment stays null.
            this.fragment = (ShortcutFragment) Single.instance.
                    getStore(activity.getFragmentManager()).
                    getValue(STORE_KEY, ShortcutFragment.class);
        }

        @Override
        public int getCount() {
            // A missing fragment gives zero rows, so the list has no rows for getItem or getView
            // to serve.
            return fragment == null ? 0 : fragment.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return fragment.entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A given convertView is reused; a new cell is inflated only when none is passed.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(
                        R.layout.util_cell_two_lines,
                        parent, false
                );
            }

            ShortcutEntry entry = fragment.entries.get(position);

            ViewHolder vh = ViewHolder.obtain(convertView);
            TextView main = vh.findView(R.id.text_main);
            main.setText(entry.label);
            main.setSingleLine(true);
            // Ellipsizing at the start keeps the end of a long label visible.
            main.setEllipsize(TextUtils.TruncateAt.START);

            TextView second = vh.findView(R.id.text_second);
            // Green marks a usable shortcut; red marks one whose target class is not among the
            // target adapter's activities.
            if (entry.available) {
                second.setTextColor(0xFF00FF00);
                second.setText(fragment.getString(R.string.AppShortcut_shortcutCanBeUsed));
            } else {
                second.setTextColor(0xFFFF0000);
                second.setText(fragment.getString(R.string.AppShortcut_shortcutNotExported));
            }

            ImageView icon = vh.findView(R.id.icon_main);
            icon.setImageDrawable(entry.icon);

            return convertView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentManager manager = this.manager.getFragmentManager();
        if (manager != null) {
            // On pause the store entry is removed (ValueStore.remove), so the store no
            // longer holds this instance.
            host.getStore(manager).remove(STORE_KEY, ShortcutFragment.class);
        }
    }


    /**
     * Updates view related to the shortcut section.
     *
     * There are two types of shortcut UI. The first to indicate selected shortcut,
     * the second uses as hint to inform about availability shortcut hits.
     */
    private void updateSelectedView() {
        // Does nothing before setRootView; with hasShortcuts false the whole segment is hidden.
        if (rootView != null) {
            if (hasShortcuts) {
                setVisibility(View.VISIBLE);

                // Selected mode shows the chosen icon and name and hides the select button and
                // hint; with no selection it is the reverse.
                boolean selectedMode = selectedEntry != null;

                int selectView = selectedMode ? View.GONE : View.VISIBLE;
                int selectedView = selectedMode ? View.VISIBLE : View.GONE;

                findView(R.id.button_select_shortcut).setVisibility(selectView);
                findView(R.id.text_select_shortcut_hint).setVisibility(selectView);
                findView(R.id.icon_selected_shortcut).setVisibility(selectedView);
                findView(R.id.group_selected_shortcut).setVisibility(selectedView);

                if (selectedEntry != null) {
                    ((ImageView)findView(R.id.icon_selected_shortcut)).
                            setImageDrawable(selectedEntry.icon);
                    ((TextView)findView(R.id.text_selected_shortcut_name)).
                            setText(selectedEntry.label);
                }
            } else {
                setVisibility(View.GONE);
            }
        }
    }

    public void setTargetAdapter(AppActivityList targetAdapter) {
        this.targetAdapter = targetAdapter;
    }

    /**
     * Sets the activity for which shortcuts should be extracted.
     *
     * @param activityInfo the activity whose shortcuts should be listed.
     */
    public void setActivityInfo(ActivityInfo activityInfo) {

        // Compared by reference: passing the same ActivityInfo again does not re-parse, while a
        // distinct object for the same activity does.
        if (activityInfo != this.activityInfo) {
            this.activityInfo = activityInfo;
            final PackageManager pm = host.context.getPackageManager();

            ComponentName cn = new ComponentName(
                    this.activityInfo.packageName, this.activityInfo.name
            );
            final int shortcutRes;
            try {
                // The activity is fetched again with GET_META_DATA because the meta-data bundle is
                // read from this result.
                ActivityInfo info = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
                Bundle meta = info.metaData;
                // A missing bundle or key gives 0, which means no shortcuts.
                shortcutRes = meta == null ? 0 : meta.getInt("android.app.shortcuts", 0);
                if (shortcutRes != 0) {
                    hasShortcuts = true;
                    // The flag is raised before the task is queued, so clicks are ignored until
                    // accept clears it.
                    parsing.set(true);
                    TaskExecutor.INSTANCE.executeCallback(this, shortcutRes);
                } else {
                    hasShortcuts = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                host.logger.logException("Fail to obtain metadata for activity", e);
                hasShortcuts = false;
            }
            // The selection is cleared only when the new activity has no shortcuts; otherwise the
            // earlier selection stays until a pick or clear.
            if (!hasShortcuts) {
                selectedEntry = null;
            }
            updateSelectedView();
        }
    }

    @Override
    public void accept(Integer shortcutRes) {
        // A new list replaces the old entries before parsing, so an earlier activity's shortcuts
        // are dropped even if this parse fails.
        entries = new ArrayList<>();
        final PackageManager pm = host.context.getPackageManager();

        Resources resources;
        try {
            resources = pm.getResourcesForApplication(activityInfo.packageName);
            XmlResourceParser xml = resources.getXml(shortcutRes);

            boolean isShortcut = false;
            ShortcutEntry entry = null;

            // isShortcut stays true from an enabled shortcut's start tag to its end tag, so intent
            // elements outside such a shortcut are ignored.
            while (true) {
                int token = xml.next();
                if (token == XmlResourceParser.END_DOCUMENT) { break; }
                final String name = xml.getName();

                switch (token) {
                    case XmlResourceParser.START_TAG:
                        switch (name) {
                            case "shortcut":
                                entry = parseShortcutEntry(xml, resources);
                                isShortcut = entry != null;
                                break;
                            case "intent":
                                if (isShortcut) {
                                    // With several intent elements in one shortcut, the last one
                                    // replaces earlier ones, even when parseIntentElement returns
                                    // null.
                                    entry.intent = parseIntentElement(xml);
                                }
                                break;
                        }

                        break;
                    case XmlResourceParser.END_TAG:
                        if ("shortcut".equals(name)) {
                            // An entry is kept only with an intent, and an empty label falls back
                            // to the intent action: a shortcut with no labels and action
                            // android.intent.action.VIEW is listed under that action string.
                            if (entry != null && entry.intent != null) {
                                if (entry.label == null || entry.label.length() == 0) {
                                    entry.label = entry.intent.getAction();
                                }
                                entries.add(entry);
                            }
                            isShortcut = false;
                        }

                        break;
                }
            }

            xml.close();
        } catch (Exception e) {
            // Any failure, a missing package included, stops parsing and keeps the entries added
            // so far.
            host.logger.logException("Fail to parse app shortcuts", e);
        }
        // Cleared after success and failure alike, which lets onClick open the dialog again.
        parsing.set(false);
    }

    /**
     * Creates {@link ShortcutEntry} for <code>shortcut</code> element.
     * Returns null when the shortcut is disabled.
     */
    private ShortcutEntry parseShortcutEntry(XmlResourceParser xml, Resources resources) {
        ShortcutEntry entry = new ShortcutEntry();

        int resId;
        String value;

        // Attributes are matched by name only, without checking their namespace.
        for (int i=0;i<xml.getAttributeCount();i++) {
            String attrName = xml.getAttributeName(i);

            switch (attrName) {
                case "icon":
                    resId = xml.getAttributeResourceValue(i, 0);
                    if (resId != 0) {
                        entry.icon = resources.getDrawable(resId);
                    }
                    break;
                // The long label wins: a short label is used only when no label is set yet, so if
                // it comes before the long label it is overwritten, and if it comes after it is
                // skipped.
                case "shortcutLongLabel":
                    resId = xml.getAttributeResourceValue(i, 0);
                    if (resId != 0) {
                        entry.label = resources.getString(resId);
                    }
                    break;
                case "shortcutShortLabel":
                    if (entry.label == null) {
                        resId = xml.getAttributeResourceValue(i, 0);
                        if (resId != 0) {
                            entry.label = resources.getString(resId);
                        } else {
                            // Unlike the long label, a short label may be a literal string when it
                            // is not a resource reference.
                            entry.label = xml.getAttributeValue(i);
                        }
                    }
                    break;
                case "enabled":
                    value = xml.getAttributeValue(i);
                    // Only the exact value "false" disables, and the null result sets the caller's
                    // isShortcut to false, so the shortcut's intent is skipped.
                    if (value != null && value.equals("false")) {
                        // skip disabled
                        return null;
                    }
                    break;
            }
        }

        return entry;
    }

    /**
     * Creates launch intent for element <code>intent</code>
     * that is children for <code>shortcut</code>
     */
    private Intent parseIntentElement(XmlResourceParser xml) {
        // The target defaults to the selected activity, and targetPackage and targetClass override
        // each part on its own: with only targetClass set, the activity's package is paired with
        // that class.
        String packageName = activityInfo.packageName;
        String className = activityInfo.name;

        String action = null;

        for (int i=0;i<xml.getAttributeCount();i++) {
            String attrName = xml.getAttributeName(i);

            switch (attrName) {
                case "action":
                    action = xml.getAttributeValue(i);
                    break;
                case "targetPackage":
                    packageName = xml.getAttributeValue(i);
                    break;
                case "targetClass":
                    className = xml.getAttributeValue(i);
                    break;
            }
        }

        // Without an action no intent is built, so the enclosing shortcut is not listed.
        if (action != null) {
            Intent intent = new Intent(action);
            intent.setComponent(new ComponentName(packageName, className));
            return intent;
        }

        return null;
    }

    /**
     * available is written by refreshEntryAvailability and read by the adapter and
     * onShortcutPicked.
     */
    private static class ShortcutEntry {

        private String label;

        private Intent intent;

        private Drawable icon;

        private boolean available;
    }
}
