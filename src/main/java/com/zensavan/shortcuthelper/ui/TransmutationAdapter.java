/*
 * Shows the stored shortcuts as a list sorted newest first. Each row has its icon, label, creating
 * app and date, plus an expandable panel describing the shortcut's intent. The constructor
 * installs the sorter and starts LoadTask at once; LoadTask reads all shortcuts from the store,
 * fills each entry through loadEntry, and deletes shortcuts that no longer resolve or have no
 * icon. getView tags each row's buttons with the entry key and the info button with its details
 * group, so onClick and toggleDetails can find the entry again through selection.getByKey. Button
 * presses and changes in whether the list is empty are passed on to the Listener.
 */
package com.zensavan.shortcuthelper.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.ShortcutStore;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;
import app.sectionlist.SelectionAdapter;
import app.storage.SlideAnimation;
import app.storage.ThemeAttrCache;
import app.storage.ViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Adapter, responsible for displaying available shortcuits
 */
public class TransmutationAdapter extends SelectionAdapter<TransmutationAdapter.Entry> implements View.OnClickListener {

    /**
     * Set to true at the end of LoadTask.load, once every stored shortcut has been checked.
     */
    public boolean loaded = false;

    /**
     * Row model; loadEntry fills its icon and creation text, and details is non-null while the
     * row's intent panel is expanded.
     */
    public class Entry implements AsyncDataList.KeyedItem {
        /**
         * Contents, which is shown in main part of item
         */
        private BroadcastShortcut info;

        /**
         * Pre-loaded bitmap
         */
        private Bitmap iconBitmap;

        /**
         * Pre-loaded drawable
         */
        private Drawable iconDrawable;

        private String creationInfo;

        private SpannableStringBuilder details;

        @Override
        public void prepare() {
            // Entries added through addShortcut arrive with no icon and get theirs loaded here.
            if (iconBitmap == null) {
                loadEntry(this);
            }
        }

        @Override
        public Object getKey() {
            // The shortcut's stored id is the key that the buttons' tags carry and that getByKey
            // looks up.
            return info.id;
        }

        @Override
        public String toString() {
            return info.label;
        }
    }

    private Listener listener;



    public TransmutationAdapter(Single context) {
        super(context);


        AsyncDataList<Entry>.Sorter sorter = selection.sorter();
        sorter.add(new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                // Compares instead of subtracting, so large created values cannot overflow an int
                // result; newer shortcuts come first.
                return lhs.info.created > rhs.info.created ? -1 : lhs.info.created < rhs.info.created ? 1 : 0;
            }
        });
        sorter.apply();

        selection.fill(new LoadTask());
    }

    private void loadEntry(Entry entry) {
        // A stored bitmap wins. Otherwise the icon is looked up by resource name in the creating
        // package's resources; with null type and package, getIdentifier needs the fully qualified
        // package:type/entry name and returns 0 when the name is unknown, which leaves the entry
        // without an icon.
        if (entry.info.bitmap != null) {
            entry.iconBitmap = entry.info.bitmap;
        } else if (entry.info.packageName != null && entry.info.resourceName != null) {

            try {
                Resources res = host.context.getPackageManager().getResourcesForApplication(entry.info.packageName);
                int id = res.getIdentifier(entry.info.resourceName, null, null);
                if (id != 0) {
                    entry.iconDrawable = ThemeLoader.from(host).loadDrawable(res, id);
                }
            } catch (PackageManager.NameNotFoundException e) {
                host.logger.logException("Fail to obtain resources for package:" + entry.info.packageName, e);
            }
        }

        PackageManager pm = host.context.getPackageManager();

        // Stays as the unknown-package text when the creating app is not installed.
        String creator = host.getString(R.string.TransmutationShortcut_unknownPackage);
        try {
            ApplicationInfo info = pm.getApplicationInfo(entry.info.packageName, 0);
            creator = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(entry.info.created));

        // Shortcuts recorded with the package name "broadcast" use the catch template, which
        // receives only the date.
        if ("broadcast".equals(entry.info.packageName)) {
            entry.creationInfo = host.getFormattedString(R.string.TransmutationShortcut_catchTemplate, date);
        } else {
            entry.creationInfo = host.getFormattedString(R.string.TransmutationShortcut_createdTemplate, creator, date);
        }
    }

    /**
     * entry.info is set only for shortcuts whose intent resolves to at least one activity, and an
     * entry reaches the list only if loadEntry found a bitmap or a drawable.
     */
    private class LoadTask extends AsyncDataList.FillTask<Entry> {
        @Override
        protected void load() {
            ShortcutStore store = GlobalDbHelper.fromServices(host).shortcuts;
            ArrayList<BroadcastShortcut> items = store.loadShortcuts();

            PackageManager pm = host.context.getPackageManager();

            for(BroadcastShortcut info :  items) {
                Entry entry = new Entry();

                // Flags 0 query every activity able to handle the stored intent; an empty result
                // means no installed activity handles it.
                List<ResolveInfo> list = pm.queryIntentActivities(info.intent, 0);
                if (list.size() != 0) {
                    entry.info = info;
                    loadEntry(entry);

                    if (entry.iconBitmap != null || entry.iconDrawable != null) {
                        update(entry);
                    } else {
                        entry = null;
                    }
                } else {
                    entry = null;
                }

                // Shortcuts that can no longer be resolved or shown are removed from the store
                if (entry == null) {
                    store.deleteShortcut(info);
                }
            }

            loaded = true;
        }
    }

    /**
     * Builds styled text listing the parts of intent that are set, each as a label in the
     * foreground colour followed by the value in the secondary theme colour; absent or empty parts
     * are skipped. appendRow inserts nothing between rows, so any separation comes from the label
     * strings themselves. It is static, so it can run without an adapter; toggleDetails calls it
     * with the title.
     */
    public static SpannableStringBuilder describeIntent(Activity activity, Intent intent, boolean withTitle) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        ThemeAttrCache attr = new ThemeAttrCache();
        int color1 = attr.getColor(activity, android.R.attr.colorForeground);
        int color2 = attr.getColor(activity, R.attr.secondaryThemeColor);

        if (withTitle) {
            String title = activity.getString(R.string.TransmutationShortcut_shortcutInfo);
            text.append(title);
            text.setSpan(new UnderlineSpan(), 0, title.length(), 0);

            text.append("\n\n");
        }

        String action = intent.getAction();
        if (action != null && action.length() > 0) {
            appendRow(color1, color2, text, activity.getString(R.string.TransmutationShortcut_action), action);
        }

        int flags = intent.getFlags();
        if (flags != 0) {
            appendRow(color1, color2, text, activity.getString(R.string.TransmutationShortcut_flags), flagsToString(flags));
        }

        Set<String> categories = intent.getCategories();

        // Categories are joined with "|" in the set's iteration order, e.g.
        // android.intent.category.DEFAULT|android.intent.category.BROWSABLE.
        if (categories != null && categories.size() > 0) {
            StringBuilder builder = new StringBuilder();

            for (String c : categories) {
                if (builder.length() > 0) {
                    builder.append("|");
                }
                builder.append(c);
            }
            appendRow(color1, color2, text, activity.getString(R.string.TransmutationShortcut_category), builder.toString());
        }

        String data = intent.getDataString();
        if (data != null && data.length() > 0) {
            appendRow(color1, color2, text, activity.getString(R.string.TransmutationShortcut_data), data);
        }

        String mime = intent.getType();
        if (mime != null && mime.length() > 0) {
            appendRow(color1, color2, text, activity.getString(R.string.TransmutationShortcut_mimeType), mime);
        }

        ComponentName component = intent.getComponent();
        if (component != null) {
            // flattenToShortString gives package/class, shortening the class to start with "."
            // when it lies inside the package.
            appendRow(color1, color2, text, activity.getString(R.string.TransmutationShortcut_component), component.flattenToShortString());
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            String title = activity.getString(R.string.TransmutationShortcut_extras);
            StringBuilder builder = new StringBuilder();

            // Each non-null extra goes on its own line as key=value, indented by two non-breaking
            // spaces; null values are skipped, and if every value is null no extras row is
            // written.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    builder.append("\n");
                    builder.append("\u00a0\u00a0"); // indent with non-breaking spaces
                    builder.append(key);
                    builder.append("=");
                    builder.append(value.toString());
                }
            }

            if (builder.length() > 0) {
                appendRow(color1, color2, text, title, builder.toString());
            }
        }

        return text;
    }

    /**
     * types and values are colours: the first colours the label, the second the value.
     */
    private static void appendRow(int types, int values, SpannableStringBuilder result, String type, String value) {
        SpannableString s1 = new SpannableString(type);
        s1.setSpan(new ForegroundColorSpan(types), 0, s1.length(), 0);
        result.append(s1);
        SpannableString s2 = new SpannableString(value);
        s2.setSpan(new ForegroundColorSpan(values), 0, s2.length(), 0);
        result.append(s2);
    }


    /**
     * Expands or collapses the details panel of the row whose info button was clicked. The
     * button's tag is the details group and the group's tag is the entry key, both set in getView.
     * Expanding builds the text, measures the group, and sets its bottom margin to minus its
     * height so it starts hidden before the slide animation runs. Collapsing clears details, so
     * getView hides the group on the next rebind. The info button turns to -180 when expanded and
     * back to 0 when collapsed.
     */
    private void toggleDetails(View view) {
        ViewGroup group = (ViewGroup) view.getTag();

        TextView details = group.findViewById(R.id.text_details);


        Entry item = selection.getByKey(group.getTag());

        float rotX;

        if (item.details != null) {
            rotX = 0;
            item.details = null;
        } else {
            rotX = -180;
            item.details = describeIntent((Activity)view.getContext(), item.info.intent, true);
            details.setText(item.details);

            // Exact parent width with unspecified height yields the full height the text needs,
            // e.g. a 240-pixel panel gets bottomMargin -240.
            group.measure(View.MeasureSpec.makeMeasureSpec(((View) group.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int h = group.getMeasuredHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) group.getLayoutParams();
            params.bottomMargin = -h;
        }

        SlideAnimation animation = new SlideAnimation(group, 300);

        group.startAnimation(animation);

        view.animate().rotation(rotX);
    }

    /**
     * Names each flag whose bits are all set in flags, using flagValues and flagNames as parallel
     * arrays, which must keep the same length and order. Bits missing from the table are not
     * shown. Names after the first start on a new line indented by two non-breaking spaces:
     * FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP gives FLAG_ACTIVITY_NEW_TASK, a line break,
     * then the indented FLAG_ACTIVITY_CLEAR_TOP. The constants are compile-time values, so
     * TargetApi only tells lint about the newer ones.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String flagsToString(int flags) {
        int[] flagValues = {
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                Intent.FLAG_FROM_BACKGROUND,
                Intent.FLAG_DEBUG_LOG_RESOLUTION,
                Intent.FLAG_EXCLUDE_STOPPED_PACKAGES,
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES,

                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                Intent.FLAG_ACTIVITY_NO_HISTORY,
                Intent.FLAG_ACTIVITY_SINGLE_TOP,
                Intent.FLAG_ACTIVITY_NEW_TASK,
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK,
                Intent.FLAG_ACTIVITY_CLEAR_TOP,

                Intent.FLAG_ACTIVITY_FORWARD_RESULT,
                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP,
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT,
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY,
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET,

                Intent.FLAG_ACTIVITY_NO_USER_ACTION,
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                Intent.FLAG_ACTIVITY_NO_ANIMATION,
                Intent.FLAG_ACTIVITY_CLEAR_TASK,
                Intent.FLAG_ACTIVITY_TASK_ON_HOME,
                Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS,

                Intent.FLAG_RECEIVER_REGISTERED_ONLY,
                Intent.FLAG_RECEIVER_REPLACE_PENDING,
                Intent.FLAG_RECEIVER_FOREGROUND,
                Intent.FLAG_RECEIVER_NO_ABORT,
        };

        String[] flagNames = {
                "FLAG_GRANT_READ_URI_PERMISSION",
                "FLAG_GRANT_WRITE_URI_PERMISSION",
                "FLAG_FROM_BACKGROUND",
                "FLAG_DEBUG_LOG_RESOLUTION",
                "FLAG_EXCLUDE_STOPPED_PACKAGES",
                "FLAG_INCLUDE_STOPPED_PACKAGES",

                "FLAG_GRANT_PERSISTABLE_URI_PERMISSION",
                "FLAG_GRANT_PREFIX_URI_PERMISSION",
                "FLAG_ACTIVITY_NO_HISTORY",
                "FLAG_ACTIVITY_SINGLE_TOP",
                "FLAG_ACTIVITY_NEW_TASK",
                "FLAG_ACTIVITY_MULTIPLE_TASK",
                "FLAG_ACTIVITY_CLEAR_TOP",

                "FLAG_ACTIVITY_FORWARD_RESULT",
                "FLAG_ACTIVITY_PREVIOUS_IS_TOP",
                "FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS",
                "FLAG_ACTIVITY_BROUGHT_TO_FRONT",
                "FLAG_ACTIVITY_RESET_TASK_IF_NEEDED",
                "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY",
                "FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET",

                "FLAG_ACTIVITY_NO_USER_ACTION",
                "FLAG_ACTIVITY_REORDER_TO_FRONT",
                "FLAG_ACTIVITY_NO_ANIMATION",
                "FLAG_ACTIVITY_CLEAR_TASK",
                "FLAG_ACTIVITY_TASK_ON_HOME",
                "FLAG_ACTIVITY_RETAIN_IN_RECENTS",

                "FLAG_RECEIVER_REGISTERED_ONLY",
                "FLAG_RECEIVER_REPLACE_PENDING",
                "FLAG_RECEIVER_FOREGROUND",
                "FLAG_RECEIVER_NO_ABORT",
        };

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < flagNames.length; ++i) {
            // Requiring all bits of a value, not just any of them, keeps a multi-bit constant from
            // being named on a partial match.
            if ((flags & flagValues[i]) == flagValues[i]) {
                if (result.length() > 0) {
                    result.append("\n");
                    result.append("\u00a0\u00a0");
                }
                result.append(flagNames[i]);
            }
        }

        return result.toString();
    }

    /**
     * Selects by key; getView then shows the selection icon on that row.
     */
    public void refresh(Object key) {
        selection.selectKey(key);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Entry item = selection.getItem(position);

        View convert = convertView;

        if (convert == null) {
            convert = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_segment_shortcut_transmutation, parent, false);
        }

        ViewHolder $ = ViewHolder.obtain(convert);

        ImageView icon = (ImageView) $.findView(R.id.icon_main);

        // Bitmap first, else the drawable, which may be null and leaves the icon empty.
        if (item.iconBitmap != null) {
            icon.setImageBitmap(item.iconBitmap);
        } else {
            icon.setImageDrawable(item.iconDrawable);
        }

        TextView label = (TextView) $.findView(R.id.text_main);

        label.setText(item.info.label);

        TextView creation = (TextView) $.findView(R.id.text_creationInfo);

        creation.setText(item.creationInfo);

        ViewGroup details = (ViewGroup) $.findView(R.id.group_details);
        TextView intentText = (TextView) $.findView(R.id.text_details);

        // The group's tag is the key toggleDetails uses to find this entry again, even after the
        // view is recycled.
        details.setTag(item.getKey());

        // Restoring visibility from item.details keeps an expanded panel open when the row's view
        // is recycled or rebuilt.
        if (item.details != null) {
            details.setVisibility(View.VISIBLE);
            intentText.setText(item.details);
        } else {
            details.setVisibility(View.GONE);
        }

        $.findView(R.id.icon_selection).setVisibility(selection.isSelectedAt(position) ? View.VISIBLE : View.GONE);

        // These three buttons carry the entry key so onClick can find the entry; the info button
        // carries the details group instead, which toggleDetails needs.
        int[] btnIds = { R.id.button_shortcut, R.id.button_start, R.id.button_share };
        for(int id : btnIds) {
            View view = $.findView(id);
            view.setTag(item.getKey());
            view.setOnClickListener(this);
        }

        View info = $.findView(R.id.button_info);
        info.setTag($.findView(R.id.group_details));
        info.setOnClickListener(this);

        // An expanded row also gets its info button back in the turned position.
        if (item.details != null) {
            info.setRotation(-180);
        }

        return convert;
    }



    @Override
    public void onClick(View v) {
        // Other buttons do nothing when their entry is no longer in the list or no listener is
        // set.
        if (v.getId() == R.id.button_info) {
            toggleDetails(v);
        } else {
            Entry item = selection.getByKey(v.getTag());
            if (item != null) {
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.button_share:
                            listener.onShare(item);
                            break;
                        case R.id.button_shortcut:
                            listener.onAction(1, item.info);
                            break;
                        case R.id.button_start:
                            listener.onAction(2, item.info);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns null while the entry's panel is collapsed.
     */
    public SpannableStringBuilder getDetails(Entry entry) {
        return entry.details;
    }

    /**
     * The new entry carries only its shortcut; loadEntry fills its icon and creation text when
     * prepare is called, and the sorter places it by creation time.
     */
    public void addShortcut(BroadcastShortcut info) {
        Entry entry = new Entry();
        entry.info = info;
        selection.update(entry);
    }


    /**
     * onAction's which is 0 with null info when the list's emptiness changes, 1 for the shortcut
     * button and 2 for the start button.
     */
    public interface Listener {
        public void onShare(Entry value);
        public void onAction(int which, BroadcastShortcut info);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onEmptyChanged(boolean empty) {
        if (listener != null) {
            listener.onAction(0, null);
        }
    }
}
