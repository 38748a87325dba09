/*
 * Holds the rows of an application or activity list and fills them through FillTask loaders passed
 * to fill. The loaders cover every installed application, the activities that resolve an intent,
 * or the exported activities of one package. Each ListEntry has a kind (activity or application
 * row, header, footer, section title); prepare loads its label, subtitle and icon through the
 * PackageManager, getKey identifies it for selection, and the sorter orders entries by priority,
 * then kind, then label. viewMode picks the row layout in obtainViewHolder and the matching
 * binding in bindViewHolder, so both must see the same mode. Loaders and prepare read viewMode,
 * packageName, the header, footer and icon settings when they run, so those setters belong before
 * the load call.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import app.storage.DrawableScaler;
import app.storage.StateButton;
import app.storage.ThemeAttrCache;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements StateButton.ClickAction so the shared try button reports each click to perform, along
 * with the row's tag.
 */
public class AppActivityList extends AsyncDataList<AppActivityList.ListEntry> implements StateButton.ClickAction {
    
    /**
     * Lets the caller bind its own footer view; it receives the footer row's root view.
     */
    public interface ViewCallback {
        public void onBind(final View view);
    }
    
    /**
     * An inner class rather than a static one, because prepare uses the enclosing list's
     * packageManager, environment and icon settings.
     */
    public class ListEntry implements KeyedItem {
        // 0: activity or application, 1: header item, 2: footer, 3: section title
        public int kind = 0;
        /**
         * Each info constructor sets exactly one of these three fields, and prepare and getKey
         * test them in the order resolveInfo, activityInfo, applicationInfo.
         */
        private ActivityInfo activityInfo;
        private ResolveInfo resolveInfo;
        private ApplicationInfo applicationInfo;
        
        private String label, subtitle;
        /**
         * Stays 0 except for rows and dividers made by PackageActivitiesLoader in view mode 1; the
         * sorter puts higher values first.
         */
        private int priority;
        /**
         * Set by prepare for kind 0 and by addHeaderItem for the header; footers and section
         * titles get no icon.
         */
        private Drawable icon;
        
        /**
         * Used for header, footer and section rows. The creator sets any label directly, because
         * prepare skips these kinds.
         */
        public ListEntry(int kind) {
            this.kind = kind;
        }
        
        public ListEntry(ActivityInfo _activityInfo) {
            this.activityInfo = _activityInfo;
        }
        
        public ListEntry(ApplicationInfo _applicationInfo) {
            this.applicationInfo = _applicationInfo;
        }
        
        public ListEntry(ResolveInfo _resolveInfo) {
            this.resolveInfo = _resolveInfo;
        }
        
        /**
         * Fills display fields only for kind 0; header, footer and section entries keep whatever
         * their creator set.
         */
        @Override
        public void prepare() {
            if (kind == 0) {
                if (resolveInfo != null) {
                    // ResolveInfo rows use the resolved label and icon as they are, with no
                    // default icon and no tint.
                    label = resolveInfo.loadLabel(packageManager).toString();
                    subtitle = AppActivityList.toShortName(resolveInfo.activityInfo);
                    icon = resolveInfo.loadIcon(packageManager);
                } else if (activityInfo != null) {
                    label = activityInfo.loadLabel(packageManager).toString();
                    icon = activityInfo.loadIcon(packageManager);
                    subtitle = AppActivityList.toShortName(activityInfo);
                    // An activity without its own icon falls back to the configured default
                    // resource; otherwise it is tinted with iconTint (a colour).
                    if (icon == null) {
                        icon = environment.utils.getDrawable(defaultIconRes);
                    } else {
                        icon = environment.utils.tintDrawable(icon, iconTint);
                    }                    
                } else if (applicationInfo != null) {
                    // Application entries get no subtitle.
                    label = packageManager.getApplicationLabel(applicationInfo).toString();
                    icon = packageManager.getApplicationIcon(applicationInfo);
                }
                
                // All activity icons then pass through the shared scaler, whichever branch loaded
                // them.
                if (icon != null) {
                    icon = iconProcessor.scale(icon);
                }
            }
        }
        
        @Override
        public Object getKey() {
            // Section titles are keyed by their text, so two titles with the same label share one
            // key.
            if (kind == 3) {
                return label;
            } else if (kind == 0) {
                // Activities built from ActivityInfo are keyed by class name; two entries with the
                // same class name share one key.
                if (resolveInfo != null) {
                    return resolveInfo;
                } else if (activityInfo != null) {
                    return activityInfo.name;
                } else if (applicationInfo != null) {
                    return applicationInfo;
                } else {
                    // An activity-kind entry with no info object has no key.
                    return null;                
                }
            } else {
                // Header and footer are keyed by their kind as a boxed Integer, e.g. 1 for the
                // header; IntentResolveLoader selects the header through this key.
                return kind;
            }
        }
        
        @Override
        public String toString() {
            if (activityInfo != null ) {
                // Adds the ActivityInfo's own string form to the label so entries that share a
                // label stay distinguishable.
                return label + activityInfo;
            }
            return label;
        }
    }
    
    private Single environment;
    private DrawableScaler iconProcessor;
    private ThemeAttrCache themeHelper;
    /**
     * Fetched once from the environment's context and shared by prepare and all the loaders.
     */
    private PackageManager packageManager;
    
    /**
     * Ranges from 0 to 3 and chooses the activity row layout: 0 a checked two-line text, 1 a row
     * with the try button, 2 a title with a selection mark, 3 two lines with a selection mark.
     */
    private int viewMode = 0;
    
    private StateButton tryShortcutButton;
    
    /**
     * selectionIcon is resolved through themeHelper at bind time, so callers pass a theme
     * attribute id.
     */
    private int defaultIconRes, selectionIcon = android.R.drawable.star_on;
    /**
     * iconTint is a colour applied to ActivityInfo icons; a footerLayoutRes of 0 means no footer
     * row.
     */
    private int iconTint, footerLayoutRes = 0;
    private ViewCallback footerListener;
    
    /**
     * The header entry built by addHeaderItem, or null; only IntentResolveLoader inserts it into
     * the list.
     */
    private ListEntry extraItem;
    /**
     * The package whose activities PackageActivitiesLoader lists; perform also builds its
     * component from it.
     */
    private String packageName;
    
    public AppActivityList(Single _environment, StateListener _stateListener) {
        super(_stateListener);
        this.environment = _environment;
        this.packageManager = environment.context.getPackageManager();
        iconProcessor = new DrawableScaler(environment);
        themeHelper = new ThemeAttrCache();

        // The sorter is configured once here, and every list this object loads is ordered by it.
        Sorter mainSorter = sorter();
        mainSorter.add(new Comparator<ListEntry>() {
            @Override
            public int compare(ListEntry lhs, ListEntry rhs) {
                // Higher priority sorts first; launcher activities and their divider (priority 1)
                // come before all priority-0 rows.
                if (lhs.priority != rhs.priority) {
                    // Priorities are only 0 or 1, so the subtraction cannot overflow; e.g. lhs 1
                    // and rhs 0 gives -1, which puts lhs first.
                    return rhs.priority - lhs.priority;
                }
                // At equal priority the larger kind comes first, so a section title (3) leads its
                // own rows (0), and a header (1) also precedes the activities.
                if (lhs.kind != rhs.kind) {
                    return rhs.kind - lhs.kind;
                }
                // Labels are compared only when priority and kind are equal, so every such pair
                // needs a non-null label by the time the sort runs.
                return lhs.label.compareTo(rhs.label);
            }
        });
        
        // Applies the comparator so entries added later are kept in this order.
        mainSorter.apply();
        // One button instance serves every try row, and each row is told apart by the entry that
        // bindViewHolder sets as its tag.
        tryShortcutButton = new StateButton(R.drawable.ic_statebutton_start, R.string.ConfigIntent_TryShortcut, this);
    }
    
    // Strips the package prefix from the activity class name
    public static String toShortName(ActivityInfo _info) {
        String result = _info.name;
        // The prefix is cut by plain string match and the leading dot stays, e.g. "com.a.b.Main"
        // in package "com.a.b" becomes ".Main".
        if (result.startsWith(_info.packageName)) {
            // If the class name does not start with the package name, e.g. an activity declared
            // under another package, the full name is returned unchanged.
            result = result.substring(_info.packageName.length());
        }
        return result;
    }
    
    public Bitmap getSelectedBitmap() {
        // Returns null when nothing is selected; otherwise it draws the selected entry's icon into
        // a new bitmap.
        ListEntry entry = getSelected();
        if (entry != null) {
            Drawable icon = entry.icon;
            // The bitmap keeps the icon's intrinsic size rather than the list's icon size.
            return environment.utils.drawableToBitmap(icon, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        return null;
    }
    
    public void setSelectionIcon(int _rid) {
        selectionIcon = _rid;
    }

    public class ViewHolder {
        public TextView titleView, secondaryText;
        public ImageView iconView, selectionView;
        public CheckedTextView checkedView;
        public View rootView; 
        public ViewHolder(final View _rootView) {
            this.rootView = _rootView;
        }
    }
    
    public int getItemTypeAt(int _position) {
        // The codes are those of ListEntry.kind, and getItem must return an entry for the
        // position.
        return getItem(_position).kind;
    }
    
    public ActivityInfo getActivityInfoAt(int _position) {
        // Only entries built from ActivityInfo return non-null; ResolveInfo rows keep their
        // ActivityInfo inside resolveInfo instead.
        ListEntry entry = getItem(_position);
        return (entry != null) ? entry.activityInfo : null;
    }
    
    public boolean isLaunchableAt(int _position) {
        // This can be true only after PackageActivitiesLoader has run in view mode 1; after every
        // other load all priorities are 0 and it returns false.
        ListEntry entry = getItem(_position);
        // In view mode 1 launcher activities get priority 1.
        return entry.kind == 0 && entry.priority == 1;
    }

    public boolean isFooterAbsent() {
        // A layout resource of 0 means no footer is shown.
        return footerLayoutRes == 0;
    }
    
    public boolean isSelectedAppEntry() {
        ListEntry entry = getSelected();
        // Kind 1 is the header item added by addHeaderItem.
        return (entry != null && entry.kind == 1);
    }
    
    /**
     * Adds one entry per installed application. None of them gets a priority, so the sorter orders
     * them all by label.
     */
    private class InstalledAppsLoader extends FillTask<ListEntry> {
        @Override
        protected void load() {
            List<ApplicationInfo> applications = null;
            // A flags value of 0 asks for no extra metadata, only the basic ApplicationInfo
            // fields.
            applications = packageManager.getInstalledApplications(0);
            
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            
            ListEntry entry;
            for (ApplicationInfo p : applications) {
                entry = new ListEntry(p);
                update(entry);
            }
        }
    }
    
    public void loadInstalledApps() {
        // Unlike loadFromIntent, this does not call clear before the fill.
        this.fill(new InstalledAppsLoader());
    }
    
    public ApplicationInfo getApplicationInfoAt(int position) {
        ListEntry entry = getItem(position);
        return (entry != null) ? entry.applicationInfo : null;
    }

    /**
     * Any field that the chosen layout lacks stays null, so bindViewHolder must see the same kind
     * and viewMode for this position.
     */
    public ViewHolder obtainViewHolder(int position, View view, ViewGroup parent) {
        // A view is reused only if its tag already holds a ViewHolder; this method never sets the
        // tag, so the caller has to.
        ViewHolder holder = (view == null) ? null : (ViewHolder) view.getTag();
        if (holder != null) {
            return holder;
        }

        View root;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        
        int kind = getItem(position).kind;
        if (kind == 0) {
            // A view mode outside 0 to 3 leaves holder null for activity rows.
            switch (viewMode)               {
                case 0: {
                    root = inflater.inflate(R.layout.util_apps_adapter_cell, parent, false);
                    holder = new ViewHolder(root);
                    holder.iconView = (ImageView) root.findViewById(R.id.icon_main);
                    holder.checkedView = (CheckedTextView) root.findViewById(android.R.id.text1);
                    break;
                }
                case 1: {
                    root = inflater.inflate(R.layout.cell_try_activities, parent, false);
                    holder = new ViewHolder(root);
                    holder.iconView = (ImageView) root.findViewById(R.id.icon_main);
                    holder.titleView = (TextView) root.findViewById(R.id.text_main);
                    holder.secondaryText = (TextView) root.findViewById(R.id.text_second);
                    // The shared try button is wired into this row once, at inflation; the entry
                    // it acts on is set on each bind.
                    tryShortcutButton.bindView(root);
                    break;
                }
                case 2: {
                    root = inflater.inflate(R.layout.util_files_adapter_cell, parent, false);
                    holder = new ViewHolder(root);
                    holder.iconView = (ImageView) root.findViewById(R.id.icon_main);
                    holder.titleView = (TextView) root.findViewById(R.id.text_title);
                    holder.selectionView = (ImageView) root.findViewById(R.id.icon_mark);
                    break;
                }
                case 3: {
                    root = inflater.inflate(R.layout.util_cell_two_lines, parent, false);
                    holder = new ViewHolder(root);
                    holder.iconView = (ImageView) root.findViewById(R.id.icon_main);
                    holder.titleView = (TextView) root.findViewById(R.id.text_main);
                    holder.secondaryText = (TextView) root.findViewById(R.id.text_second);
                    holder.selectionView = (ImageView) root.findViewById(R.id.image_selection);
                    break;
                }
            }
        } else if (kind == 1) {
            // The header reuses the mode 0 cell, so it looks like a checked row in every view
            // mode.
            root = inflater.inflate(R.layout.util_apps_adapter_cell, parent, false);
            holder = new ViewHolder(root);
            holder.iconView = (ImageView) root.findViewById(R.id.icon_main);
            holder.checkedView = (CheckedTextView) root.findViewById(android.R.id.text1);
        } else if (kind == 2) {
            // Kind 2 inflates whatever setFooter supplied; it is only created when footerLayoutRes
            // is nonzero.
            root = inflater.inflate(footerLayoutRes, parent, false);
            holder = new ViewHolder(root);
        } else if (kind == 3) {
            root = inflater.inflate(R.layout.util_sections_adapter_section_cell, parent, false);
            holder = new ViewHolder(root);
            holder.titleView = (TextView) root.findViewById(R.id.text_title);
        }
        return holder;
    }

    
    /**
     * The default icon and icon size apply only to entries built from ActivityInfo.
     */
    public void setIconConfig(int _defaultIconResource, int _iconTint) {
        // Both values are read when prepare runs, so they must be set before the load whose
        // ActivityInfo entries they should affect.
        defaultIconRes = _defaultIconResource;
        iconTint = _iconTint;
    }
    
    /**
     * The callback runs on every footer bind, not once per inflate.
     */
    public void setFooter(int _layoutRes, ViewCallback _callback) {
        // This layout is inflated only if IntentResolveLoader adds a footer entry.
        footerLayoutRes = _layoutRes;
        footerListener = _callback;
    }
    
    /**
     * The header is stored but only added to the list by the intent loader, and only when it finds
     * several activities.
     */
    public void addHeaderItem(int _iconRes, final String _label) {
        // Label and icon are set here because prepare leaves kind 1 entries untouched.
        extraItem = new ListEntry(1);
        extraItem.icon = environment.utils.getDrawable(_iconRes);
        extraItem.label = _label;
    }

    @Override
    public void perform(Context _context, Object tag) {
        // The tag is the ListEntry that bindViewHolder attached through setupTag in view mode 1.
        ListEntry targetItem = (ListEntry)tag;

        Intent selectedActivityIntent = new Intent(Intent.ACTION_MAIN);
        // The component uses the package last passed to setPackageName, not the activity's own
        // package; the tag must be a ListEntry that has an ActivityInfo.
        ComponentName component = new ComponentName(packageName, targetItem.activityInfo.name);
        selectedActivityIntent.setComponent(component);
        
        Intent tryShortcut = new Intent("shortcuthelper.intent.action.TRY_INTENT");
        // The target intent travels as a URI string, not as a Parcelable.
        tryShortcut.putExtra("extra_intent", selectedActivityIntent.toUri(0));
        // The activity is started from the context passed in, not from the environment's context.
        _context.startActivity(tryShortcut);
    }
    
    private class IntentResolveLoader extends FillTask<ListEntry> {
        /**
         * loadIntentWithMode sets this after construction and before fill; a null value keeps
         * every package.
         */
        public String excludedPackage;
        private Intent intent;
        
        public IntentResolveLoader(Intent _intent) {
            this.intent = _intent;
        }
        
        @Override
        protected void load() {
            // The flags come from MultiTypeAdapter.getDefaultFlags, so this query and the one in
            // ExcludingIntentLoader match activities the same way.
            List<ResolveInfo> results = packageManager.queryIntentActivities(intent, MultiTypeAdapter.getDefaultFlags());
            
            boolean insertedExtra = false;
            for (ResolveInfo resolveInfo : results) {
                // The header goes in once, ahead of the first result, and only when the query
                // found more than one activity. The count includes activities from the excluded
                // package.
                if (!insertedExtra && results.size() > 1) {
                    if (extraItem != null) {
                        update(extraItem);
                        // The header starts out selected, so it is the default choice when there
                        // are several options.
                        select(extraItem.getKey());
                    }
                    insertedExtra = true;
                }
                if (excludedPackage != null && excludedPackage.equals(resolveInfo.activityInfo.packageName)) {
                    continue;
                }
                // Each kept result becomes a priority-0 activity row, sorted by label after the
                // header.
                update(new ListEntry(resolveInfo));
            }

            // The footer shows only when the query matched nothing at all and a footer layout was
            // set.
            if (results.size() == 0 && footerLayoutRes != 0) {
                update(new ListEntry(2));
            }            
        }
    }
    
    /**
     * Runs the same query as IntentResolveLoader, but adds no header, selects nothing and adds no
     * footer.
     */
    private class ExcludingIntentLoader extends FillTask<ListEntry> {
        public String excludedPackage = null;
        private Intent intent;
        
        public ExcludingIntentLoader(Intent _intent) {
            this.intent = _intent;
        }
        
        @Override
        protected void load() {
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, MultiTypeAdapter.getDefaultFlags());
            for (ResolveInfo activityInfo : activities) {
                if (excludedPackage == null || !excludedPackage.equals(activityInfo.activityInfo.packageName)) {
                    update(new ListEntry(activityInfo));
                }
            }
        }
    }
    
    private class PackageActivitiesLoader extends FillTask<ListEntry> {
        @Override
        protected void load() {
            try {
                // GET_ACTIVITIES is needed for packMain.activities to be filled; an unknown
                // packageName jumps to the catch below.
                PackageInfo packMain = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                Set<String> mainActivities = null;
                
                // Launcher activities are looked up only in view mode 1, which is the only mode
                // that gets priorities and dividers; other modes list all exported activities at
                // priority 0.
                if (viewMode == 1) {
                    mainActivities = new HashSet<String>();
                    Intent intentActivities = new Intent(Intent.ACTION_MAIN);
                    intentActivities.addCategory(Intent.CATEGORY_LAUNCHER);
                    intentActivities.setPackage(packageName);
                    List<ResolveInfo> activitiesList = packageManager.queryIntentActivities(intentActivities, 0);
                    for (ResolveInfo info : activitiesList) {
                        // Launcher membership is stored by class name and matched below against
                        // each ActivityInfo.name.
                        mainActivities.add(info.activityInfo.name);
                    }
                }
                
                if (packMain.activities == null) {
                    // A package with no activities adds nothing, not even dividers.
                    return;
                }
                
                // Launcher activities get a higher priority and their own section
                boolean dividerAdded = false, privateDividerAdded = false;
                ListEntry toAdd;
                for (ActivityInfo activity : packMain.activities) {
                    // Non-exported activities are skipped.
                    if (activity.exported) {
                        toAdd = new ListEntry(activity);
                        if (mainActivities != null) {
                            toAdd.priority = mainActivities.contains(activity.name) ? 1 : 0;
                            if (toAdd.priority == 1 && !dividerAdded) {
                                ListEntry divider = new ListEntry(3);
                                divider.label = environment.getString(R.string.AppShortcut_mainActivities);
                                // The main divider takes priority 1 so it sorts with the launcher
                                // activities instead of the public ones.
                                divider.priority = 1;
                                update(divider);
                                dividerAdded = true;
                            }
                            if (toAdd.priority == 0 && !privateDividerAdded) {
                                ListEntry divider = new ListEntry(3);
                                divider.label = environment.getString(R.string.AppShortcut_publicActivities);
                                update(divider);
                                privateDividerAdded = true;
                            }
                        }
                        update(toAdd);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged, and nothing is added to the list.
                environment.logger.logException("Fail to obtain activities in package:" + packageName, e);
            }
        }
    }

    /**
     * Fills a holder made by obtainViewHolder for the same position; the viewMode switch here must
     * match the one used at inflation.
     */
    public void bindViewHolder(AppActivityList.ViewHolder holder, int _position) {
        ListEntry item = getItem(_position);
        if (item.kind == 0) {
            switch (viewMode) {
                case 0: {
                    holder.iconView.setImageDrawable(item.icon);
                    // The mask drops the alpha byte so %06X always yields six digits, e.g.
                    // 0xFF808080 becomes "808080".
                    int secondaryColor = themeHelper.getColor(holder.rootView.getContext(), R.attr.secondaryThemeColor) & 0xFFFFFF;
                    // Title on the first line, subtitle below it in small text in the secondary
                    // theme color.
                    String line = String.format("%s <br><font color=\"#%06X\"><small>%s</small></font>", 
                        item.label, secondaryColor, item.subtitle);
                    holder.checkedView.setText(Html.fromHtml(line));
                    // The check mark reflects the list's selection at the moment of binding.
                    holder.checkedView.setChecked(isSelectedAt(_position));
                    break;
                }
                case 1: {
                    holder.iconView.setImageDrawable(item.icon);
                    holder.titleView.setText(item.label);
                    holder.secondaryText.setText(item.subtitle);
                    // Tagging the root with the entry is how performAction receives the ListEntry
                    // for the clicked row.
                    tryShortcutButton.setupTag(holder.rootView, item);
                    break;
                }
                case 2: {
                    holder.iconView.setImageDrawable(item.icon);
                    holder.titleView.setText(item.label);
                    if (isSelectedAt(_position)) {
                        holder.selectionView.setVisibility(View.VISIBLE);
                        // Unselected rows hide the mark, so a reused view does not keep a stale
                        // one.
                        holder.selectionView.setImageResource(themeHelper.getResourceId(holder.rootView.getContext(), selectionIcon));
                    } else {
                        holder.selectionView.setVisibility(View.GONE);
                    }
                    break;
                }
                case 3: {
                    holder.iconView.setImageDrawable(item.icon);
                    holder.titleView.setText(item.label);
                    holder.secondaryText.setText(item.subtitle);
                    if (isSelectedAt(_position)) {
                        holder.selectionView.setVisibility(View.VISIBLE);
                        holder.selectionView.setImageResource(themeHelper.getResourceId(holder.rootView.getContext(), selectionIcon));
                    } else {
                        holder.selectionView.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        } else if (item.kind == 1) {
            holder.iconView.setImageDrawable(item.icon);
            holder.checkedView.setText(item.label);
            // The header shows as checked while it is the selection, as it is right after
            // IntentResolveLoader selects it.
            holder.checkedView.setChecked(isSelectedAt(_position));
        } else if (item.kind == 2) {
            if (footerListener != null) {
                // With no callback, the footer shows its inflated layout unchanged.
                footerListener.onBind(holder.rootView);
            }
        } else if (item.kind == 3) {
            // The section layout must contain top_margin, or findViewById returns null here.
            final View topDivider = holder.rootView.findViewById(R.id.top_margin);
            // The first row gets no top margin; every later section title is separated from the
            // rows above it.
            topDivider.setVisibility((_position != 0) ? View.VISIBLE : View.GONE);
            holder.titleView.setText(item.label);
        }
    }
    
    public void loadFromIntent(Intent _intent) {
        // Clearing first keeps results from an earlier intent out of the new list.
        this.clear();
        fill(new IntentResolveLoader(_intent));
    }
    
    /**
     * The loader reads viewMode and packageName when it runs, so set the view mode before calling
     * this.
     */
    public void setPackageName(final String _packageName) {
        // No clear is called before this fill.
        this.packageName = _packageName;
        fill(new PackageActivitiesLoader());
    }
    
    public ResolveInfo getSelectedResolveInfo() {
        ListEntry entry = getSelected();
        // Only entries built from ResolveInfo return non-null here.
        return (entry != null) ? entry.resolveInfo : null;
    }
    
    public ResolveInfo getResolveInfoAt(int _position) {
        ListEntry entry = getItem(_position);
        return (entry != null) ? entry.resolveInfo : null;
    }

    public void setViewMode(int _viewMode) {
        // Only stores the mode; nothing is reloaded or rebound.
        this.viewMode = _viewMode;
    }

    public void loadIntentWithMode(Intent _intent, String _excludedPackage, int _viewMode) {
        this.viewMode = _viewMode;
        // Mode 2 adds to the current list without clearing it; mode 0 clears first; any other mode
        // only changes viewMode and loads nothing.
        if (viewMode == 2) {
            // Mode 2 appends the matching activities outside the excluded package, with no header
            // or footer.
            ExcludingIntentLoader loader = new ExcludingIntentLoader(_intent);
            loader.excludedPackage = _excludedPackage;
            fill(loader);
        } else if (viewMode == 0) {
            this.clear();
            IntentResolveLoader loader = new IntentResolveLoader(_intent);
            loader.excludedPackage = _excludedPackage;
            fill(loader);
        }
    }
}
