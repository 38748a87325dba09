/*
 * Runs the screen for browsing and editing a collection of shortcuts shown in a grid, with
 * multi-select actions, copy and move with a later paste, zip import and export, and a
 * configuration pane. The grid's adapter holds the loaded items, and a CollectionBrowser presenter
 * tracks which collection is open. Presenter changes come back through onChanged, and adapter data
 * changes come back through run. Selection lives in the grid's checked positions: action handlers
 * read it with getSelectedItems before finishing the action mode. Paste state is kept in
 * pasteMode, pendingItems and pasteEnabled, and updatePasteUi turns it into visible controls.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import android.content.Intent;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.CollectionItemAdapter;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.engine.PromoDialogs;
import com.zensavan.shortcuthelper.engine.ShortcutActions;
import com.zensavan.shortcuthelper.ui.xor.FabActivityHelper;
import com.zensavan.shortcuthelper.ui.xor.FileChooserFragment;
import com.zensavan.shortcuthelper.ui.xor.SegmentInfoFragment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;
import com.zensavan.utilities.single.TaskExecutor;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

import app.dialog.AlertDialogFragment;
import app.dialog.NavigationManager;
import app.sectionlist.AsyncDataList;
import app.segment.FragmentBuilder;
import app.segment.SearchSegment;
import app.segment.Segment;
import app.storage.ToggleGroup;

/**
 * Implements the back, menu, click, multi-choice and change listener interfaces itself, so this
 * single instance is registered with the grid, the adapter, the presenter and the buttons.
 */
public class CollectionEditor extends Segment implements
        CallbackController.ArgsCallback, NavigationManager.TitledFragment, NavigationManager.BackHandler,
        Runnable,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AbsListView.MultiChoiceModeListener,
        CollectionBrowser.ChangeListener,
        View.OnClickListener{

    /**
     * Identifies import results: it is sent to the file chooser as "param.uuid.objectID", and
     * onShortcutResult compares the returned UUID against it.
     */
    private static final UUID IMPORT_OBJECT_ID = UUID.fromString("b8ab8054-2819-4363-a188-7c93b8fd0628");
    /**
     * Passed to checkFeatureAccess both by the export action (with 2) and by the create button
     * (with 1).
     */
    private static final UUID EXPORT_REQUEST_CODE =  UUID.fromString("d3ad7a6a-a229-47ad-826d-2fb7d6ae947c");

    /**
     * Owns navigation state, meaning the current and root collection, the titles, popups and the
     * tag selector. It is built in onAttached from the adapter's selection.
     */
    private CollectionBrowser presenter;
    private CollectionItemAdapter adapter;
    /**
     * Child segment attached to the grid. It receives the FAB menu and is suppressed while a paste
     * is pending or an action mode is open.
     */
    private FabActivityHelper scrollInspector;
    /**
     * Tracks which action-mode menu items are active. onPrepareActionMode applies it to the menu,
     * and onDestroyActionMode resets it.
     */
    private ToggleGroup actionMenu;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode.
     */
    private ActionMode actionMode;
    private FloatingActionButton createButton;
    private FloatingActionButton importButton;

    //Move/copy/paste
    // 0: no paste pending, 1: copy, 2: move
    private int pasteMode;
    /**
     * Items captured when copy or move was chosen. It stays non-null only while pasteMode is
     * nonzero.
     */
    private ArrayList<CollectionItem> pendingItems;
    /**
     * Result of the last pasteStateTask run. refreshPasteState sets it to false first, so the
     * paste button stays disabled until the check finishes.
     */
    private boolean pasteEnabled;
    /**
     * Checked grid positions, kept so setRootView can restore the selection after the view is
     * recreated. It is cleared when the action mode ends.
     */
    private SparseBooleanArray checkedStates;
    /**
     * Whether the import and create buttons are currently inside the FAB menu. setRootView sets it
     * to true because the inflated layout contains them.
     */
    private boolean fabsExpanded;


    /**
     * Builds the segment configuration (tag, class, layout, localized title) that the host uses to
     * create this screen.
     */
    public static FragmentBuilder describe(Single host) {
        FragmentBuilder config = new FragmentBuilder();
        config.setTag("CollectionEditor");
        config.setSegmentClass(CollectionEditor.class);
        config.setMainSegmentName("SegmentCollectionEditor");
        config.setRootLayoutId(R.layout.segment_collection_editor);
        config.setTitle(host.getString(R.string.CollectionEditor_mainMenuTitle));
        return config;
    }


    @Override
    public boolean canGoBack() {
        return presenter.canGoBack();
    }

    @Override
    public void goBack() {
        // Navigating changes the current collection, so paste eligibility is rechecked and the
        // config pane goes back to its no-selection hint.
        presenter.goBack();
        refreshPasteState();
        updateConfigHint();
    }


    //----------------------------------------------------


    @Override
    protected void onAttached() {
        super.onAttached();

        // Registers each action-mode menu item with a numeric value passed to ToggleItem. Delete,
        // move, copy and export share 0, while edit group and edit intent use 1.
        actionMenu = new ToggleGroup(new ToggleGroup.ToggleItem[]{new ToggleGroup.ToggleItem(R.id.action_delete, 0), new ToggleGroup.ToggleItem(R.id.action_move, 0),
                new ToggleGroup.ToggleItem(R.id.action_copy, 0), new ToggleGroup.ToggleItem(R.id.action_export, 0),
                new ToggleGroup.ToggleItem(R.id.action_edit_group, 1),
                new ToggleGroup.ToggleItem(R.id.action_edit_intent, 1)});

        adapter = new CollectionItemAdapter(host, manager.resources);
        adapter.setOnDataChangedListener(this);

        Intent startIntent;
        // Restores the last root intent that onDestroyView saved under the same preference key. If
        // nothing is stored or the URI cannot be parsed, an empty Intent is used.
        String recovery = host.preferences.getString("843f7815-2654-47cd-8c9b-a2e4485d2e56", null);
        if (recovery != null) {
            try {
                startIntent = Intent.parseUri(recovery, 0);
            } catch (URISyntaxException e) {
                startIntent = new Intent();
            }
        }
        else {
            startIntent = new Intent();
        }

        // The presenter receives the adapter's selection, so opening a collection through the
        // presenter changes what the grid shows.
        presenter = new CollectionBrowser(host, adapter.getSelection());
        presenter.setChangeListener(this);

        presenter.restoreFromIntent(startIntent);

        scrollInspector = new FabActivityHelper();
        addChildSegment(scrollInspector, "SegmentScrollInspector", R.id.grid_main);
        host.tracker.attach(this);

        SearchSegment search =  new SearchSegment();
        search.setQueryHint(getString(R.string.ALUtilities_gen_Search));
        // Search queries go straight to the adapter's selection, which is cast to the listener
        // type.
        search.setQueryListener((SearchSegment.QueryListener)adapter.getSelection());
        addChildSegment(search, "CollectionEditorSearchProxy", 0);
    }

    @Override
    public void onPause() {
        // Ends any open action mode when the screen pauses, which in turn runs onDestroyActionMode
        // cleanup.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void refreshActionBar() {
        super.refreshActionBar();
        updatePasteUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.dismissPopup();
        if (rootView != null) {
            if (actionMode != null) {
                GridView grid = findView(R.id.grid_main);
                // Saves the checked positions only while an action mode is open, so that a
                // recreated view can reopen with the same selection.
                checkedStates = grid.getCheckedItemPositions();
            }
        }
    }

    @Override
    protected void setRootView(View root) {
        super.setRootView(root);
        // Makes this instance the primary target of ShortcutActions. onDestroyView sets the target
        // back to null.
        ShortcutActions.getInstance(host).setPrimaryTarget(this);

        bindClickListeners(this,
                R.id.fab_button_collection_create,
                R.id.fab_button_gallery_import,
                R.id.fab_button_collection_create_shortcut,
                R.id.button_cancel,
                R.id.button_paste);

        GridView grid = findView(R.id.grid_main);

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        grid.setMultiChoiceModeListener(this);
        presenter.setAnchorView(grid);

        if (checkedStates != null) {
            // Setting modal multi-choice and re-checking the saved positions brings the action
            // mode back after the view is rebuilt.
            grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            for (int i = 0; i < checkedStates.size(); ++i) {
                grid.setItemChecked(checkedStates.keyAt(i), checkedStates.valueAt(i));
            }
        }


        FloatingActionMenu fabMenu = findView(R.id.fab_menu_collection);
        scrollInspector.setFabMenu(fabMenu);
        fabsExpanded = true;
        // The buttons are kept as fields because updatePasteUi removes them from the FAB menu and
        // later adds them back.
        importButton = (FloatingActionButton)findView(R.id.fab_button_gallery_import);
        createButton = (FloatingActionButton)findView(R.id.fab_button_collection_create);

        updateEmptyState();
        updatePasteUi();
        // The config pane exists only in some layouts, so the hint segment is placed only when
        // that id is present.
        if (isIdAvailable(R.id.group_config)) {
            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.CollectionEditor_noSelection));
        }
    }


    //----------------------------------------------------


    public void exportSelected() {
        host.logger.error(this, "SELECT_COLLECTION_EXPORT");
        // Takes the selection from the grid before finishing the action mode, because finishing a
        // modal multi-choice mode clears the checked items.
        CollectionExporter exporter = new CollectionExporter(getSelectedItems());
        exporter.start(this);
        actionMode.finish();
    }

    public void createSubCollection() {
        // Does nothing when no collection is open. Otherwise it opens the collection editor form
        // with the current collection set as the parent.
        CollectionItem item = presenter.getCurrentItem();
        if (item != null) {
            host.logger.error(this, "SELECT_NEW_COLLECTION");
            FragmentBuilder builder = CollectionEditFragment
                    .createCollectionConfig(host, true);
            builder.putLong("parent_collection", item.id);
            replaceSegment(R.id.group_config, builder);
        }
    }

    private CollectionItem getFirstSelected() {
        ArrayList<CollectionItem> items = getSelectedItems();
        if (0 < items.size()) return items.get(0);
        else return null;
    }

    /**
     * Walks every adapter position and collects the items the grid reports as checked, in position
     * order. It returns an empty list when nothing is checked.
     */
    private ArrayList<CollectionItem> getSelectedItems() {
        GridView grid = findView(R.id.grid_main);
        ArrayList<CollectionItem> items = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); ++i) {
            if (grid.isItemChecked(i)) {
                items.add(adapter.getSelection().getItem(i));
            }
        }
        return items;
    }


    //----------------------------------------------------


    @FragmentCallback("05d6b6cc-a135-4f1e-bedf-da8b335057f7")
    public boolean onShortcutResult(CallbackController result) {
        // Handles only results tagged with IMPORT_OBJECT_ID and imports the chosen file into the
        // current collection. Returning false leaves other results unhandled here.
        if (IMPORT_OBJECT_ID.equals(result.getUuid())) {
            BackupImporter importer = new BackupImporter(result.getKey(), presenter.getCurrentItem().id);
            importer.start(this);

            return true;
        }
        else {
            return false;
        }

    }

    @StringCallback("dd02acf2-a008-4fa5-9755-7adaec065b4e")
    public void handleItemUpdate(long[] idParams) {
        // idParams holds the changed item's id at index 0 and its parent id at index 1.
        long id = idParams[0];
        long parent = idParams[1];

        AsyncDataList.KeyedItem item = adapter.getSelection().getByKey(idParams[0]);
        // A refresh is needed when the changed item is already in the loaded list. In the isRoot
        // state it is also needed when the item's parent is the open collection, for example a new
        // item with parent 12 while collection 12 is open.
        boolean shouldRefresh = (item != null);

        if (!shouldRefresh && presenter.isRoot()) {
            CollectionItem info = presenter.getCurrentItem();
            shouldRefresh = info != null && parent == info.id;
        }

        if (shouldRefresh) {
            presenter.openShortcutById(id);
        }
    }

    @StringCallback("ca600e9f-898d-4706-a066-5a2acabfe7f5")
    public void removeItem(Long id) {
        adapter.getSelection().remove(id);
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onDeleteConfirmed(CallbackController result) {
        // Matches the tag that showDeleteConfirm uses for its dialog. Because the action mode
        // stays open while the dialog is shown, the checked items can still be read here.
        if (result.hasName("delete_collection_item")) {
            ArrayList<CollectionItem> selected = getSelectedItems();
            GlobalDbHelper.fromServices(host).collections.deleteItems(selected);
            actionMode.finish();
            return true;
        }
        else {
            return false;
        }
    }


    //----------------------------------------------------


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.collection_editor, menu);
        // The field is stored before updatePasteUi runs so that it counts the open action mode
        // when deciding whether to suppress the FAB.
        actionMode = mode;
        updatePasteUi();
        updateConfigHint();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Called again after each mode.invalidate, so the menu follows the toggle state built in
        // onItemCheckedStateChanged.
        actionMenu.applyToMenu(menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        checkedStates = null;
        // Clears the check marks the adapter mirrored from checkedStates.
        adapter.setChecked(null, 0, false);
        actionMenu.reset();
        updatePasteUi();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.action_delete) {
            showDeleteConfirm();
            return true;
        }
        else if (itemId == R.id.action_edit_group) {
            // The item is read before finish() because finishing the mode clears the grid's
            // checks. If several items are checked, only the first one in position order is
            // edited.
            CollectionItem itemToEdit = getFirstSelected();
            actionMode.finish();

            if (itemToEdit != null) {
                host.logger.error(this, "ACTION_COLLECTION_EDIT_GROUP");
                FragmentBuilder builder = CollectionEditFragment
                        .createCollectionConfig(host, false);

                builder.putLong("collection_for_edit", itemToEdit.id);
                replaceSegment(R.id.group_config, builder);
            }
            else {
                host.logger.info(this, "Fail to edit the group, item = null");
            }
            return true;
        }
        else if (itemId == R.id.action_copy || itemId == R.id.action_move) {
            String event = itemId == R.id.action_move ?
                    "SELECT_COLLECTION_MOVE" : "SELECT_COLLECTION_COPY";

            host.logger.error(this, event);
            // Copy sets 1 and move sets 2, matching the pasteMode codes. The items are captured
            // now, and the paste happens later in another collection through the paste button.
            pasteMode = (itemId == R.id.action_move ? 2 : 1);
            pendingItems = getSelectedItems();
            refreshPasteState();
            actionMode.finish();
            return true;
        }
        else if (itemId == R.id.action_export) {
            // Export is gated by a feature-access check and is not started directly from here.
            PromoDialogs.from(host).checkFeatureAccess(manager.getFragmentManager(),
                    EXPORT_REQUEST_CODE, 2);
            return true;
        }
        else if (itemId == R.id.action_edit_intent) {
            host.logger.error(this, "ACTION_COLLECTION_EDIT_INTENT");
            MainActivity.showStatusToast(host, false, "Not implemented yet");
            return true;
        }

        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Each change to a check updates the toggle group, and configureItemMenu refreshes the
        // items that the newly changed item allows.
        actionMenu.setActive(checked);
        configureItemMenu(adapter.getSelection().getItem(position));


        // Created lazily on the first check. onDestroyActionMode sets it back to null.
        if (checkedStates == null) {
            checkedStates = new SparseBooleanArray();
        }
        adapter.setChecked(checkedStates, position, checked);
        // The menu is invalidated only when the toggle group reports a change, which avoids
        // rebuilding it on every check.
        if (actionMenu.refreshIfDirty()) {
            mode.invalidate();
        }
    }

    private void configureItemMenu(CollectionItem item) {
        actionMenu.refreshItems(R.id.action_delete, R.id.action_move, R.id.action_copy, R.id.action_export);
        // Items without an intent are collections rather than shortcuts, as onItemClick also
        // treats them. Only those refresh the edit-group action.
        if (item.intent == null) {
            actionMenu.refreshItem(R.id.action_edit_group);
        }
    }


    //----------------------------------------------------


    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The FAB menu is closed before each action so it does not stay open over the screen that
        // comes next.
        if (id == R.id.fab_button_collection_create) {
            FloatingActionMenu fabMenu = findView(R.id.fab_menu_collection);
            fabMenu.close(true);

            PromoDialogs.from(host).checkFeatureAccess(manager.getFragmentManager(),
                    EXPORT_REQUEST_CODE, 1);
        }
        else if (id == R.id.fab_button_gallery_import) {
            host.logger.error(this, "SELECT_COLLECTION_IMPORT");

            FloatingActionMenu fabMenu = findView(R.id.fab_menu_collection);
            fabMenu.close(true);

            FragmentBuilder builder = FileChooserFragment.newBuilder(
                    getString(R.string.ALUtilities_select_file));
            builder.putSerializable("param.uuid.objectID", IMPORT_OBJECT_ID);
            builder.putString("hint_message",
                    getString(R.string.IconGallery_import_helpToast));
            builder.putString("help_message",
                    getString(R.string.CollectionEditor_importHelpMessage));
            builder.putString("storage_mime", "application/zip");
            // Accepts names ending in .zip in any letter case with optional trailing whitespace,
            // such as "backup.ZIP".
            builder.putString("file_pattern", ".+\\.[zZ][iI][pP]\\s*");
            builder.addTo(manager.getFragmentManager());
        }
        else if (id == R.id.fab_button_collection_create_shortcut) {
            host.logger.error(this, "SELECT_COLLECTION_SHORTCUT");

            FloatingActionMenu fabMenu = findView(R.id.fab_menu_collection);
            fabMenu.close(true);

            CollectionItem currentItem = presenter.getCurrentItem();
            FragmentBuilder builder = CollectionShortcutFragment
                    .createShortcutConfig(host);
            // Opens the shortcut form for the current collection, using the presenter's current
            // intent as the sample.
            builder.putLong("collection_for_edit", currentItem.id);
            builder.putParcelable("sample_representation", presenter.getCurrentIntent());
            replaceSegment(R.id.group_config, builder);
        }
        else if (id == R.id.button_cancel) {
            cancelPaste();
        }
        else if (id == R.id.button_paste) {
            CollectionItem dest = presenter.getCurrentItem();

            // Mode 2 moves the items and any other mode copies them, into the collection open at
            // the moment of the paste. The pending state is then cleared.
            if (pasteMode == 2) {
                new MoveCollectionTask(pendingItems, dest.id).start(this);
            }
            else {
                new CopyCollectionTask(pendingItems, dest.id).start(this);
            }

            cancelPaste();
        }
    }


    //----------------------------------------------------


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CollectionItem item = adapter.getSelection().getItem(position);
        // A collection opens in the grid, which changes the current collection and so rechecks
        // paste eligibility. A shortcut opens its editor in the config pane.
        if (item.intent == null) {
            presenter.openItem(item);
            refreshPasteState();
            updateConfigHint();
        }
        else {
            FragmentBuilder builder = ShortcutItemEditor.buildSegment(host);
            builder.putLong("itemId", item.id);
            replaceSegment(R.id.group_config, builder);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        GridView grid = findView(R.id.grid_main);

        // Switching to modal multi-choice and checking the pressed item starts the action mode
        // through the MultiChoiceModeListener callbacks. Returning true consumes the long press.
        grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        grid.setItemChecked(position, true);
        return true;
    }


    //----------------------------------------------------


    private void showDeleteConfirm() {
        host.logger.error(this, "SELECT_COLLECTION_DELETE");
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setTitle(getString(R.string.IconGallery_deleteDialog_title));
        fragment.setHtmlMessage(getString(R.string.CollectionEditor_deleteMessage));
        fragment.setPositiveTitle(getString(R.string.ALUtilities_gen_Delete));
        fragment.setNegativeTitle(getString(R.string.ALUtilities_gen_Cancel));
        // The tag given here is the name that onDeleteConfirmed checks for before deleting.
        fragment.show(manager.getFragmentManager(), "delete_collection_item");
    }

    // Decides whether the pending items may be pasted into the current collection
    private final Runnable pasteStateTask = new Runnable() {
        @Override
        public void run() {
            if (!presenter.isRoot()) {
                pasteEnabled = false;
            }
            else if (pasteMode == 1) {
                pasteEnabled = true;
            }
            else if (pasteMode == 2) {
                CollectionItem selected = presenter.getCurrentItem();

                long targetId = selected.id;
                pasteEnabled = true;
                ArrayList<Long> destinationIds = GlobalDbHelper
                        .fromServices(host)
                        .collections
                        .getAncestorIds(targetId);

                for (CollectionItem sourceItem: pendingItems) {
                    if (sourceItem.parentId == targetId ||
                            destinationIds.contains(sourceItem.id)) {
                        pasteEnabled = false;
                        break;
                    }
                }
            }

            // The UI update is posted through runOnMain so that view changes happen on the main
            // thread, whichever thread executeOnVisible uses to run the task.
            TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                @Override
                public void run() {
                    updatePasteUi();
                }
            });
        }
    };

    private void refreshPasteState() {
        // The check runs only while a paste is pending. The UI is updated at once with
        // pasteEnabled set to false, and again when the task finishes.
        if (pasteMode != 0) {
            pasteEnabled = false;
            adapter.getSelection().executeOnVisible(pasteStateTask);
        }
        updatePasteUi();
    }

    @Override
    public void onChanged() {
        // Presenter changes can alter the subtitle, the paste controls and whether the tags item
        // is shown, so both the action bar and the options menu are rebuilt.
        refreshActionBar();
        refreshOptionsMenu();
    }

    @Override
    public void run() {
        // This instance is the adapter's data-changed listener, so each data change re-evaluates
        // the empty-state view.
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (rootView != null) {
            // The empty view follows the adapter's selection, not the grid, so an empty search
            // result also shows it.
            boolean visible = adapter.getSelection().isEmpty();
            findView(R.id.group_empty).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePasteUi() {
        if (rootView != null) {

            // With no paste pending, the hint text shows and the paste bar is hidden. Otherwise
            // the reverse applies, and the label reads Copy for mode 1 and Move for mode 2.
            boolean noSelection = (pasteMode == 0);
            findView(R.id.text_hint).setVisibility(noSelection ? View.VISIBLE : View.GONE);
            findView(R.id.group_paste).setVisibility(noSelection ? View.GONE : View.VISIBLE);

            int modeResourceId = (pasteMode == 1 ?
                    R.string.ALUtilities_gen_Copy :
                    R.string.ALUtilities_gen_Move);

            String modeText = getString(modeResourceId) + " :";
            ((TextView)findView(R.id.text_pasteMode)).setText(modeText);

            findView(R.id.button_paste).setEnabled(pasteEnabled);

            // The FAB is suppressed while a paste is pending or an action mode is open.
            boolean isFabEnabled = (pasteMode != 0 ||
                    actionMode != null);

            scrollInspector.setSuppressed(isFabEnabled);

            FloatingActionMenu fabMenu = findView(R.id.fab_menu_collection);

            boolean isRoot = presenter.isRoot();
            // The import and create buttons are removed outside the isRoot state and added back at
            // indexes 0 and 1 on return. fabsExpanded stops them from being added or removed
            // twice.
            if (fabsExpanded && ! isRoot) {
                fabsExpanded = false;
                fabMenu.removeMenuButton(importButton);
                fabMenu.removeMenuButton(createButton);
            }
            else if (! fabsExpanded && isRoot) {
                fabsExpanded = true;
                fabMenu.addMenuButton(importButton, 0);
                fabMenu.addMenuButton(createButton, 1);
            }
        }
    }

    private void cancelPaste() {
        pasteMode = 0;
        // Resets mode to 0 and releases the captured items. pasteEnabled is left alone because
        // updatePasteUi hides the paste bar when the mode is 0.
        pendingItems = null;
        updatePasteUi();
    }

    public void updateConfigHint() {
        // Looks up the config pane directly, so the call is a no-op before the view exists and in
        // layouts without the pane.
        if (rootView != null && rootView.findViewById(R.id.group_config) != null) {
            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.CollectionEditor_noSelection));
        }
    }


    //----------------------------------------------------


    @Override
    public String getTitle() {
        // Returns no title, so only the presenter's subtitle names the current collection.
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return presenter.getTitle();
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The tags item is added only while the presenter is in the tags-selector state. onChanged
        // rebuilds the menu when that state changes.
        if (presenter.isTagsSelectorState()) {
            menu.add(Menu.NONE, R.id.action_setup_tag, Menu.NONE, R.string.CollectionEditor_tagsChange)
                    .setIcon(R.drawable.ic_action_tags)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        menu.add(Menu.NONE, R.id.action_view, Menu.NONE, R.string.CollectionEditor_optionSample)
                .setIcon(R.drawable.ic_action_sample)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }


    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_view) {
            // Shows the sample popup over the root view with the given background and text colors.
            presenter.showPopup(
                    manager.getRootView(),
                    Color.parseColor("#222222"),
                    Color.WHITE,
                    false);

        }
        else if (id == R.id.action_setup_tag) {
            presenter.showTagSelector(manager.getFragmentManager());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves the root intent as a URI under the same key that onAttached reads, so the next
        // attach reopens the same collection tree.
        String startIntent = presenter.getRootIntent().toUri(0);

        host.preferences.putString("843f7815-2654-47cd-8c9b-a2e4485d2e56", startIntent);
        ShortcutActions.getInstance(host).setPrimaryTarget((CollectionEditor)null);
    }
}
