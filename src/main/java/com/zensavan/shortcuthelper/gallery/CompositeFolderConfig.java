/*
 * Edits a shortcut that groups several folder paths into one item. onAttached builds or loads a
 * ShortcutEngine.Item from the fragment arguments and creates one ChildPathRow per stored path.
 * setRootView then binds the item to the views, so onAttached has to run first. Filter controls
 * for a name pattern, a date range and a size range change shortcut.filter directly through click
 * and fragment callbacks, which are routed by dialog tag and followed by refreshFilterViews.
 * saveToShortcut copies the view state back into the item before an intent is built or the item is
 * handed to the save segment.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.dialogs.SizeIntervalDialog;
import com.zensavan.shortcuthelper.engine.ShortcutEngine;
import com.zensavan.shortcuthelper.ui.xor.FileChooserFragment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ClickCallback;
import app.dialog.AlertDialogFragment;
import app.dialog.DateTimePickerDialog;
import app.segment.DynamicSaveSegment;
import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.storage.ThemeAttrCache;
import app.storage.ViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Segment that edits one composite folder shortcut; it is also its own intent provider for
 * ShortcutNameSegment and its own store for DynamicSaveSegment.
 */
public class CompositeFolderConfig extends Segment implements ShortcutNameSegment.ShortcutIntentProvider,
        CallbackController.ArgsCallback, CompoundButton.OnCheckedChangeListener,
        DynamicSaveSegment.Store, AdapterView.OnItemSelectedListener {

    /**
     * Rows in display order. onAttached adds the stored URIs, then any extra paths, then one blank
     * row. Rows with a blank path are dropped when saving.
     */
    private ArrayList<ChildPathRow> childPaths;

    /**
     * Whether the filter area is shown. When false, saveToShortcut sets shortcut.filter to null
     * even if a Filter object still exists, so hiding the filter discards it on the next save.
     */
    private boolean filterVisible;
    /**
     * True while the filter-mode spinner is at position 2. Here it only decides whether the
     * regular-list button is visible.
     */
    private boolean regularListSelected;
    private ShortcutEngine.Item shortcut;

    /**
     * Returns early until the root view exists, because every step reads a view. It copies the
     * name, the sub-folder mode, the filter fields and the paths, then the icon chosen in the
     * IconChooser attached by onAttached.
     */
    private void saveToShortcut() {
        if (rootView == null) {
            return;
        }

        EditText editText = findView(R.id.edit_shortcut_name);
        shortcut.name = editText.getText().toString();

        Spinner spinner = findView(R.id.spinner_subFoldersMode);
        shortcut.subFoldersMode = spinner.getSelectedItemPosition();

        // Hidden filter means no filter is stored, whatever values the Filter object still holds.
        if (!filterVisible) {
            shortcut.filter = null;
        }
        else {
            editText = findView(R.id.edit_filter_name);
            // Only reached when filterVisible is true, which showFilterArea sets after making sure
            // shortcut.filter exists; a filter loaded in onAttached also sets it.
            shortcut.filter.filterName = editText.getText().toString();
            spinner = findView(R.id.spinner_filterName);
            shortcut.filter.filterMode = spinner.getSelectedItemPosition();
        }

        // The local list shadows the field, and a fresh list is built on each call, so paths
        // removed or blanked in the UI do not survive in shortcut.uris.
        ArrayList<Uri> childPaths = new ArrayList<>();
        for (ChildPathRow pathRow : this.childPaths) {
            String path = pathRow.path;
            if (path != null && path.length() != 0) {

                if (!path.startsWith("file://")
                        && !path.startsWith("content://"))
                    path = "file://" + path;

                childPaths.add( Uri.parse(path) );

            }
        }
        shortcut.uris = childPaths;

        IconChooser drawables = IconChooser.find(this);
        shortcut.icon = drawables.getIcon();
    }

    /**
     * Keeps at least one blank row for new input. If every row has a non-empty path, a new row is
     * appended and its view inflated at once. Typing the first character into the only blank row
     * therefore creates another blank row below it.
     */
    private void ensureEmptyPathRow() {
        if (rootView == null) {
            return;
        }

        boolean noZeroRow = true;

        for (ChildPathRow childPath : childPaths) {
            String path = childPath.path;
            if (path == null || path.length() == 0) {
                noZeroRow = false;
            }
        }

        if (noZeroRow) {
            ChildPathRow row = new ChildPathRow();
            childPaths.add(row);
            row.addRow();
        }

    }

    /**
     * The add-filter button and the filter area are shown in turn. Filter fields are read only
     * when the area is visible, because shortcut.filter may be null when it is hidden.
     */
    private void refreshFilterViews() {
        findView(R.id.button_add_filter).setVisibility(filterVisible ? View.GONE : View.VISIBLE);
        findView(R.id.group_filterArea).setVisibility(filterVisible ? View.VISIBLE : View.GONE);

        if (filterVisible) {

            setDateText(R.id.text_fromDate, shortcut.filter.fromDate);
            setDateText(R.id.text_toDate, shortcut.filter.toDate);

            setSizeText(R.id.text_fromSize, shortcut.filter.fromSize);
            setSizeText(R.id.text_toSize, shortcut.filter.toSize);
        }
    }

    /**
     * Rows created in onAttached have no views yet, so each one is inflated here before a blank
     * row is ensured. This is called from setRootView once the root view exists.
     */
    private void updateChildPaths() {
        for (ChildPathRow childPath : childPaths) {
            childPath.addRow();
        }

        ensureEmptyPathRow();
    }

    /**
     * Formats a byte count through host.utils.formatCount, with the short bytes suffix string; a
     * null bound shows "-".
     */
    private void setSizeText(int resId, Long size) {
        TextView textView = findView(resId);
        if (size != null) {
            final String bytesSmall = host.getString(R.string.ALUtilities_count_bytes_small);
            String txt = host.utils.formatCount(size, false, bytesSmall);
            textView.setText(txt);
        }
        else
            textView.setText("-");
    }

    /**
     * Draws the filter area for the current state first, then wires the filter and regular-list
     * buttons to the annotated click callbacks.
     */
    private void setupButtons() {
        refreshFilterViews();

        int[] buttons = new int[] {
                R.id.button_add_filter, R.id.button_fromDate, R.id.button_toDate,
                R.id.button_pickSize, R.id.button_hideFilter, R.id.button_reqularList
        };

        setDefaultClickListeners(buttons);
    }

    /**
     * Builds the fragment arguments in one of two modes. A null id gets a fresh random UUID, the
     * "new" flag and the add title. An existing id is loaded through ShortcutEngine so that its
     * name becomes the title. The "data" branch of onAttached is not fed from here.
     */
    public static FragmentBuilder createArguments(Single single, String shortcutId) {
        FragmentBuilder fargs = new FragmentBuilder();

        fargs.setTag("SegmentCompositeFolderConfigIntent");
        fargs.setSegmentClass(CompositeFolderConfig.class);
        fargs.setMainSegmentName("SegmentCompositeFolderConfigIntent");
        fargs.setRootLayoutId(R.layout.segment_shortcut_compose_folder);

        if (shortcutId == null) {
            fargs.setTitle(single.getString(R.string.FileShortcut_compositeAdd));

            fargs.putString("id", UUID.randomUUID().toString());
            fargs.putBoolean("new", true);
        }
        else {
            ShortcutEngine engine = new ShortcutEngine(single);
            ShortcutEngine.Item shortcut = engine.getItem(shortcutId);
            fargs.setTitle(shortcut.name);

            fargs.putString("id", shortcutId);
        }

        return fargs;
    }

    /**
     * Shows a timestamp in milliseconds as a medium date with a short time in the default locale;
     * null shows "-".
     */
    private void setDateText(int textId, Long dateTimestamp) {
        TextView textView = findView(textId);
        if (dateTimestamp != null) {
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            textView.setText( fmt.format( new Date( dateTimestamp ) ) );
        }
        else {
            textView.setText("-");
        }
    }

    /**
     * The size dialog returns the lower bound in the key and the upper bound in the title, both as
     * decimal strings. A null string clears that bound. For example, key "1024" with a null title
     * gives fromSize 1024 and toSize null.
     */
    @FragmentCallback("9197c649-41fb-43ed-99ed-137deef4a142")
    public boolean onSizeEdited(CallbackController builder) {
        String bottomSize = builder.getKey();
        shortcut.filter.fromSize = bottomSize == null ?
                null : Long.valueOf( Long.parseLong(bottomSize) );

        String topSize = builder.getTitle();
        shortcut.filter.toSize = topSize != null ?
                Long.valueOf( Long.parseLong(topSize) ) : null;

        refreshFilterViews();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Passes the current fromDate as init_date only when one is set. The dialog tag is what
     * onDateSet and onDateCleared test to know that the result belongs to the lower bound.
     */
    @ClickCallback(R.id.button_fromDate)
    public boolean showFromDatePicker(CallbackController builder) {
        DateTimePickerDialog dateTimePicker = new DateTimePickerDialog();
        if (shortcut.filter.fromDate != null) {
            Bundle args = dateTimePicker.ensureArguments();
            args.putLong("init_date", shortcut.filter.fromDate);
        }
        dateTimePicker.show( manager.getFragmentManager(), "e5b92605-19da-4386-8cc1-d21cc7e58d7f" );
        return true;
    }

    /**
     * Same as the from-picker, but with its own tag, so results update toDate.
     */
    @ClickCallback(R.id.button_toDate)
    public boolean showToDatePicker(CallbackController builder) {
        DateTimePickerDialog dateTimePicker = new DateTimePickerDialog();
        if (shortcut.filter.toDate != null) {
            Bundle args = dateTimePicker.ensureArguments();
            args.putLong("init_date", shortcut.filter.toDate);
        }
        dateTimePicker.show( manager.getFragmentManager(), "27c64f34-cb3a-4aab-863e-fa351e3ba583" );
        return true;
    }

    /**
     * Routes a cleared date by picker tag; any other tag returns false so that other handlers can
     * take it.
     */
    @FragmentCallback("a97ae6ea-7249-4503-8708-93d167cb89bb")
    public boolean onDateCleared(CallbackController builder) {
        if (builder.hasName("e5b92605-19da-4386-8cc1-d21cc7e58d7f")) {
            shortcut.filter.fromDate = null;
            refreshFilterViews();
            return true;
        }
        else if (builder.hasName("27c64f34-cb3a-4aab-863e-fa351e3ba583")) {
            shortcut.filter.toDate = null;
            refreshFilterViews();
            return true;
        }
        return false;
    }

    /**
     * Resolves the item in this order. An id with "new" gives a fresh initialised item. An id
     * alone is loaded from ShortcutEngine. No id means the item is parsed from the serialized
     * "data" string, and an optional "bitmap" argument replaces its icon.
     */
    @Override
    protected void onAttached() {
        super.onAttached();

        childPaths = new ArrayList<>();

        String id = arguments.getString("id", null);
        if (id != null) {
            if (arguments.getBoolean("new")) {
                shortcut = new ShortcutEngine.Item();
                shortcut.init();
                shortcut.id = id;
            }
            else {
                ShortcutEngine engine = new ShortcutEngine(host);
                shortcut = engine.getItem(id);
            }
        }
        else {
            String data = arguments.getString("data");
            if (data != null) {
                shortcut = ShortcutEngine.Item.parse(data, null);

                Bitmap bmp = arguments.getParcelable("bitmap");
                if (bmp != null) {
                    shortcut.icon = bmp;
                }
            }
        }

        for (Uri path : shortcut.uris) {
            ChildPathRow row = new ChildPathRow();
            row.setPath( path.toString() );
            childPaths.add(row);
        }

        // Paths passed in by the caller are appended after the stored ones, and they are saved as
        // URIs like any typed path.
        ArrayList<String> extraPaths =
                arguments.getStringArrayList("extraPaths");
        if (extraPaths != null) {
            for (String path : extraPaths) {
                ChildPathRow row = new ChildPathRow();
                row.setPath(path);
                childPaths.add(row);
            }
        }

        // Trailing blank row for new input; its view is inflated later by updateChildPaths.
        childPaths.add(new ChildPathRow());

        // A loaded filter opens with the filter area already shown.
        filterVisible = shortcut.filter != null;

        // Falls back to the theme's composite-folder icon when the item carries no bitmap.
        IconChooser drawables = IconChooser.attach(this, R.id.imagebutton_icon);
        Bitmap icon = shortcut.icon;
        if (icon != null)
            drawables.setPreviewIcon(icon, 0);
        else
            drawables.setResourceIcon(R.attr.ic_folder_composite);

        // Wires the name field and the icon chooser to the name segment, which asks this class for
        // the intent through createIntent.
        ShortcutNameSegment loading = ShortcutNameSegment.create(this, this, drawables, R.id.edit_shortcut_name);
        loading.setAnalyticsEvent("ACTION_ADD_COMPOSITE_FOLDER_SHORTCUT");

        // Auto-saving through DynamicSaveSegment is set up only when the item has an id, so an
        // item built from serialized data alone is never stored by this path.
        if (id != null) {
            DynamicSaveSegment saver = new DynamicSaveSegment(this, null);
            saver.enableSave();
            saver.startSaving();
        }
    }

    /**
     * Turns the dialog's selected position into an index into the values array. The adapter's
     * names array and this values array must line up index by index. The chosen value replaces the
     * filter name text.
     */
    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onRegularListPicked(CallbackController builder) {
        if (builder.hasName("0e41c165-e966-4243-b93e-77f2fcdaec3e")) {
            Bundle args = builder.getResultBundle();
            int checkedIndex = args.getInt("adapter_selected_pos");

            Resources res = host.context.getResources();
            String[] listValues = res.getStringArray(R.array.FolderShortcut_regularListValues);

            EditText editText = findView(R.id.edit_filter_name);
            editText.setText(listValues[checkedIndex]);

            return true;
        }
        return false;
    }

    /**
     * The dialog tag matches the one onRegularListPicked checks. The dialog creates
     * RegularListAdapter from its class to build the rows.
     */
    @ClickCallback(R.id.button_reqularList)
    public boolean showRegularListDialog(CallbackController builder) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setAdapterClass(RegularListAdapter.class);
        dialog.setNegativeTitle( getString(R.string.ALUtilities_gen_Cancel) );
        dialog.show( manager.getFragmentManager(), "0e41c165-e966-4243-b93e-77f2fcdaec3e" );
        return true;
    }

    @ClickCallback(R.id.button_helpClose)
    public boolean showCloseOnSelectHelp(CallbackController builder) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle( getString(R.string.ALUtilities_gen_Help) );
        dialog.setMessage( getString(R.string.FolderShortcut_closeOnSelectHelp));
        dialog.setPositiveTitle( getString(R.string.ALUtilities_gen_Close) );
        dialog.show( manager.getFragmentManager(), "CloseOnSelectionHelpTag" );
        return true;
    }

    /**
     * The Filter object is kept, so showing the area again brings back its values unless a save
     * has run in between.
     */
    @ClickCallback(R.id.button_hideFilter)
    public boolean hideFilter(CallbackController builder) {
        filterVisible = false;
        refreshFilterViews();
        return true;
    }

    /**
     * Both checkbox states are written to preferences at once under fixed keys, which setRootView
     * reads back as the defaults for the next edit.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.checkbox_closeOnSelect) {
            host.preferences.putBoolean("9424e70e-9705-42a0-862b-f99f60ce1870", isChecked);
        }
        else if (buttonView.getId() == R.id.checkbox_directShortcut) {
            host.preferences.putBoolean("36fd086c-5436-479e-b8de-38022a74d8cb", isChecked);
        }
    }

    /**
     * Position 2 of the filter-mode spinner is the one that offers the regular-list picker.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.spinner_filterName) {
            regularListSelected = position == 2;

            int visibility = regularListSelected ? View.VISIBLE : View.GONE;
            findView(R.id.button_reqularList).setVisibility(visibility);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Saves the views into the item first so that the intent matches the screen. In direct mode
     * the whole serialized item travels in the intent; otherwise only the id is sent, so the item
     * must already be stored.
     */
    @Override
    public Intent createIntent(boolean forcedToTagView) {
        saveToShortcut();

        final String compositeActionName = "shortcuthelper.intent.action.OPEN_FOLDER";
        Intent intent = new Intent(compositeActionName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        CheckBox checkBox = findView(R.id.checkbox_directShortcut);
        if (checkBox.isChecked()) {
            // serialize data
            intent.putExtra("extra_composite_data", shortcut.getData());
        }
        else {
            intent.putExtra("extra_composite_id", shortcut.id);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        CheckBox closeOnSelect = findView(R.id.checkbox_closeOnSelect);
        intent.putExtra("extra_bool", closeOnSelect.isChecked());
        return intent;
    }

    /**
     * Part of the save-segment contract: it refreshes the item from the views and returns the live
     * instance, not a new one.
     */
    @Override
    public Object load(String url) {
        saveToShortcut();
        return shortcut;
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem deleteItem = menu.add(0, R.id.action_delete, 0, R.string.ALUtilities_gen_Delete);
        deleteItem.setIcon(R.drawable.ic_action_delete);
        deleteItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * super.setRootView must run first so that findView works. The close-on-select default is
     * true. The direct-shortcut checkbox defaults to false and is shown only when an id exists;
     * without one its group is hidden.
     */
    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);

        EditText editText = findView(R.id.edit_shortcut_name);
        editText.setText(shortcut.name);

        int[] buttons = new int[] {
                R.id.button_helpClose, R.id.button_helpDirect
        };
        setDefaultClickListeners(buttons);

        CheckBox checkBox = findView(R.id.checkbox_closeOnSelect);
        // The listener is set before setChecked, so restoring the stored value also writes that
        // same value back through onCheckedChanged.
        checkBox.setOnCheckedChangeListener(this);

        final String closeOnSelectCheckedKey = "9424e70e-9705-42a0-862b-f99f60ce1870";
        boolean checked = host.preferences.getBoolean(closeOnSelectCheckedKey, true);
        checkBox.setChecked(checked);

        checkBox = findView(R.id.checkbox_directShortcut);
        String id = arguments.getString("id", null);
        if (id != null) {
            checkBox.setOnCheckedChangeListener(this);

            final String directShortcutCheckedKey = "36fd086c-5436-479e-b8de-38022a74d8cb";
            checked = host.preferences.getBoolean(directShortcutCheckedKey, false);
            checkBox.setChecked(checked);
        }
        else {
            findView(R.id.group_directShortcut).setVisibility(View.GONE);
        }

        Spinner spinner = findView(R.id.spinner_subFoldersMode);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                manager.activity, R.array.FolderShortcut_subFolderModes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setSelection(shortcut.subFoldersMode);

        spinner = findView(R.id.spinner_filterName);
        adapter = ArrayAdapter.createFromResource(
                manager.activity, R.array.FolderShortcut_filterModes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The listener is attached before the stored filter mode is selected. Button visibility is
        // also set directly, so it is right without waiting for a selection event.
        spinner.setOnItemSelectedListener(this);
        if (shortcut.filter != null) {
            spinner.setSelection(shortcut.filter.filterMode);
            regularListSelected = shortcut.filter.filterMode == 2;

            int visibility = regularListSelected ? View.VISIBLE : View.GONE;
            findView(R.id.button_reqularList).setVisibility(visibility);

            editText = findView(R.id.edit_filter_name);
            editText.setText( shortcut.filter.filterName );
        }
        // Paths are inflated before setupButtons, and setupButtons draws the filter area for the
        // loaded item.
        updateChildPaths();
        setupButtons();
    }

    @Override
    public void applyTo(FragmentBuilder fragmentBuilder) {
        // Stores a fixed tag_id of 1 in the builder.
        fragmentBuilder.putLong("tag_id", 1L);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        // Clearing the name field means that a later saveToShortcut stores an empty name, and
        // remove returns without saving when the name is empty. The item is then deleted from the
        // engine and the back-press handler is set.
        if (item.getItemId() == R.id.action_delete) {
            EditText editText = findView(R.id.edit_shortcut_name);
            editText.setText("");

            new ShortcutEngine(host).delete(shortcut.id);
            setBackPressHandler();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the Filter lazily on first use, so callers that run while the area is visible can
     * dereference shortcut.filter.
     */
    @ClickCallback(R.id.button_add_filter)
    public boolean showFilterArea(CallbackController builder) {
        filterVisible = true;
        if (shortcut.filter == null) {
            shortcut.filter = new ShortcutEngine.Filter();
        }
        refreshFilterViews();
        return true;
    }

    @FragmentCallback("cfbef4a4-cf67-4d9c-9755-7f303ac85996")
    public boolean onDateSet(CallbackController builder) {
        // Same tag split as onDateCleared: the from-picker tag sets fromDate and the to-picker tag
        // sets toDate, using the millisecond timestamp from getTime().
        if (builder.hasName("e5b92605-19da-4386-8cc1-d21cc7e58d7f")) {
            shortcut.filter.fromDate = builder.getTime();
            refreshFilterViews();
            return true;
        }
        else if (builder.hasName("27c64f34-cb3a-4aab-863e-fa351e3ba583")) {
            shortcut.filter.toDate = builder.getTime();
            refreshFilterViews();
            return true;
        }
        return false;
    }

    /**
     * Despite its name, this writes the item through ShortcutEngine.save unless its name is empty.
     * It then takes persistable read and write grants for content URIs on KitKat and later.
     */
    @Override
    public void remove(String url) {
        if (shortcut.name.length() == 0)
            return;

        ShortcutEngine engine = new ShortcutEngine(host);
        engine.save(shortcut);

        for (Uri uri : shortcut.uris) {
            String strUri = uri.toString();
            if (strUri.startsWith("content://")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    ContentResolver cr = host.context.getContentResolver();
                    cr.takePersistableUriPermission( uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                catch (Exception ex) {}
            }
        }
    }

    /**
     * The file chooser sends back the UUID of the row that opened it. Only the matching row's path
     * field is updated, and false is returned when no row has that UUID.
     */
    @FragmentCallback("05d6b6cc-a135-4f1e-bedf-da8b335057f7")
    public boolean onChildPathChanged(CallbackController builder) {
        for (ChildPathRow row : childPaths) {
            if ( row.rowId.equals( builder.getUuid() ) ) {
                row.setPath( builder.getKey() );
                return true;
            }
        }
        return false;
    }

    /**
     * Current bounds travel as decimal strings under bottom_size and top_size, and each is left
     * out when it is null. The result comes back through onSizeEdited.
     */
    @ClickCallback(R.id.button_pickSize)
    public boolean showSizePicker(CallbackController builder) {
        DialogFragment dialog = new SizeIntervalDialog();

        Bundle args = new Bundle();
        Long bottomSize = shortcut.filter.fromSize;
        if (bottomSize != null) {
            args.putString("bottom_size", Long.toString(bottomSize) );
        }

        Long topSize = shortcut.filter.toSize;
        if (topSize != null) {
            args.putString("top_size", Long.toString(topSize) );
        }
        dialog.setArguments(args);

        dialog.show( manager.getFragmentManager(), "some dialog" );
        return true;
    }

    /**
     * Returns a new Item built from the current shortcut through its one-argument constructor.
     * Unlike load, it does not read the views first.
     */
    @Override
    public Object save(String url) {
        return new ShortcutEngine.Item(shortcut);
    }

    @ClickCallback(R.id.button_helpDirect)
    public boolean showDirectShortcutHelp(CallbackController builder) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle( getString(R.string.ALUtilities_gen_Help) );
        dialog.setMessage( getString(R.string.FolderShortcut_compositeDirectHelp));
        dialog.setPositiveTitle( getString(R.string.ALUtilities_gen_Close) );
        dialog.show( manager.getFragmentManager(), "DirectShortcutHelpTag" );
        return true;
    }

    /**
     * One entry in the path list. rowId routes file-chooser results back to this row, and addRow
     * creates its views. run fills the text and only then starts watching edits.
     */
    private class ChildPathRow implements View.OnClickListener, TextWatcher, Runnable {

        private UUID rowId;
        private EditText pathEdit;
        private String path;

        {
            // A random id per instance, so rows stay distinct even when their paths are equal.
            rowId = UUID.randomUUID();
        }

        /**
         * Opens the folder chooser in folder-selection mode and passes rowId so that
         * onChildPathChanged can find this row.
         */
        @Override
        public void onClick(View v) {
            FragmentBuilder fb =
                    FileChooserFragment.newBuilder( getString(R.string.Global_selectFolderTitle) );
            fb.putSerializable("param.uuid.objectID", rowId);
            fb.putString("hint_message",
                    getString(R.string.Global_selectFolderHint));
            fb.putString("help_message",
                    getString(R.string.FolderShortcut_compositeAddFolderHelp));
            fb.putBoolean("select_folder_mode", true);

            fb.addTo( manager.getFragmentManager() );
        }

        /**
         * Inflates the row into group_childPaths and wires the select button. Setting the text is
         * posted to the main thread through run, where the watcher is added after the text is set,
         * so the initial text does not fire afterTextChanged.
         */
        public void addRow() {
            ViewGroup groupChildPaths = findView(R.id.group_childPaths);

            LayoutInflater inflater = LayoutInflater.from( groupChildPaths.getContext() );
            View groupView = inflater.inflate(R.layout.group_child_paths, groupChildPaths, false);
            pathEdit = groupView.findViewById(R.id.edit_path);

            ImageView imageButton = groupView.findViewById(R.id.button_select);
            imageButton.setOnClickListener(this);
            imageButton.setImageResource( manager.resolveResourceId(R.attr.ic_mark_activation) );

            groupChildPaths.addView(groupView);
            TaskExecutor.INSTANCE.runOnMain(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        /**
         * Every edit updates the stored path and may append a new blank row through
         * ensureEmptyPathRow.
         */
        @Override
        public void afterTextChanged(Editable s) {
            path = s.toString();
            ensureEmptyPathRow();
        }

        public void setPath(String path) {
            if (path.startsWith("file://")) {
                path = path.substring(7);
            }
            this.path = path;
        }

        @Override
        public void run() {
            pathEdit.setText(path);
            pathEdit.addTextChangedListener(this);
        }

    }

    /**
     * Rows for the regular-list dialog. Names come from a string array read through
     * Single.instance, and icons are theme attributes matched to names by position.
     */
    public static class RegularListAdapter extends BaseAdapter {

        private int[] icons;
        private String[] names;
        private ThemeAttrCache themeCache;

        {
            icons = new int[] {

                    R.attr.ic_fa_file_archive, R.attr.ic_fa_file_audio, R.attr.ic_fa_file_epub,
                    R.attr.ic_fa_file_disk, R.attr.ic_fa_file_document,
                    R.attr.ic_fa_file_application, R.attr.ic_fa_file,
                    R.attr.ic_fa_file_image, R.attr.ic_fa_file_audio, R.attr.ic_fa_file_video
            };

            // get names
            Single single = Single.instance;
            Resources res = single.context.getResources();
            names = res.getStringArray(R.array.FolderShortcut_regularListNames);

            themeCache = new ThemeAttrCache();
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            // All rows return id 0; the dialog reports its choice by position instead.
            return 0;
        }

        /**
         * Each name holds two parts split at "\n": the first becomes the main line, and the second
         * the sub line of up to two lines, ellipsized at the end. For example, "A\nB" shows A
         * above B.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView;
            if (convertView != null)
                rootView = convertView;
            else {
                LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
                rootView = inflater.inflate(R.layout.util_cell_two_lines, parent, false);
            }

            String name = names[position];
            String[] lines = name.split("\n");

            // ViewHolder.obtain caches lookups on the recycled view, so repeated findView calls on
            // the same row are cheap.
            ViewHolder holder = ViewHolder.obtain(rootView);

            TextView textView = holder.findView(R.id.text_main);
            textView.setText( lines[0] );

            textView = holder.findView(R.id.text_second);
            textView.setSingleLine(false);
            textView.setMaxLines(2);
            textView.setEllipsize( TextUtils.TruncateAt.END );

            textView.setText( lines[1] );

            ImageView imageView = holder.findView(R.id.icon_main);
            // The icon is a theme attribute, resolved to a drawable id through the cache for the
            // parent's context.
            imageView.setImageResource(
                    themeCache.getResourceId(parent.getContext(), icons[position]) );

            return rootView;
        }

    }

}
