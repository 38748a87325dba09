/*
 * Builds a searchable list of installed apps and their exported activities, with each app row
 * followed by rows for its activities. The constructor's first fill task reads all installed apps
 * into pendingApps and scans the first batch. After that, doneCheck and continueScan keep starting
 * new ScanTask fills, each handled by scanBatch, until pendingApps is empty. addFilter swaps in a
 * new AppFilter and counts pending filter runs in pendingQueries, so scanning resumes only after
 * the last one has run. AppShortcutAdapter owns the list, draws its rows, launches an activity
 * through the try button and loads icons lazily for the scroll prefetcher.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;
import app.segment.ScrollPrefetcher;
import app.segment.SearchSegment;
import app.storage.StateButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AppShortcutList extends AsyncDataList<AppShortcutList.AppEntry> {

    /**
     * One row: either an app (parent is null) or one of its activities (parent is set). An app
     * gets its activities list only once an exported activity is found. key holds the package name
     * for apps and a flattened short component name for activities. sortKey orders the rows, and
     * matches carries the search result for an activity row.
     */
    public static class AppEntry implements KeyedItem {

        private ArrayList<AppEntry> activities;
        private AppEntry parent;

        private boolean matches;
        private int sortKey;

        private String label;
        private String subtitle;
        private Drawable icon;
        private String key;

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public void prepare() {
        }
    }

    private static abstract class ScanTask extends FillTask<AppEntry> {
        /**
         * Lets scanBatch, which runs in the outer list, pass each new entry to this task's update.
         */
        private void emit(AppEntry entry) {
            update(entry);
        }
    }

    /**
     * Pops up to 25 apps from the end of pendingApps and emits each app that has at least one
     * exported activity, followed by one child per exported activity. pendingApps is sorted by
     * label in descending order, so taking from the end handles apps alphabetically. Apps whose
     * package info cannot be found, or that export nothing, get no row.
     */
    private void scanBatch(ScanTask task) {

        final int batchLimit = 25;
        int processed = 0;
        while (pendingApps.size() > 0 && processed < batchLimit) {
            AppEntry appEntry = pendingApps.remove(pendingApps.size() - 1);
            processed++;

            try {
                PackageInfo info =
                        packageManager.getPackageInfo(appEntry.key, PackageManager.GET_ACTIVITIES);
                // Stays true until the first exported activity is seen. At that point the app row
                // is emitted once, with a fresh activities list, before its first child, so an app
                // with only non-exported activities never appears.
                boolean packageNotified = true;
                if (info.activities != null) {
                    for (ActivityInfo activity: info.activities) {

                        if (!activity.exported) {
                            continue;
                        }

                        if (packageNotified) {
                            packageNotified = false;
                            appEntry.activities = new ArrayList<>();
                            task.emit(appEntry);
                        }

                        AppEntry child = new AppEntry();
                        ComponentName component = new ComponentName(activity.packageName, activity.name);
                        child.key = component.flattenToShortString();
                        child.subtitle = AppActivityList.toShortName(activity);
                        child.parent = appEntry;
                        child.label = activity.loadLabel(packageManager).toString();
                        // One above the parent, so the list's sort puts the child right after its
                        // app and before the next app, whose key is two higher.
                        child.sortKey = appEntry.sortKey + 1;

                        appEntry.activities.add(child);
                        task.emit(child);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // it is a best attempt, we do not care about not possible statement
            }
        }
    }

    private ArrayList<AppEntry> pendingApps;
    private final PackageManager packageManager;
    /**
     * Resumes scanning only when no filter change is waiting. Otherwise the runnable queued by
     * addFilter resumes it, so the scan restarts once, not twice.
     */
    private final Runnable doneCheck = new Runnable() {
        @Override
        public void run() {
            if (pendingQueries.get() == 0) {
                continueScan();
            }
        }
    };

    public static class AppShortcutAdapter extends BaseAdapter
            implements StateListener, SearchSegment.QueryListener, StateButton.ClickAction,
                       ScrollPrefetcher.ItemSource<AppEntry> {

        private final AppShortcutList list;
        private final StateButton tryButton;
        private final Single single;
        private View emptyView;
        private int filterMode;

        public AppShortcutAdapter(Single single) {
            this.single = single;
            this.list = new AppShortcutList(single, this);
            this.tryButton = new StateButton(R.drawable.ic_statebutton_start,
                    R.string.ConfigIntent_TryShortcut, this);
            // The saved search mode (default 0) is read under a fixed preference key and applied
            // at once with no query, so only app rows show.
            this.filterMode = single.preferences.getInt("4b8b6c45-7185-4e1f-8419-dbe84e2a1851", 0);
            list.addFilter(this.filterMode, null);
        }

        private void updateEmptyState() {
            if (emptyView != null) {
                boolean isUnknown = list.isUnknown();
                // The empty view shows while nothing matches or while the list reports an unknown
                // state, and its text tells which of the two cases applies.
                emptyView.setVisibility(!list.isEmpty() && !isUnknown ? View.GONE : View.VISIBLE);

                TextView emptyText = emptyView.findViewById(R.id.text_empty);
                int resId = isUnknown ? R.string.AppShortcut_collectData : R.string.Global_nothingFound;
                emptyText.setText(resId);
            }

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                view = inflater.inflate(R.layout.cell_app_shortcut, viewGroup, false);
            }

            ImageView iconView = view.findViewById(R.id.icon_main);
            TextView nameView = view.findViewById(R.id.text_main);
            TextView packageView = view.findViewById(R.id.text_second);
            ImageView selectionView = view.findViewById(R.id.image_selection);

            AppEntry entry = list.getItem(i);
            iconView.setImageDrawable(entry.icon);
            nameView.setText(entry.label);
            View indication = view.findViewById(R.id.view_activityIndication);
            View buttonGroup = view.findViewById(R.id.group_state_button);

            // App rows show a plural count of their activities, with no indication and no try
            // button; the check mark shows only when the row is selected.
            if (entry.parent == null) {
                int variants = entry.activities.size();
                Context context = viewGroup.getContext();
                String subtitle = context.getResources()
                        .getQuantityString(R.plurals.AppsActivities, variants, variants);
                packageView.setText(subtitle);

                indication.setVisibility(View.GONE);
                buttonGroup.setVisibility(View.GONE);

                boolean isSelected = list.isSelectedAt(i);
                selectionView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            } else {
                packageView.setText(entry.subtitle);
                indication.setVisibility(View.VISIBLE);
                // On activity rows the try button and the check mark take turns; INVISIBLE keeps
                // the check mark's space so the text does not shift.
                boolean isSelected = list.isSelectedAt(i);
                if (isSelected) {
                    buttonGroup.setVisibility(View.GONE);
                    selectionView.setVisibility(View.VISIBLE);
                } else {
                    buttonGroup.setVisibility(View.VISIBLE);
                    selectionView.setVisibility(View.INVISIBLE);
                }
            }

            tryButton.bindView(view);
            // The row's key becomes the tag that perform receives on click.
            tryButton.setupTag(view, entry.key);
            return view;
        }

        @Override
        public void onSelectionChanged() {
            notifyDataSetChanged();
        }

        public void setItemSelected(int i, boolean on) {
            list.select(i, on);
        }

        @Override
        public void perform(Context context, Object tag) {
            // The tag is the key set in getView. It is parsed as a flattened component name and
            // wrapped in an ACTION_MAIN intent. That intent is passed as a URI string extra to an
            // activity started with the TRY_INTENT action.
            String packageName = (String) tag;
            Intent activityIntent = new Intent(Intent.ACTION_MAIN);
            activityIntent.setComponent(ComponentName.unflattenFromString(packageName));

            Intent intent = new Intent("shortcuthelper.intent.action.TRY_INTENT");
            intent.putExtra("extra_intent", activityIntent.toUri(0));
            context.startActivity(intent);
        }

        public void setEmptyView(View view) {
            emptyView = view;
            updateEmptyState();
        }

        public void configureSearch(Single single, SearchSegment segment) {

            segment.setQueryHint(single.getString(R.string.AppShortcut_SearchHint));
            segment.setQueryListener(this);
            segment.addMode(single.getString(R.string.AppShortcut_appActivitySearch));
            segment.addMode(single.getString(R.string.AppShortcut_appNameSearch));
            segment.setCurrentMode(filterMode);
        }

        @Override
        public void onQueryChanged(SearchSegment search, String query) {

            // A changed mode is stored under the same preference key the constructor reads, so the
            // next adapter starts with it.
            int mode = search.getCurrentMode();
            if (mode != filterMode) {
                filterMode = mode;
                single.preferences.putInt("4b8b6c45-7185-4e1f-8419-dbe84e2a1851", filterMode);
            }

            list.addFilter(filterMode, query);
        }

        @Override
        public void onEmptyChanged(boolean isEmpty) {
            updateEmptyState();
        }

        @Override
        public void consume(AppEntry item) {
            try {
                if (item.parent == null) {
                    item.icon =  list.packageManager.getApplicationIcon(item.key);
                } else {
                    ComponentName component = ComponentName.unflattenFromString(item.key);
                    item.icon = list.packageManager.getActivityIcon(component);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // in case of problem it is okay to  miss icon
            }
        }

        @Override
        public AppEntry get(int i) {
            // Returns the entry only while its icon is still missing, so the prefetcher skips rows
            // already loaded as well as positions past the end.
            if (i < list.size()) {
                AppEntry entry = list.getItem(i);
                return entry.icon == null ? entry : null;
            }

            return null;
        }

        /**
         * Returns ApplicationInfo for an app row or ActivityInfo for an activity row. It returns
         * null, and logs the exception, when the package can no longer be found.
         */
        public Parcelable getResolveInfo(int pos) {
            AppEntry entry = list.getItem(pos);
            Parcelable result = null;
            try {
                if (entry.parent == null) {
                    result = list.packageManager.getApplicationInfo(entry.key, 0);
                } else {
                    ComponentName component = ComponentName.unflattenFromString(entry.key);
                    result = list.packageManager.getActivityInfo(component, 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                single.logger.logException("Could not restore the info", e);
            }

            return result;
        }
    }

    /**
     * Number of addFilter calls whose queued runnable has not run yet; scanning continues only
     * when this is zero.
     */
    private final AtomicInteger pendingQueries = new AtomicInteger();

    /**
     * Starts one more batch while apps remain and queues doneCheck again, so batches chain until
     * pendingApps is empty.
     */
    private void continueScan() {
        if (pendingApps.size() > 0) {
            fill(new ScanTask() {
                @Override
                protected void load() {
                    scanBatch(this);
                }
            });

            executeOnVisible(doneCheck);
        }
    }

    /**
     * Decides which rows show. A missing query, or one shorter than 2 characters, shows only app
     * rows. In mode 0 an app shows if its label, or any of its activities' labels or subtitles,
     * contains the query, and each activity shows only if it matched. In any other mode, only apps
     * whose label contains the query show. addFilter lower-cases the query, so all checks compare
     * lower-case text.
     */
    private static class AppFilter implements Filter<AppEntry> {
        private String query;
        private int mode;

        @Override
        public boolean accepts(AppEntry info) {

            if (query == null || query.length() < 2) {
                return info.parent == null;
            } else if (mode == 0) {
                if (info.parent == null) {
                    boolean accept = info.label.toLowerCase().contains(query);
                    // Checking the parent sets matches on every child, and a child row then
                    // answers with the flag left by the latest parent check. activities is
                    // non-null here because app rows are emitted only after their list is created.
                    for (AppEntry ael : info.activities) {
                        if (ael.label.toLowerCase().contains(query)
                                || ael.subtitle.toLowerCase().contains(query))
                        {
                            ael.matches = true;
                            accept = true;
                        } else {
                            ael.matches = false;
                        }
                    }

                    return accept;
                } else {
                    return info.matches;
                }

            } else {
                if (info.parent == null) {
                    boolean accept = info.label.toLowerCase().contains(query);
                    return accept;
                } else {
                    return false;
                }
            }
        }
    }

    private void addFilter(int mode, String query) {
        AppFilter filter = new AppFilter();
        filter.query = query != null ? query.toLowerCase() : null;
        filter.mode = mode;

        // Counted before setFilter and released in the runnable, so doneCheck does not continue
        // the scan while this filter is still pending.
        pendingQueries.incrementAndGet();
        setFilter(filter);
        executeOnVisible(new Runnable() {
            @Override
            public void run() {
                if (pendingQueries.decrementAndGet() == 0) {
                    continueScan();
                }
            }
        });
    }

    private AppShortcutList(Single single, StateListener listener) {
        super(listener);

        this.packageManager = single.context.getPackageManager();
        Sorter sorter = sorter();
        // Orders rows by sortKey, then by label. With apps A, B and C, the sortKeys are A 2, B 4
        // and C 6, and their activities get 3, 5 and 7. Rows therefore read A, A's activities by
        // label, B, B's activities, C, C's activities. Keys stay between 2 and 2n+1 for n apps, so
        // the subtraction cannot overflow.
        sorter.add(new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry appEntry, AppEntry t1) {
                if (appEntry.sortKey != t1.sortKey) {
                    return appEntry.sortKey - t1.sortKey;
                } else {
                    return appEntry.label.compareTo(t1.label);
                }
            }
        });

        sorter.apply();

        pause();
        fill(new ScanTask() {

            @Override
            protected void load() {
                List<ApplicationInfo> collected = packageManager.getInstalledApplications(0);
                pendingApps = new ArrayList<>(collected.size());
                for(ApplicationInfo info: collected) {
                    AppEntry entry = new AppEntry();
                    entry.key = info.packageName;
                    entry.label = info.loadLabel(packageManager).toString();

                    pendingApps.add(entry);
                }

                collected.clear();

                // Sorted descending by label so that scanBatch, which removes from the end,
                // handles apps alphabetically without shifting the list.
                Collections.sort(pendingApps, new Comparator<AppEntry>() {
                    @Override
                    public int compare(AppEntry appEntry, AppEntry t1) {
                        return t1.label.compareTo(appEntry.label);
                    }
                });

                // With 3 apps sorted C, B, A, sortKey starts at 6, giving C 6, B 4 and A 2. Using
                // even values leaves the odd value above each app for its activities.
                int sortKey = pendingApps.size() << 1;
                for (int i = 0; i < pendingApps.size(); i++) {
                    AppEntry entry = pendingApps.get(i);
                    entry.sortKey = sortKey - (i << 1);
                }

                scanBatch(this);
                // Lets listeners recheck the empty state once the first batch has been emitted.
                notifyEmptyChanged();
            }
        });

        // Queued after the first fill so that scanning of the remaining apps starts through
        // doneCheck.
        executeOnVisible(doneCheck);
    }
}
