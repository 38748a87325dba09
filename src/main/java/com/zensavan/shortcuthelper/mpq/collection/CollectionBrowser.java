package com.zensavan.shortcuthelper.mpq.collection;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.dialogs.TagsSelectorDialog;
import com.zensavan.shortcuthelper.view.RepresentationEditor;
import com.zensavan.utilities.single.Single;

import app.dialog.NavigationManager;
import app.sectionlist.AsyncDataList;
import app.storage.PopupMenu;
import app.storage.ScrollPosition;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Logic of browsing collection. Implemented over navigation stack, which allows to do
 * "back" navigation from any level.
 *
 * View modes: 0 - collection hierarchy, 1 - sorted by update time, 2 - sorted by execute time,
 * 3 - sorted by execute count, 4 - filtered by tags.
 * Sort modes: 19 - keep current, 20/21 - name, 22/23 - update time, 24/25 - execute time,
 * 26/27 - execute count (ascending/descending).
 */
public class CollectionBrowser implements NavigationManager.BackHandler, CollectionCallback,
        PopupWindow.OnDismissListener {
    public interface ChangeListener {

        /**
         * Invokes after stack was changed
         */
        void onChanged();
    }

    /** Entry of navigation */
    private class NavigationEntry
            extends AsyncDataList.FillTask<CollectionAccess.CollectionItem>
            implements Comparator<CollectionAccess.CollectionItem> {

        CollectionAccess.CollectionItem item;
        int sortMode;
        int mode; // view mode, see class description

        // need to remember intent parameters to restore displayed state after
        // view go to background
        String andIds;
        String orIds;

        ScrollPosition scrollPosition;

        // true while children are loading; reset when any item arrives, so an empty-state
        // item can be added if nothing was loaded
        private boolean pendingLoad;

        /**
         * Hands the scroll position captured by bindViewHolder to the loader. goBack calls this
         * after refreshTop, so it reaches the reloaded list of this level.
         */
        private void releaseViewHolder() {
            collectionLoader.executeOnVisible(scrollPosition);
        }

        /**
         * Called on the current level just before a child is pushed. It needs setAnchorView to
         * have been called first.
         */
        private void bindViewHolder() {
            scrollPosition = ScrollPosition.capture(anchorView);
            if (scrollPosition != null) scrollPosition.setView(anchorView);
        }

        @Override
        public void onDataChanged(Object data) {
            // Any delivered row clears the flag, so load() will not add the empty-state row.
            pendingLoad = false;
            update((CollectionAccess.CollectionItem) data);
        }

        @Override
        protected void load() {
            CollectionAccess collectionAccess = GlobalDbHelper.fromServices(context).collections;

            // Execute count order has to come from the query itself. This is why onEntryUpdated
            // reloads when switching into or out of modes 26/27.
            boolean byExecuteCount = sortMode == 26 || sortMode == 27;

            // Hierarchy mode needs a parent item; with a null item nothing is queried in mode 0.
            if (item != null && mode == 0) {

                // The go-up row uses id -4, which openItem turns into goBack. The root level never
                // gets one.
                if (editMode && item.id != CollectionAccess.ROOT_ID) {
                    CollectionAccess.CollectionItem goUpItem = new CollectionAccess.CollectionItem();

                    goUpItem.id = -4L;
                    goUpItem.name = context.getString(R.string.CollectionEditor_goUp);
                    goUpItem.parentId = item.id;

                    update(goUpItem);
                }

                // The check after the query assumes queryChildren delivers rows through
                // onDataChanged before it returns. Rows arriving later would still leave the flag
                // set.
                pendingLoad = true;
                collectionAccess.queryChildren(item.id, this, byExecuteCount);

                if (pendingLoad && editMode) {
                    CollectionAccess.CollectionItem emptyItem =
                            new CollectionAccess.CollectionItem();

                    // The -3 row sorts after the -4 go-up row because compare subtracts the ids:
                    // -3 - (-4) = 1.
                    emptyItem.id = -3L;
                    emptyItem.name = context.getString(R.string.CollectionChooser_emptyState);
                    emptyItem.parentId = item.id;

                    update(emptyItem);
                }

            } else if (mode == 1) {
                // Only sort mode 23 gives descending order. Any other value, including the name
                // modes, gives ascending.
                String order = "time_change" +
                        (sortMode != 23 ? "" : " DESC");
                collectionAccess.queryOrdered(this, order, false);

            } else if (mode == 2) {
                String order = "time_exec" +
                        (sortMode != 25 ? "" : " DESC");
                collectionAccess.queryOrdered(this, order, false);

            } else if (mode == 3) {
                String order = "executeCount" +
                        (sortMode != 27 ? "" : " DESC");
                // The last argument is true only for execute count ordering.
                collectionAccess.queryOrdered(this, order, true);

            } else if (mode == 4) {
                collectionAccess.queryByTags(this, andIds, orIds, byExecuteCount);
            }

            notifyEmptyChanged();
        }

        @Override
        public int compare(CollectionAccess.CollectionItem entry1,
                           CollectionAccess.CollectionItem entry2) {
            int result = 0;

            // make groups works
            if (mode == 0) {
                // Groups (items without intent) come before shortcuts, but only in hierarchy mode.
                if (entry1.intent == null && entry2.intent != null) {
                    result = -1;
                } else if (entry1.intent != null && entry2.intent == null) {
                    result = 1;
                }
            }
            // When either id is negative, this overrides the group ordering above.
            if (entry1.id < 0 || entry2.id < 0) {
                // guaranteeing go-up item is first, fallback item is last
                result = (int) (entry1.id - entry2.id);
            }

            if (result == 0) {
                // An unknown sort mode leaves the result at 0, so items compare equal. Mode 19
                // never reaches here because onEntryUpdated replaces it.
                switch (sortMode) {
                    case 20:
                        result = collator.compare(entry1.name, entry2.name);
                        break;
                    case 21:
                        result = collator.compare(entry2.name, entry1.name);
                        break;

                    case 22:
                        result = context.utils.compare(entry1.timeChange, entry2.timeChange);
                        break;
                    case 23:
                        result = context.utils.compare(entry2.timeChange, entry1.timeChange);
                        break;

                    case 24:
                        result = context.utils.compare(entry1.timeExec, entry2.timeExec);
                        break;
                    case 25:
                        result = context.utils.compare(entry2.timeExec, entry1.timeExec);
                        break;

                    case 26:
                        result = context.utils.compare(entry1.executeCount, entry2.executeCount);
                        break;
                    case 27:
                        result = context.utils.compare(entry2.executeCount, entry1.executeCount);
                        break;
                }
            }

            return result;
        }
    }

    /** Context wrapper. */
    private Single context;

    /** Provider of collection data */
    private AsyncDataList<CollectionAccess.CollectionItem> collectionLoader;

    /** Saved state of collection for restore when user press "back" */
    private ArrayList<NavigationEntry> navigationStack;

    /** Compares item names for sorting */
    private Collator collator;

    private ChangeListener listener;

    private boolean editMode;

    /** View whose scroll position is saved when a child item is opened */
    private View anchorView;

    private PopupMenu popup;

    /** Store last description of tags, set after change, used in getTitle() */
    private String title;

    /** Create instance for given context */
    public CollectionBrowser(Single context,
                             AsyncDataList<CollectionAccess.CollectionItem> collectionLoader) {
        this.context = context;
        this.collectionLoader = collectionLoader;

        this.navigationStack = new ArrayList<>();

        // for correct sorting we have to ignore case for locale symbols
        collator = Collator.getInstance();
        // PRIMARY strength compares base letters only: "a", "A" and "á" compare equal.
        collator.setStrength(Collator.PRIMARY);
    }

    /** Refresh data in current list - probably becouse list has been modified */
    private void refreshTop() {
        // Every top-of-stack accessor requires a non-empty stack, so restoreFromIntent must have
        // succeeded once.
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);

        // The list is paused and cleared before the new sorter is set and the load starts, so old
        // rows never mix with the new level.
        collectionLoader.pause();
        collectionLoader.clear();

        AsyncDataList<CollectionAccess.CollectionItem>.Sorter sorter = collectionLoader.sorter();
        sorter.add(topEntry);
        sorter.apply();

        collectionLoader.fill(topEntry);
    }

    /** Notifies about change data in navigation stack */
    private void notifyListener() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * With both names set the title reads or(and): and "A", or "B" gives "B(A)". With both null it
     * becomes the text "null(null)".
     */
    private void setTitle(String andTagsName, String orTagsName) {
        if (andTagsName != null && orTagsName == null) {
            this.title = andTagsName;
        } else if (andTagsName == null && orTagsName != null) {
            this.title = orTagsName;
        } else {
            this.title = orTagsName + '(' + andTagsName + ')';
        }
    }

    /**
     * These keys must match the ones read in restoreFromIntent.
     */
    private Intent toIntent(NavigationEntry en) {
        Intent intent = new Intent();

        // Warning: do not change this codes !!!
        intent.putExtra("ii", en.item.globalKey);
        intent.putExtra("vt", en.mode);
        intent.putExtra("sm", en.sortMode);
        intent.putExtra("at", en.andIds);
        intent.putExtra("ot", en.orIds);

        return intent;
    }

    /** Refresh sorting critearia when parameters in top level changed - without query an refresh */
    private void updateTop() {
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);

        AsyncDataList<CollectionAccess.CollectionItem>.Sorter sorter = collectionLoader.sorter();
        sorter.add(topEntry);
        sorter.apply();
    }

    /** Tell if top level shows collection hierarchy */
    public boolean isRoot() {
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);
        return topEntry.mode == 0;
    }

    /** Get current shortcut item on top level */
    public CollectionAccess.CollectionItem getCurrentItem() {
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);
        return topEntry.item;
    }

    @Override
    public boolean canGoBack() {
        return navigationStack.size() > 1;
    }

    public boolean isTagsSelectorState() {
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);
        return topEntry.mode == 4;
    }

    @Override
    public void goBack() {
        // The root entry is never removed; at the root this only reloads it.
        if (navigationStack.size() > 1) {
            navigationStack.remove(navigationStack.size() - 1);
        }

        refreshTop();
        notifyListener();

        // This is the entry uncovered by the removal, whose scroll position was bound in openItem.
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);
        topEntry.releaseViewHolder();
    }

    /** Represents state of root entry as intent, allow to restore content of this class */
    public Intent getRootIntent() {
        // Entry 0 is the one pushed by restoreFromIntent.
        return toIntent(navigationStack.get(0));
    }

    @Override
    public void onDismiss() {
        popup = null;
    }

    @Override
    public void onEntryRenamed(String andTagsName, String orTagsName) {
        setTitle(andTagsName, orTagsName);
    }

    public void enableEditing() {
        editMode = true;
    }

    @Override
    public void onEntryUpdated(int selectedMode, int sortMode, String andKeys, String orKeys) {
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);

        // keep current sort mode
        if (sortMode == 19) {
            sortMode = topEntry.sortMode;
        }

        boolean reload = true;

        // no reload is needed if collection mode stays selected and sorting does not switch
        // between execute count and any other sorting
        if (topEntry.mode == selectedMode && selectedMode == 0) {
            if ((sortMode == 26 || sortMode == 27) &&
                    (topEntry.sortMode == 26 || topEntry.sortMode == 27)) {
                reload = false;
            }

            if ((sortMode != 26 && sortMode != 27) &&
                    (topEntry.sortMode != 26 && topEntry.sortMode != 27)) {
                reload = false;
            }
        }
        // The fields are set before the refresh because load() and compare read them.
        topEntry.mode = selectedMode;
        topEntry.sortMode = sortMode;
        topEntry.andIds = andKeys;
        topEntry.orIds = orKeys;

        if (reload) {
            refreshTop();
        } else {
            updateTop();
        }
        notifyListener();
    }

    /** Restores navigation state from intent; returns false if the stored shortcut no longer exists */
    public boolean restoreFromIntent(Intent intent) {
        NavigationEntry entry = new NavigationEntry();

        // global key of shortcut, or root
        String globalKey = intent.getStringExtra("ii");

        // representation content
        entry.mode = intent.getIntExtra("vt", 0);
        // Defaults are hierarchy view and name ascending.
        entry.sortMode = intent.getIntExtra("sm", 20);
        entry.andIds = intent.getStringExtra("at");
        entry.orIds = intent.getStringExtra("ot");

        // A missing key or "root" restores the root level.
        if (globalKey != null && !globalKey.equals("root")) {
            entry.item = GlobalDbHelper.fromServices(context).collections.findByGlobalKey(globalKey);

            if (entry.item == null) {
                // The stack is left unchanged when the item is missing.
                return false; // shortcut no longer exists
            }

        } else { // restore root
            entry.item = CollectionAccess.CollectionItem.createRoot(context);

            // The tag title is rebuilt only for a root entry in tags mode.
            if (entry.mode == 4) {
                String andName = GlobalDbHelper.fromServices(context).collections
                        .getTagNames(entry.andIds, '&');
                String orName = GlobalDbHelper.fromServices(context).collections
                        .getTagNames(entry.orIds, '|');

                setTitle(andName, orName);
            }
        }
        // The entry is pushed without clearing entries already on the stack.
        navigationStack.add(entry);

        refreshTop();
        return true;
    }

    /**
     * @return Hierarchy of tags (for tags mode), sort description (for sorted mode),
     *         current shortcut name (for Collection mode) as title
     */
    public CharSequence getTitle() {
        CharSequence res = null;
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);

        // Mode 0 with a null item falls through to the switch and yields null.
        if (topEntry.item != null && topEntry.mode == 0) {
            res = topEntry.item.name;
        } else {
            switch (topEntry.mode) {
                case 1:
                    res = context.getString(R.string.Global_sortModeUpdateTime);
                    break;
                case 2:
                    res = context.getString(R.string.CollectionEditor_sampleExecuteTime);
                    break;
                case 3:
                    res = context.getString(R.string.CollectionEditor_sampleExecuteCount);
                    break;
                case 4:
                    res = context.getFormattedString(R.string.CollectionEditor_sampleTags, title);
                    break;
            }
        }
        return res;
    }

    /** Handle tap on new item in this list - go to new view state */
    public void openItem(CollectionAccess.CollectionItem item) {
        if (item.id == -4L) {
            goBack();
        } else {

            NavigationEntry currentEntry = navigationStack.get(navigationStack.size() - 1);
            // The current level's scroll position is saved before the child covers it.
            currentEntry.bindViewHolder();

            NavigationEntry entry = new NavigationEntry();
            entry.item = item;
            // A child always opens in hierarchy mode and keeps the parent's sort mode.
            entry.mode = 0;
            entry.sortMode = currentEntry.sortMode;

            navigationStack.add(entry);

            refreshTop();
            notifyListener();
        }
    }

    /** Loads shortcut with given id and adds it to the current list */
    public void openShortcutById(final long searchId) {
        // Runs without clearing, so the found item is added to the rows already shown; an unknown
        // id adds nothing.
        collectionLoader.fill(new AsyncDataList.FillTask<CollectionAccess.CollectionItem>() {
            @Override
            protected void load() {
                CollectionAccess.CollectionItem result = GlobalDbHelper.fromServices(context)
                        .collections.findById(searchId);

                if (result != null) {
                    update(result);
                }
            }
        });
    }

    public Intent getCurrentIntent() {
        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);
        return toIntent(topEntry);
    }

    public void showTagSelector(FragmentManager fragmentManager) {
        TagsSelectorDialog dialog = new TagsSelectorDialog();
        dialog.setCallback(this);

        NavigationEntry topEntry = navigationStack.get(navigationStack.size() - 1);

        Bundle args = new Bundle();
        args.putString("and_ids", topEntry.andIds);
        args.putString("or_ids", topEntry.orIds);
        args.putBoolean("hierarchy", true);

        dialog.setArguments(args);
        dialog.show(fragmentManager, "CollectionFlow.DialogsTagsSelector");
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void showPopup(View view, int width, int height, boolean isHorizontal) {
        RepresentationEditor editor =
                new RepresentationEditor(this.getCurrentIntent(), context);
        editor.setSortListener(this);

        this.popup = new PopupMenu(this.context.context,
                PopupMenu.createStyle(this.context, width, height, isHorizontal));

        // representation editor
        View widget = LayoutInflater.from(view.getContext()).inflate(
                R.layout.view_collection_representation, this.popup.getContainer(), false);
        editor.bindTo(widget, width, height);
        this.popup.addViewItem(widget);

        this.popup.showAligned(view);
        // onDismiss clears popup, so a later dismissPopup does nothing.
        this.popup.setOnDismissListener(this);
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void dismissPopup() {
        if (popup != null) {
            this.popup.dismiss();
        }
    }
}
