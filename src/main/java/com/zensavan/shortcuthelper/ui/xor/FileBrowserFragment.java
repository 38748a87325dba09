/*
 * Shows a list of recent folders and composite shortcuts and, when one is opened, swaps the
 * RecyclerView to a FileListAdapter that browses inside it. The section adapter and the browsing
 * adapter are alternatives: searchAdapter being non-null means browsing, and that check decides
 * how clicks, back presses, the options menu and setRootView behave. Clicks come back through the
 * FileListAdapter.Listener methods and are passed to FileBrowserListener with an integer scheme
 * code (0 to 5) plus a path, URI string or id. onAttached must run before the loaders and
 * setRootView because it creates the section adapter, and onPause undoes the tracker attachment
 * made in loadRecents.
 */
package com.zensavan.shortcuthelper.ui.xor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.FileListAdapter;
import com.zensavan.shortcuthelper.ui.FileSectionAdapter;
import com.zensavan.shortcuthelper.engine.ShortcutEngine;
import com.zensavan.shortcuthelper.view.FileSettingsPopup;
import com.zensavan.utilities.single.StringCallback;

import java.io.File;
import java.util.ArrayList;

import app.sectionlist.BaseSectionAdapter;
import app.sectionlist.SectionList;
import app.segment.SearchSegment;
import app.segment.Segment;

public class FileBrowserFragment extends Segment implements FileListAdapter.Listener {


    /**
     * Listener interface for handling item related events
     */
    public interface FileBrowserListener {
        /**
         * Notifies about position change while browsing through files
         * @param absolutePath current path or null when browsing ends
         */
        void onPathChanged(String absolutePath);

        /**
         * Notifies about an item was selected
         * @param scheme kind of the selected item
         * @param path path, uri or custom id of the selected item
         * @param position item position in a list
         */
        void onFileSelected(int scheme, String path, int position);
    }


    /**
     * Section list of recents and composites, created in onAttached.
     */
    private FileSectionAdapter adapter;
    /**
     * Null while the section list is shown; set while browsing files.
     */
    private FileListAdapter searchAdapter;
    /**
     * Child segment supplying the search menu; its query listener is rewired to each new browsing
     * adapter.
     */
    private SearchSegment searchProxy;
    private FileSettingsPopup fileSettingsPopup;

    private FileBrowserListener listener;
    private boolean showFiles;

    /**
     * Applied as the filter of every browsing adapter created by setupSearch.
     */
    private String initialPath;
    /**
     * Id of a composite shortcut to expand on the next refreshComposite; cleared once matched.
     */
    private String pendingPath;

    /**
     * Section handles, NO_POSITION until first created; each is passed back into setSection and
     * replaced by its result.
     */
    private int recentId;
    private int compositeId;

    private View searchView;
    /**
     * Last mode reported by onModeChanged, kept so setSearchView can apply it to a view set later.
     */
    private boolean visible;
    /**
     * When set, the chosen entry is kept expanded or selected after a click.
     */
    private boolean selectionMode;

    public FileBrowserFragment(FileBrowserListener listener) {
        this.listener = listener;
    }

    private void startSearch(String term) {
        setupSearch();
        searchAdapter.setStartPathText(term);
    }

    private Drawable getDivider() {
        return host.utils.getDrawable(MainPrefsFragment.isDarkTheme(rootView.getContext()) ? R.drawable.util_divider_list_black : R.drawable.util_divider_list_white);
    }

    private void setupSearch() {
        // Collapses any expanded section entry before the list is replaced.
        adapter.setExpandedPosition(RecyclerView.NO_POSITION);
        // A new adapter is built for each browse; the old one is released in onBackPressed or
        // onPause.
        searchAdapter = new FileListAdapter(host, manager.resources);
        searchAdapter.setOptions(fileSettingsPopup);
        searchAdapter.enableActivation();

        searchAdapter.setExtendedListener(this);
        searchAdapter.setFilter(initialPath);

        searchAdapter.setTheme(MainPrefsFragment.isDarkTheme(rootView.getContext()) ? Color.BLACK : Color.WHITE);

        searchProxy.setQueryListener(searchAdapter.getSelection());

        // Without a view yet, setRootView attaches searchAdapter once the view exists.
        if (rootView != null) {
            ((RecyclerView) rootView).setAdapter(searchAdapter);
        }
        // Rebuilds the menu so the search and settings items appear only while browsing.
        refreshOptionsMenu();
    }

    private void startSearchWith(ShortcutEngine.Item shortcut) {
        setupSearch();
        searchAdapter.startFrom(shortcut);
    }

    public void enableSelection() {
        selectionMode = true;
    }

    public void setInitialPath(String path) {
        initialPath = path;
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        adapter = new FileSectionAdapter(host, manager.resources);
        adapter.setClickListener(this);

        // Reset on each attach so recents and composites get new sections.
        recentId = RecyclerView.NO_POSITION;
        compositeId = RecyclerView.NO_POSITION;
        fileSettingsPopup = new FileSettingsPopup(host, "SegmentFileExplorer", 0);
        searchProxy = new SearchSegment();
        searchProxy.setQueryHint(getString(R.string.CollectionShortcut_searchHint));
        // Added as a child so its search menu and collapse state follow this segment.
        addChildSegment(searchProxy, "FileExplorerSearchProxy", 0);
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);

        // The root layout must be a RecyclerView; any other view fails with a ClassCastException.
        RecyclerView recycler = (RecyclerView) view;
        recycler.setLayoutManager(new LinearLayoutManager((view.getContext())));

        recycler.addItemDecoration(new BaseSectionAdapter.DividerDecoration(getDivider(), 1, 5));

        // A view recreated during browsing returns to the browsing list rather than the sections.
        if(searchAdapter != null) {
            searchAdapter.setTheme(MainPrefsFragment.isDarkTheme(rootView.getContext()) ? Color.BLACK : Color.WHITE);
            recycler.setAdapter(searchAdapter);
        } else {
            recycler.setAdapter(adapter);
        }
    }

    public void setBackground(int color) {
        // Does nothing before onAttached creates the adapter.
        if (adapter != null) {
            adapter.loadExpandIcon(host.utils.pickColor(color, Color.LTGRAY, Color.GRAY));
        }
    }

    public int getItemPosition() {
        return adapter.buildSections(showFiles);
    }

    /**
     * Rebuilds recents and then composites with their add entry.
     */
    @StringCallback("5f4a6711-2754-4526-8e03-26b18c186fe6")
    public void onRefresh(Object tag) {
        loadRecents();
        refreshComposite(true);
    }

    public void loadRecents() {
        ShortcutEngine engine = new ShortcutEngine(host);

        ArrayList<String> recents = engine.getRecentFolders();

        // The recent-folders section is created only when there is at least one folder.
        if (recents.size() > 0) {
            recentId = adapter.getSections().setSection(recentId, getString(R.string.ALUtilities_FileBrowserFragment_Section_RecentFolders));

            for (String path : recents) {
                File file = new File(path);

                SectionList.Entry entry = adapter.getSections().addEntry(recentId);
                entry.setSubtitle(file.getName());
                entry.setIconRes(R.attr.ic_folder_recent);
                // The full path is the tag: onSelected reports it with scheme 2 and onRangeChanged
                // opens it for browsing.
                entry.setTag(path);
                entry.setChecked(showFiles);
            }
        }

        // Attached even when the list is empty; onPause detaches.
        host.tracker.attach(this);
    }

    public boolean isSearching() {
        return searchAdapter != null;
    }

    public void setShowFiles(boolean showFiles) {
        this.showFiles = showFiles;
    }

    public SectionList.Entry createCustomItem(int position, String tag) {
        SectionList.Entry entry = adapter.getSections().addEntry(position);
        // Prefixed so clicks are reported with scheme 4 and the prefix removed, e.g. tag "x" is
        // stored as "custom:x" and reported as "x".
        entry.setTag(TAG_CUSTOM + tag);
        return entry;
    }

    private final static String TAG_CUSTOM = "custom:";

    public void refreshItem(int position) {
        if(selectionMode) {
            // Expansion marks the chosen entry only in selection mode.
            adapter.setExpandedPosition(position);
        }
    }

    public void refreshComposite(boolean needHeader) {
        ShortcutEngine engine = new ShortcutEngine(host);
        ArrayList<ShortcutEngine.Item> items = engine.getItems();

        // With no header wanted and no items, nothing changes and notifyDataSetChanged is not called.
        if(needHeader || items.size() > 0) {

            compositeId = adapter.getSections().setSection(compositeId, getString(R.string.FileShortcut_compositeHeader));

            if(needHeader) {
                SectionList.Entry entry = adapter.getSections().addEntry(compositeId);
                entry.setSubtitle(getString(R.string.FileShortcut_compositeAdd));
                entry.setIconRes(R.attr.ic_composite_add);
                // onRangeChanged keeps this entry expanded in selection mode.
                entry.setTag(TAG_CUSTOM + "add_composite");
            }

            Bitmap image;

            int needExpand = RecyclerView.NO_POSITION;

            for(int i = 0; i < items.size(); i++) {
                ShortcutEngine.Item item = items.get(i);

                SectionList.Entry entry = adapter.getSections().addEntry(compositeId);
                entry.setSubtitle(item.name);
                entry.setTag(item);
                entry.setChecked(showFiles);
                image = item.icon;
                if (image != null) {
                    entry.setImage(image);
                } else {
                    // Shortcuts without their own bitmap fall back to the composite folder icon.
                    entry.setIconRes(R.attr.ic_folder_composite);
                }

                if(item.id.equals(pendingPath)) {
                    // Offset by the add entry when present: with needHeader true and the match at
                    // item 1, the entry sits at 2.
                    needExpand = i + (needHeader ? 1 : 0);
                    // Consumed on the first match so a later refresh does not expand it again.
                    pendingPath = null;
                }
            }

            if(selectionMode && needExpand != RecyclerView.NO_POSITION) {
                adapter.moveSection(compositeId, needExpand);
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemToggled(int position) {
    }

    @Override
    public void onChanged() {
        // Reports the browsing path, or null while the section list is shown.
        listener.onPathChanged(searchAdapter == null ? null : searchAdapter.getCurrentPath());
    }

    public void setPendingPath(String path) {
        // Ignored while browsing, since only the section list can expand a composite.
        if (searchAdapter == null) pendingPath = path;
    }

    @Override
    public void onModeChanged(boolean listModeVisible) {
        visible = listModeVisible;
        if(searchView != null) {
            int visibility = listModeVisible ? View.VISIBLE : View.INVISIBLE;
            // INVISIBLE rather than GONE, so the search view keeps its layout space.
            searchView.setVisibility(visibility);
        }
    }

    @Override
    public void onSelected(int position) {
        if(searchAdapter != null) {
            // Tapping the already selected position reports nothing.
            if (!searchAdapter.isSelectedPosition(position)) {
                Uri uri = searchAdapter.getUriAt(position);
                // file URIs are reported as a plain path with scheme 2; any other URI, or one
                // without a scheme, as its full string with scheme 3.
                if (uri.getScheme() != null && uri.getScheme().equals("file")) {
                    listener.onFileSelected(2, uri.getPath(), position);
                } else {
                    listener.onFileSelected(3, uri.toString(), position);
                }

                if(selectionMode) {
                    searchAdapter.setSelection(position);
                }
            }
        } else {
            // Expanded entries are ignored; a header (null item) reports nothing but is still
            // expanded in selection mode.
            if(!adapter.isExpanded(position)) {
                Object item = adapter.getSections().getItem(position);
                if (item instanceof String && ((String) item).startsWith(TAG_CUSTOM)) {
                    listener.onFileSelected(4, ((String) item).substring(TAG_CUSTOM.length()), position);
                } else if (item instanceof String) {
                    listener.onFileSelected(2, (String) item, position);
                } else if (item instanceof ShortcutEngine.Item) {
                    ShortcutEngine.Item shortcut = (ShortcutEngine.Item) item;
                    listener.onFileSelected(5, shortcut.id, position);
                }
                if(selectionMode) {
                    adapter.setExpandedPosition(position);
                }
            }
        }
    }

    public void setSearchView(View searchView) {
        this.searchView = searchView;
        // Applies the stored mode at once; the argument must not be null.
        this.searchView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onRangeChanged(int positionStart, int positionEnd) {
        if(searchAdapter != null) {
            // Only positionEnd is used; when the entry is not a directory it is reported as a leaf
            // with scheme 0 for a file path or 1 for another URI.
            if (!searchAdapter.enterDirectory(positionEnd)) {
                Uri uri = searchAdapter.getUriAt(positionEnd);
                if ("file".equals(uri.getScheme())) {
                    listener.onFileSelected(0, uri.getPath(), positionEnd);
                } else {
                    listener.onFileSelected(1, uri.toString(), positionEnd);
                }
            }
        } else {
            Object item = adapter.getSections().getItem(positionEnd);
            // A null item is a section header, which is collapsed or expanded.
            if (item == null) {
                adapter.toggleSection(positionEnd);
            } else if (item instanceof ShortcutEngine.Item) {
                // Opening a composite switches to browsing first, so searchAdapter is non-null
                // when its path is reported.
                startSearchWith((ShortcutEngine.Item) item);
                listener.onPathChanged(searchAdapter.getCurrentPath());
            } else if (item instanceof String) {
                String tag = (String) item;
                if (tag.startsWith(TAG_CUSTOM)) {
                    if(!adapter.isExpanded(positionEnd)) {
                        String id = tag.substring(TAG_CUSTOM.length());
                        listener.onFileSelected(4, id, positionEnd);
                        // Only the add entry stays expanded in selection mode; other custom
                        // entries are just reported.
                        if(selectionMode && "add_composite".equals(id)) {
                            adapter.setExpandedPosition(positionEnd);
                        }
                    }
                } else {
                    // Any other string is a recent folder path, opened for browsing.
                    startSearch(tag);
                    listener.onPathChanged(tag);
                }
            }
        }
    }

    public void onBackPressed() {
        if (searchAdapter != null) {
            String currentPath = null;
            // Every back press while browsing hides the search view.
            onModeChanged(false);
            // Each press undoes one step: the open search first, then one directory level, and
            // only then browsing ends and the section list returns.
            if (searchProxy.isVisible()) {
                searchProxy.collapseSearch();
            } else if (searchAdapter.canGoUp()) {
                searchAdapter.goUp();
            } else {
                ((RecyclerView) rootView).setAdapter(adapter);
                // The browsing adapter's loader work is released before the field is dropped.
                host.getDefaultLoader().release(searchAdapter);
                searchAdapter = null;
                refreshOptionsMenu();
            }
            FileBrowserListener listener = this.listener;
            // The field is re-read after the steps above, so null is reported once browsing has
            // ended.
            FileListAdapter adapter = searchAdapter;
            if (adapter != null) currentPath = adapter.getCurrentPath();
            listener.onPathChanged(currentPath);
        }
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Search and settings are offered only while browsing.
        if (searchAdapter != null) {
            searchProxy.createMenu(menu, inflater);

            menu.add(Menu.NONE, R.id.action_settings, 0, R.string.action_settings)
                    .setIcon(R.drawable.ic_action_settings)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Shown against the manager's root view, with a dark background color.
            fileSettingsPopup.show(manager.getRootView(), Color.parseColor("#222222"), Color.WHITE, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        host.tracker.detach(this);

        // The browsing adapter's loads are released but the field is kept, so setRootView can
        // reattach it later.
        if (searchAdapter != null) host.getDefaultLoader().release(searchAdapter);
        super.onPause();
    }
}
