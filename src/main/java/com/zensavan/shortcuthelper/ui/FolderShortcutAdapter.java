/*
 * Builds the selectable list of ways to open a folder shortcut: a built-in viewer, activities of
 * installed apps that answer folder-view intents, and known file managers that no query found. A
 * background fill task sends one probe intent per KNOWN_FILE_MANAGERS entry to the package manager
 * and adds each matching activity as an entry. It then appends a header and one row for each known
 * label that no match removed. The sorter groups rows by type, then by title. Once an entry is
 * selected, buildOpenIntent turns a folder path into an intent for it, and getSelectedBitmap
 * supplies the matching icon.
 */
package com.zensavan.shortcuthelper.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;
import app.sectionlist.SelectionAdapter;
import app.storage.DrawableScaler;
import app.storage.ThemeAttrCache;
import app.storage.ViewHolder;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter whose rows are ShortcutEntry items; the entry's type field picks the layout,
 * whether the row is enabled and what the row produces when selected.
 */
public class FolderShortcutAdapter extends SelectionAdapter<FolderShortcutAdapter.ShortcutEntry> {

    /**
     * Each string is one probe: a MIME type, an empty string for a data-only intent, an action
     * name, or a package name. prepareIntentForPackage recognises some of them, and any it does
     * not mark as prepared is also used as the intent's MIME type. The same string is kept on each
     * resolved entry so buildOpenIntent can shape the launch intent the same way.
     */
    private static String[] KNOWN_FILE_MANAGERS = {
            "vnd.android.cursor.item/file",             // file item mime type
            "resource/folder",                          // folder mime type
            "",                                         // plain data without a type
            "com.metago.astro",                         // astro file manager
            "application/x-1ghislerlink",               // total commander
            "com.speedsoftware.explorer",               // explorer
            "com.speedsoftware.rootexplorer",           // root explorer
            "com.alphainventor.filemanager",            // fileManager+
            "com.sec.android.app.myfiles",              // samsung my files
            "samsung.myfiles.intent.action.LAUNCH_MY_FILES",        // samsung myfiles 2
            "com.lonelycatgames.Xplore",                // x-plore
            "xcxin.filexpert",                          // file expert
    };

    /**
     * Used by the loader's queries and by ShortcutEntry.prepare to load labels and icons, so it
     * must be set before the first fill starts.
     */
    private PackageManager packageManager;
    /**
     * When true, load stops after adding the internal viewer, so the list holds that single row.
     */
    private boolean skipExternalApps;
    private DrawableScaler drawableLoader;
    private ThemeAttrCache colorHelper;

    public FolderShortcutAdapter(Single host, boolean skip) {
        super(host);
        this.skipExternalApps = skip;

        drawableLoader = new DrawableScaler(host);
        colorHelper = new ThemeAttrCache();

        // Sorts by type first, so the rows run internal viewer (0), resolved apps (1), header (2),
        // then unresolved apps (3). For example, comparing types 1 and 3 gives -2, which puts the
        // resolved app first. Titles decide only within a type. Types 0 and 2 occur once per load,
        // so the header's null title never reaches compareTo.
        AsyncDataList<ShortcutEntry>.Sorter sorter = selection.sorter();
        sorter.add(new Comparator<ShortcutEntry>() {
            @Override
            public int compare(ShortcutEntry lhs, ShortcutEntry rhs) {
                if (lhs.type != rhs.type) {
                    return lhs.type - rhs.type;
                }
                return lhs.title.compareTo(rhs.title);
            }
        });
        // Registers the comparator on the selection before the fill task is started below.
        sorter.apply();

        // Assigned before fill because the loader and entry preparation both read packageManager.
        packageManager = host.context.getPackageManager();
        selection.fill(new AppLoader());
    }

    /**
     * Fill task that rebuilds the whole list; a new instance is used both at construction and by
     * loadEntries.
     */
    private class AppLoader extends AsyncDataList.FillTask<ShortcutEntry> {

        /**
         * Maps package name to display label. load removes every package that any probe resolves
         * to, so whatever is left becomes the type 3 rows.
         */
        private HashMap<String, String> getKnownAppLabels() {
            HashMap<String, String> labelsMapper = new HashMap<>();
            labelsMapper.put("pl.solidexplorer2", "Solid Explorer");
            labelsMapper.put("com.estrongs.android.pop", "ES File Explorer");
            labelsMapper.put("com.lonelycatgames.Xplore", "X-plore");
            labelsMapper.put("org.openintents.filemanager", "OI File Manager");
            labelsMapper.put("com.metago.astro", "ASTRO File Manager");
            labelsMapper.put("com.ghisler.android.TotalCommander", "Total Commander");
            labelsMapper.put("com.speedsoftware.explorer", "Explorer");
            labelsMapper.put("com.alphainventor.filemanager", "File Manager +");
            labelsMapper.put("xcxin.filexpert", "File Expert - file manager");
            return labelsMapper;
        }

        /**
         * Returns true when the probe intent is complete as it stands. Returns false when load
         * must still attach the storage URI, with the probe string as its type. Cases that break
         * instead of returning set their component or category and still get that data and type.
         * For example, "com.speedsoftware.explorer" gets an explicit component and the DEFAULT
         * category, then the fallback data and type.
         */
        private boolean prepareIntentForPackage(Intent intent, String packageName) {
            switch (packageName) {
                case  "com.metago.astro":
                    intent.setComponent(new ComponentName("com.metago.astro", "com.metago.astro.MainActivity"));
                    return true;
                case "application/x-1ghislerlink":
                    // This data is replaced afterwards, because the case breaks and load then
                    // calls setDataAndType with the storage root and the same type.
                    intent.setDataAndType(Uri.fromFile(new File("/storage/sdcard0")), "application/x-1ghislerlink");
                    intent.addCategory("GHISLER");
                    break;
                case "com.speedsoftware.explorer":
                    intent.setComponent(new ComponentName(packageName,  packageName + ".Explorer"));
                    intent.addCategory("android.intent.category.DEFAULT");
                    break;
                case "com.speedsoftware.rootexplorer":
                    intent.setComponent(new ComponentName(packageName,  packageName + ".RootExplorer"));
                    intent.addCategory("android.intent.category.DEFAULT");
                    break;
                case "com.alphainventor.filemanager":
                    intent.setAction("com.alphainventor.filemanager.OPEN_SHORTCUT");
                    intent.setComponent(new ComponentName(packageName, packageName + ".activity.ShortcutActivity"));
                    break;
                case "com.sec.android.app.myfiles":
                    intent.setComponent(new ComponentName(packageName, packageName + ".MainActivity"));
                    return true;
                case "samsung.myfiles.intent.action.LAUNCH_MY_FILES":
                    intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
                    return true;
                case "com.lonelycatgames.Xplore":
                    intent.setComponent(new ComponentName(packageName, packageName + ".Browser"));
                    return true;
                case "xcxin.filexpert":
                    intent.setComponent(new ComponentName(packageName, packageName + ".view.home.MainActivity"));
                    return true;
            }
            // Plain MIME strings such as "resource/folder" fall through to here, so they are
            // probed as a data-and-type view intent.
            return false;
        }

        /**
         * Packages whose resolved activities are left out of the list. Their packages are still
         * removed from the known-label map, because that removal happens before this check.
         */
        private HashSet<String> getHiddenPackages() {
            HashSet<String> hiddenPackages = new HashSet<>();
            hiddenPackages.add("com.google.android.apps.docs");
            hiddenPackages.add("com.android.browser");
            hiddenPackages.add("com.samsung.android.spdfnote");
            return hiddenPackages;
        }

        @Override
        protected void load() {
            HashMap<String, String> checkNames = getKnownAppLabels();
            Set<String> hiddenPackageNames = getHiddenPackages();

            // The internal viewer is always added and selected first. A selection therefore exists
            // even when skipExternalApps is set or no app matches. Its key is the integer 0.
            ShortcutEntry internalEntry = new ShortcutEntry();
            internalEntry.type = 0;
            internalEntry.title = host.getString(R.string.FolderShortcut_InternalViewer);
            update(internalEntry);

            select(internalEntry.getKey());

            if (skipExternalApps) {
                return;
            }

            // Every probe uses the same URI: the external storage root.
            Uri dataPath = Uri.fromFile(Environment.getExternalStorageDirectory());
            for (String packageName : KNOWN_FILE_MANAGERS) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The empty probe carries data without a type, which asks for any activity that
                // views that URI.
                if (packageName.length() == 0) {
                    intent.setData(dataPath);
                } else if (!prepareIntentForPackage(intent, packageName)) {
                    intent.setDataAndType(dataPath, packageName);
                }

                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                for (ResolveInfo info : list) {

                    // Removed before the hidden check, so a hidden app that resolves is not listed
                    // either as found or as missing.
                    checkNames.remove(info.activityInfo.packageName);
                    if (hiddenPackageNames.contains(info.activityInfo.packageName)) {
                        continue;
                    }

                    ShortcutEntry resolved = new ShortcutEntry();
                    resolved.type = 1;
                    resolved.resolveInfo = info;
                    // Stores the probe string, including an empty one, for buildOpenIntent.
                    resolved.mimeType = packageName;

                    update(resolved);
                }
            }
            // The header and missing-app rows appear only when at least one known package was
            // never resolved.
            if (!checkNames.isEmpty()) {

                ShortcutEntry separator = new ShortcutEntry();
                separator.type = 2;
                update(separator);

                for (String key : checkNames.keySet()) {
                    ShortcutEntry inPlay = new ShortcutEntry();
                    inPlay.type = 3;
                    inPlay.title = checkNames.get(key);
                    // className holds the package name here; launchShortcut passes it to openUrl.
                    inPlay.className = key;

                    update(inPlay);
                }
            }
        }
    }

    private boolean configureIntentForApp(String mimeType, Intent intent, Uri data) {
        switch (mimeType) {
            case "com.metago.astro":
                intent.setComponent(new ComponentName("com.metago.astro", "com.metago.astro.MainActivity"));
                intent.putExtra("com.metago.net.fm.extra_file_path", data.toString());
                intent.putExtra("is_dir_key", true);
                intent.putExtra("mime_type_key", "c.m.a.dir/plain");
                return true;
            case "application/x-1ghislerlink":
                intent.setDataAndType(data, "application/x-1ghislerlink");
                intent.addCategory("GHISLER");
                intent.putExtra("glisler_fileName", data.toString());
                return true;
            case "com.alphainventor.filemanager":
                intent.setAction("com.alphainventor.filemanager.OPEN_SHORTCUT");
                intent.setData(Uri.parse("main://0" + data.getPath()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("IS_DIRECTORY", true);
                return true;
            case "com.sec.android.app.myfiles":
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("from_homescreen_shortcut", true);
                intent.putExtra("FOLDERPATH", data.getPath());
                return true;
            case "samsung.myfiles.intent.action.LAUNCH_MY_FILES":
                intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("from_home_shortcut", true);
                intent.putExtra("samsung.myfiles.intent.extra.START_PATH", data.getPath());
                return true;
            case "com.lonelycatgames.Xplore":
                intent.putExtra("shortcut", "0:" + data.getPath());
                intent.setData(data);
                return true;
            case "xcxin.filexpert":
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("shortcut_path", data.getPath());
                intent.putExtra("is_classification", false);
                intent.putExtra("new_intent_action", 1);
                return true;
        }
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isInternalViewerSelected() {
        ShortcutEntry selected = selection.getSelected();
        return selected != null && selected.type == 0;
    }

    /**
     * Types 0 and 1 share one layout (view type 0), the header maps to 1 and unresolved apps to 2.
     * This stays within the three types declared by getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        int type = selection.getItem(position).type;
        switch (type) {
            case 0:
            case 1:
                return 0;
            case 3:
                return 2;
            case 2:
                return 1;
        }
        return 3;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShortcutEntry item = selection.getItem(position);
        // Internal and resolved rows share the app cell; only resolved rows show their own icon
        // and an activity-name line.
        if (item.type == 0 || item.type == 1) {
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.util_apps_adapter_cell, parent,
                                false);
            }
            ViewHolder holder = ViewHolder.obtain(convertView);
            ImageView imageView = holder.findView(R.id.icon_main);
            if (item.type == 0) {
                imageView.setImageResource(R.mipmap.ic_launcher);
            } else {
                imageView.setImageDrawable(item.icon);
            }

            CheckedTextView textView = holder.findView(android.R.id.text1);
            if (item.type == 0) {
                textView.setText(item.title);
            } else {
                // Masks off the alpha byte so the colour fits the six-digit "#%06X" format. For
                // example, 0xFF808080 becomes 0x808080 and prints as "#808080".
                int secondary = 0xFFFFFF & colorHelper.getColor(parent.getContext(), R.attr.secondaryThemeColor);
                textView.setText(
                        Html.fromHtml(
                                String.format("%s <br><font color=\"#%06X\"><small>%s</small></font>",
                                        item.title,
                                        secondary,
                                        item.className)
                        ));
            }
            // The check mark comes from the selection state, so recycled views never keep a stale
            // mark.
            textView.setChecked(selection.isSelectedAt(position));

        } else if (item.type == 2) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.util_sections_adapter_section_cell, parent, false);
            }
            ViewHolder holder = ViewHolder.obtain(convertView);
            TextView textView = holder.findView(R.id.text_title);
            textView.setText(R.string.FolderShortcut_SearchAppsHeader);
        } else if (item.type == 3) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.util_files_adapter_cell, parent, false);
            }
            ViewHolder holder = ViewHolder.obtain(convertView);

            ImageView imageView = holder.findView(R.id.icon_main);
            imageView.setImageResource(R.drawable.ic_action_playstore);

            TextView textView = holder.findView(R.id.text_title);
            // If the inflated cell lacks text_title, the error is logged and the row is left
            // without text.
            if (textView == null) {
                host.logger.error(this, "Null tv for position = " + position);
            } else {
                textView.setText(item.title);
            }
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the section header is non-clickable; every other row can be selected.
        return selection.getItem(position).type != 2;
    }

    /**
     * Returns null when nothing is selected or when the selection is a header or unresolved row.
     * Type 0 targets the app's own folder action with the path as an extra. setFlags replaces any
     * existing flags with new-task plus multiple-task.
     */
    public Intent buildOpenIntent(String path) {
        ShortcutEntry entry = selection.getSelected();
        if (entry == null) {
            return null;
        }
        if (entry.type == 0) {
            Intent intent = new Intent("shortcuthelper.intent.action.OPEN_FOLDER");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("extra_filepath", path);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            return intent;
        }
        if (entry.type == 1) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri dataPath = Uri.fromFile(new File(path));
            // Rebuilds the intent the same way as the probe that found this activity: a data-only
            // intent for an empty probe, otherwise app-specific extras or data with the probe
            // string as its type.
            if (entry.mimeType.length() > 0) {
                if (!configureIntentForApp(entry.mimeType, intent, dataPath)) {
                    intent.setDataAndType(dataPath, entry.mimeType);
                }
            } else {
                intent.setData(dataPath);
            }
            // The explicit component sends the intent to the exact activity the user picked,
            // whatever the data or type would resolve to.
            intent.setComponent(new ComponentName(entry.resolveInfo.activityInfo.packageName,
                    entry.resolveInfo.activityInfo.name));

            // The package lookup serves only the log line; any failure is ignored and the intent
            // is still returned.
            try {
                PackageInfo info = host.context.getPackageManager()
                        .getPackageInfo(entry.resolveInfo.activityInfo.packageName, 0);
                host.logger.info(this, "Create folder shortcut for handle in " + info.packageName + ", version = " +
                        info.versionName);
            } catch (Exception ignored) {

            }
            return intent;
        }
        return null;
    }

    /**
     * Meant for type 3 rows, whose className is a package name; isUnresolvedApp lets callers check
     * this first.
     */
    public void launchShortcut(Activity activity, int position) {
        ShortcutEntry entry = selection.getItem(position);
        host.utils.openUrl(activity, entry.className);
    }

    /**
     * Reruns every probe from scratch with a fresh loader, including the default selection of the
     * internal viewer.
     */
    public void loadEntries() {
        selection.refill(new AppLoader());
    }

    public boolean isUnresolvedApp(int position) {
        ShortcutEntry item = selection.getItem(position);
        return item.type == 3;
    }

    /**
     * Only resolved entries yield a bitmap; it relies on the icon loaded in prepare. The bitmap
     * takes the scaled drawable's intrinsic size.
     */
    public Bitmap getSelectedBitmap() {

        ShortcutEntry entry = selection.getSelected();
        if (entry != null && entry.type == 1) {
            Drawable drawable = drawableLoader.scale(entry.icon);
            return host.utils.drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return null;
    }

    /**
     * Which fields are set depends on type. Resolved entries get title, className and icon from
     * prepare, while the loader fills the title and className of the other rows directly.
     */
    public class ShortcutEntry implements AsyncDataList.KeyedItem {
        private String title;
        private String className;
        private String mimeType;
        private Drawable icon;
        private ResolveInfo resolveInfo;
        // 0 - internal viewer, 1 - resolved app, 2 - section header, 3 - known app that was not found
        private int type;

        /**
         * Only resolved entries load anything here. If the activity label is empty, the label of
         * the package's launcher activity is used, but only when exactly one such activity exists.
         * A class name that starts with the package name is shortened. For example, package
         * "com.example.fm" with activity "com.example.fm.Browser" becomes ".Browser".
         */
        @Override
        public void prepare() {
            if (type == 1) {
                title = resolveInfo.loadLabel(packageManager).toString();
                className = resolveInfo.activityInfo.name;
                if (title.length() == 0) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setPackage(resolveInfo.activityInfo.packageName);
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                    if (list.size() == 1) {
                        title = list.get(0).loadLabel(packageManager).toString();
                    }
                }
                if (className != null && className.startsWith(resolveInfo.activityInfo.packageName)) {
                    className = className.substring(resolveInfo.activityInfo.packageName.length());
                }
                icon = resolveInfo.loadIcon(packageManager);
            }
        }

        /**
         * Types 0 and 2 appear once per list, so the type number is their key. Resolved rows are
         * keyed by activity class name, so one activity matched by several probes gets the same
         * key each time. Unresolved rows are keyed by their label.
         */
        @Override
        public Object getKey() {
            switch (type) {
                case 0:
                case 2:
                    return type;
                case 1:
                    return resolveInfo.activityInfo.name;
                case 3:
                    return title;
            }
            return null;
        }
    }
}
