/*
 * Browses a folder inside a dialog segment. A FileListAdapter lists the entries of a file path, a
 * document tree or a composite item, and this class wires the toolbar, search panel, popups and
 * selection actions around it. onAttached creates the adapter, popups, child search segment and
 * tooltips. setRootView then themes and fills the views, so it depends on those objects already
 * existing. Tapping an entry either enters a folder or dispatches that entry's URI and may close
 * the dialog, while selection mode enables per-item actions through a ToggleGroup. Confirmation
 * and name dialogs report back through onDialogResult, which runs the delete, rename, folder
 * creation or composite integration.
 */
package com.zensavan.shortcuthelper.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.dialogs.FolderSizeDialog;
import com.zensavan.shortcuthelper.engine.ShortcutEngine;
import com.zensavan.shortcuthelper.ui.FileListAdapter;
import com.zensavan.shortcuthelper.ui.SelectableCollectionAdapter;
import com.zensavan.shortcuthelper.view.AutoFitRecyclerView;
import com.zensavan.shortcuthelper.view.FileSettingsPopup;
import com.zensavan.shortcuthelper.view.ViewTypePopup;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.ClickCallback;
import com.pchmn.materialchips.util.ViewUtil;
import app.dialog.AlertDialogFragment;
import app.dialog.NavigationManager;
import app.progress.AnimatedProgressBar;
import app.sectionlist.AsyncDataList;
import app.sectionlist.FileEntry;
import app.segment.DialogLayoutParams;
import app.segment.FragmentBuilder;
import app.segment.SearchSegment;
import app.segment.Segment;
import app.storage.BitmapScaler;
import app.storage.ToggleGroup;
import app.storage.TooltipHelper;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Segment shown in the dialog to browse a folder
 */
public class FolderBrowserFragment extends Segment
	implements NavigationManager.BackHandler
		, View.OnLongClickListener
		, FileListAdapter.Listener
		, CallbackController.ArgsCallback
		, SelectableCollectionAdapter.SelectionListener
		, Animation.AnimationListener {

	/**
	 * Dialog tags double as the names onDialogResult tests with hasName to find out which dialog
	 * answered, so each tag must stay distinct.
	 */
	private static final String DIALOG_DELETE_ACTION_TAG = "SDF_delete_dialog";

	/**
	 * Key of the tapped row index in the composite dialog's result bundle. Row 0 is the "add new
	 * composite" entry, and composites start at row 1.
	 */
	private static final String EXTRA_SELECTED_POS = "adapter_selected_pos";
	private static final String DIALOG_RENAME_ACTION_TAG = "SDF_rename_dialog";
	private static final String DIALOG_CREATE_FOLDER_TAG = "SDF_new_folder_dialog";
    private static final String DIALOG_ADD_TO_COMPOSITE = "SDF_add_to_composite_dialog";
	/**
	 * Extra that carries the selected entries, as file paths or URI strings, in the composite
	 * integration intent.
	 */
	private static final String EXTRA_COMPOSITE_DATA = "extra_composite_data";

    /**
     * Mode handed to ViewTypePopup in onAttached.
     */
    private static final int MODE_FILEBROWSER = 0;

	/**
	 * Pixel size of the buttons made by addActionButton, shared by every instance. It is -1 until
	 * the first button is built, then 48dp converted to pixels.
	 */
	private static int iconSize = -1;

	private static final String PARAM_FOLDER = "folder_path";
	private static final String PARAM_COMPOSITE = "composite_data";
	/**
	 * Preference key for whether the collapsible action bar is expanded. onAttached reads it and
	 * onToggleSearch writes it.
	 */
	private static final String PREF_EXPAND_ACTIONS = "2d31ce57-6973-4936-ab6e-32e01b1ae233";
	/**
	 * Store key whose string value is a layout URI, parsed into DialogLayoutParams by
	 * loadThemeColors.
	 */
	public static final String PREF_DIALOG_LAYOUT = "dialogLayout";
	public static final String EXTRA_FOLDER = "extra_folder";
	/**
	 * Argument key. When this argument is present, a long press on the title area dispatches its
	 * value as a callback name.
	 */
	private static final String PARAM_LONG_TAB_ACTION = "title_long_tap_action";

	private FileListAdapter adapter;
	private int textColor;
	private int backgroundColor;
	private BitmapScaler iconRenderer;
	/**
	 * Last value reported by onModeChanged, kept so updateEmptyState can reapply it once views
	 * exist.
	 */
	private boolean emptyStateVisible;
	private ViewTypePopup viewTypeHelper;
	private FileSettingsPopup fileSettingsPopup;
	/**
	 * Whether the collapsible action bar is shown in narrow layouts. It is restored from
	 * preferences in onAttached and flipped by onToggleSearch.
	 */
	private boolean actionsExpanded;
	/**
	 * True when the screen width exceeds wideScreenWidth. Buttons then go into
	 * group_container_actions1, and the collapsible bar and its "more" toggle are hidden.
	 */
	private boolean wideLayout;
	/**
	 * Width threshold in pixels, shared by every instance. The initial 20 is overwritten with
	 * 480dp in onAttached before setRootView compares against it. For example, at density 2.0 the
	 * threshold is 960, so a 1080px-wide screen counts as wide.
	 */
	private static int wideScreenWidth = 20;
	private TooltipHelper tooltips;
	private SearchSegment searchPanel;
	/**
	 * Set when the layout params carry flag 8. In that case the title, search field and adapter
	 * text also get textColor.
	 */
	private boolean customColors = false;
	/**
	 * Action buttons of selection mode, each created in onAttached with a number (1 for rename and
	 * shortcut, 0 for the rest).
	 */
	private ToggleGroup actionsBar;

	/**
	 * Action callback to share items
	 */
	@ClickCallback(R.id.button_action_share)
	public boolean onShareAction(CallbackController args) {
		// Resolves one URI per selected entry, in selection order, so index 0 of uris belongs to
		// index 0 of selected.
		ArrayList<FileEntry> selected = adapter.getSelectedItems();
		ArrayList<Uri> uris = new ArrayList<>();
		for(FileEntry entry : selected) {
			uris.add(adapter.resolveUri(entry));
		}

		Intent intent = new Intent();
		// One item is sent with ACTION_SEND and the MIME type derived from its path. Any other
		// count goes out as ACTION_SEND_MULTIPLE with the wildcard type.
		if (uris.size() == 1) {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			String mimeType = host.utils.getMimeType(selected.get(0).path);
			intent.setType(mimeType);
		}
		else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.setType("*/*");
		}

		// Wraps the intent in a chooser titled with the Share string, and starts it from the
		// manager's activity.
		manager.activity.startActivity(Intent.createChooser(intent, getString(R.string.ALUtilities_gen_Share)));
		return true;
	}

	/**
	 * Shows the dialog that asks for the name of a new folder
	 * @param folderName initial text of the edit field
	 */
	private void showNewFolderDialog(String folderName) {
		AlertDialogFragment folderDialog = new AlertDialogFragment();
		folderDialog.setTitle(getString(R.string.FolderShortcut_createDialog_title));
		folderDialog.setMessage(getString(R.string.FolderShortcut_createDialog_message));
		folderDialog.setPositiveTitle(getString(R.string.ALUtilities_gen_Create));
		folderDialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Cancel));
		// Prefills the input field. onDialogResult reopens this dialog with the rejected text when
		// validation fails, so the user can correct it.
		folderDialog.setEditText(folderName);
		folderDialog.show(manager.activity.getFragmentManager(), DIALOG_CREATE_FOLDER_TAG);
	}

	/**
	 * Method to delete the selected items in the background
	 */
	private void deleteSelectedItems() {
		// URIs are resolved before the task is created, so index i refers to the same entry in
		// both selected and uris inside load().
		final ArrayList<FileEntry> selected = adapter.getSelectedItems();
		final ArrayList<Uri> uris = new ArrayList<>();
		for (FileEntry entry : selected) {
			uris.add(adapter.resolveUri(entry));
		}

		adapter.getSelection().fill(new AsyncDataList.FillTask() {
			@Override
			protected void load() {
				for (int i = 0; i < selected.size(); ++i) {
					Uri uri = uris.get(i);
					boolean success = false;
					// File URIs are deleted through host.utils. Other URIs use DocumentsContract
					// on KitKat and later. On older releases a non-file URI stays unsuccessful and
					// is only logged.
					if(FileListAdapter.isFileUri(uri)) {
						File dstFile = new File(uri.getPath());
						success = host.utils.deleteFile(dstFile, false);
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						try {
							ContentResolver contentResolver = host.context.getContentResolver();
							success = DocumentsContract.deleteDocument(contentResolver, uri);
						} catch (FileNotFoundException ex) {
							host.logger.logException("Exception while remove the document", ex);
						}
					}
					// Only entries that were actually deleted are removed from the list, by key.
					// Failed ones stay listed.
					if (success) {
						remove(selected.get(i).getKey());
					}
					else {
						host.logger.warn(this, "Fail to remove item with Uri: " + uri);
					}
				}
			}
		});

	}

	/**
	 * Rename dialog to request a new name for the selected item
	 * @param name to store in dialog
	 */
	private void showRenameDialog(String name) {
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setTitle(getString(R.string.ALUtilities_gen_Rename));
		dialog.setPositiveTitle(getString(R.string.ALUtilities_gen_Rename));
		dialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Cancel));
		dialog.setEditText(name);
		dialog.show(manager.activity.getFragmentManager(), DIALOG_RENAME_ACTION_TAG);
	}

	/**
	 * Helper method to extract theme colors
	 */
	private void loadThemeColors() {
		DialogLayoutParams params = new DialogLayoutParams();
		// Reads the stored layout URI and lets DialogLayoutParams parse it.
		String uri = (String) host.getStore(manager.getFragmentManager()).getValue(PREF_DIALOG_LAYOUT, String.class);
		params.loadFromUri(host, uri);
		// Flag 8 selects custom colors taken from the params. Otherwise the colors come from the
		// night-mode setting below.
		if (params.hasFlag(8)) {
			customColors = true;
			textColor = params.getDimColor();
			backgroundColor = params.getBackgroundAlpha();
		} else {
			// The "exT" extra holds the night mode setting, and "0" is used when it is absent.
			int nightMode = Integer.parseInt(params.getExtra("exT", "0"));
			int uiMode = manager.activity.getResources().getConfiguration().uiMode;
			// mode 3 follows the system night mode and falls back to mode 2 outside of it
			int effectiveMode = nightMode == 3 && (uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES ? 2 : nightMode;
			// Only effective mode 2 gives dark gray text on white. For example, nightMode 3 while
			// the system is in night mode stays 3 and falls to the else branch, giving white on
			// #424242, as 0 and 1 also do.
			if (effectiveMode == 2) {
				textColor = Color.DKGRAY;
				backgroundColor = Color.WHITE;
			}
			else {
				textColor = Color.WHITE;
				backgroundColor = Color.parseColor("#424242");
			}
		}
	}

	@Override
	protected void setRootView(View rootView) {
		super.setRootView(rootView);

		// Colors must be known before any drawable is built, because setButtonDrawable and
		// addActionButton tint every icon with textColor.
		loadThemeColors();
		// manager.size may be null. The width then counts as 0, so the layout is never wide.
		Point screenSize = manager.size;
		int width = screenSize == null ? 0 : screenSize.x;
		wideLayout = width > wideScreenWidth;

		// Wide layouts put the extra buttons into the first container, narrow ones into the
		// collapsible bar's container.
		int containerActionsId = wideLayout ?
			R.id.group_container_actions1 : R.id.group_container_actions2;

		if (wideLayout) {
			// The "more" toggle is hidden because animateActionsBar keeps the collapsible bar gone
			// in wide layouts anyway.
			findView(R.id.button_more).setVisibility(View.GONE);
		}

		setButtonDrawable(R.id.button_back, R.drawable.util_menu_back);

		setButtonDrawable(R.id.button_action_delete, R.drawable.ic_action_delete);
		setButtonDrawable(R.id.button_action_rename, R.drawable.ic_action_rename);
		setButtonDrawable(R.id.button_action_shortcut, R.drawable.ic_action_shortcut);

		setButtonDrawable(R.id.button_action_details, R.drawable.ic_action_details);
		setButtonDrawable(R.id.button_more, R.drawable.ic_action_more);

		setButtonDrawable(R.id.button_action_share, R.drawable.ic_action_share);
		setButtonDrawable(R.id.button_search_apply, R.drawable.ic_action_check);

		setButtonDrawable(R.id.button_action_add_composite, R.drawable.ic_action_add_to_composite);
		// These buttons are created at runtime with fixed ids. They must exist before
		// setDefaultClickListeners below registers listeners by those ids.
		addActionButton(containerActionsId, R.id.button_help, R.drawable.util_action_help);
		addActionButton(containerActionsId, R.id.button_check_all, R.drawable.ic_action_check_all);
		addActionButton(containerActionsId, R.id.button_add, R.drawable.ic_action_add);
		addActionButton(containerActionsId, R.id.button_view, R.drawable.ic_action_view);
		addActionButton(containerActionsId, R.id.button_settings, R.drawable.ic_action_settings);

		updateSearchIcon();

		// Attaches the tooltips registered in onAttached to the freshly set root view.
		tooltips.attachTo(rootView);

		findView(R.id.view_titleDelimiter).setBackgroundColor(textColor);
		findView(R.id.view_footerDelimiter).setBackgroundColor(textColor);

		if (customColors) {
			TextView viewTitle = findView(R.id.text_title);
			EditText searchText = findView(R.id.edit_search);
			viewTitle.setTextColor(textColor);
			searchText.setTextColor(textColor);
		}

		// The adapter is themed before the progress bar reads adapter.getColor(), so the tint
		// follows the text color that was set.
		adapter.setTheme(backgroundColor);
		if (customColors) {
			adapter.setColor(textColor);
		}

		ProgressBar progress;

		// API 21 and later tint the layout's progress bar with the adapter color. Older releases
		// replace it with an AnimatedProgressBar that is 9dp tall, shifted 7dp up, has 10dp side
		// margins and starts hidden.
		if (Build.VERSION.SDK_INT >= 21) {
			// use native tint list
			progress = findView(R.id.progress_horizontal);
			int tintColor = adapter.getColor();
			progress.setIndeterminateTintList(ColorStateList.valueOf(tintColor));
		} else {
			progress = new AnimatedProgressBar(manager.activity);

			// remove native progress
			ProgressBar nativeProgress = findView(R.id.progress_horizontal);
			ViewGroup viewGroup = (ViewGroup) nativeProgress.getParent();
			viewGroup.removeView(nativeProgress);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtil.dpToPx( 9));
			int offsetX = ViewUtil.dpToPx( 10);
			int offsetY = ViewUtil.dpToPx(-7);
			lp.setMargins(offsetX, offsetY, offsetX, 0);
			progress.setLayoutParams(lp);
			progress.setVisibility(View.GONE);

			viewGroup.addView(progress);
		}

		// The selection list receives the progress bar, whichever of the two it is.
		adapter.getSelection().setProgressBar(progress);

		TextView viewTitle = findView(R.id.text_title);
		String title = arguments.getString("title");
		// Without a "title" argument the generic select-file string is shown.
		viewTitle.setText(title == null ? host.getString(R.string.ALUtilities_FileBrowserFragment_SelectFile) : title);

		setDefaultClickListeners(R.id.button_back, R.id.button_search
				, R.id.button_view, R.id.button_settings
				, R.id.button_check_all, R.id.button_action_delete
				, R.id.button_action_rename, R.id.button_action_shortcut
				, R.id.button_action_share, R.id.button_action_details
				, R.id.button_help, R.id.button_add
				, R.id.button_more, R.id.button_search_apply
				, R.id.button_action_add_composite
		);

		// Applies subtitle and header state now that the root view exists. Earlier adapter
		// callbacks returned early while rootView was null.
		onChanged();

		String longAction = arguments.getString(PARAM_LONG_TAB_ACTION, null);
		// The long-press listener is attached only when the action argument exists, which is what
		// onLongClick relies on.
		if (longAction != null) {
			View titleArea = findView(R.id.group_titleArea);
			titleArea.setOnLongClickListener(this);
		}

		AutoFitRecyclerView items = findView(R.id.recycleView);
		RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
		items.setItemAnimator(animator);
		items.setAdapter(adapter);

		// Passing false applies the stored expanded state without animation.
		animateActionsBar(false);
		updateAddButtonVisibility();
	}

	/**
	 * Method to determine visibility of the "Add" button
	 */
	private void updateAddButtonVisibility() {
		// May be called from adapter navigation before any view exists. In that case nothing is
		// updated.
		if (rootView == null) {
			return;
		}

		Uri uri = adapter.getCurrentUri();
		boolean hasWriteAccess = false;
		// A null current URI leaves write access false, so the add button is hidden. File URIs are
		// checked with File.canWrite, others through DocumentFile.
		if (uri != null) {
			if (FileListAdapter.isFileUri(uri)) {
				File folder = new File(uri.getPath());
				hasWriteAccess = folder.canWrite();
			}
			else  {
				DocumentFile uriHelper = DocumentFile.fromSingleUri(host.context, uri);
				hasWriteAccess = uriHelper.canWrite();
			}
		}
		findView(R.id.button_add).setVisibility(hasWriteAccess ? View.VISIBLE : View.GONE);
	}

	@ClickCallback(R.id.button_action_add_composite)
	public boolean onAddCompositeAction(CallbackController args) {
		ArrayList<String> names = new ArrayList<>();
		ArrayList<Bitmap> iconList = new ArrayList<>();

		// The first row is the "add new composite" entry, so every composite sits one position
		// later in the dialog than in getItems(); onDialogResult subtracts one to map back.
		names.add(getString(R.string.FileShortcut_compositeAdd));
		// names and iconList are parallel lists. Every composite adds exactly one name and one
		// icon so the dialog rows stay aligned.
		BitmapScaler renderer = new BitmapScaler(manager.activity);
		renderer.setAttributeId(R.attr.ic_composite_add);
		iconList.add(renderer.build());

		ShortcutEngine engine = new ShortcutEngine(host);
		// onDialogResult fetches this list again and maps the tapped row back into it. The mapping
		// holds only while both calls return the same items in the same order.
		List<ShortcutEngine.Item> composites = engine.getItems();
		for (ShortcutEngine.Item composite : composites) {
			names.add(composite.name);

			// Composites without their own bitmap get the themed default composite folder icon.
			Bitmap icon = composite.icon;
			if (icon != null) {
				iconList.add(icon);
			}
			else {
				renderer = new BitmapScaler(manager.activity);
				renderer.setAttributeId(R.attr.ic_folder_composite);
				iconList.add(renderer.build());
			}
		}

		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setTitle(getString(R.string.FolderShortcut_integrateCompositeTitle));
		dialog.setAdapterNames(names);
		dialog.setAdapterBitmaps(iconList);
		dialog.show(manager.getFragmentManager(), DIALOG_ADD_TO_COMPOSITE);
		return true;
	}

	/**
	 * Method used to toggle visibility of the toolbar group
	 * @param shown if true then the change is animated
	 */
	private void animateActionsBar(boolean shown) {
		// Three states. Wide layout always hides the bar. Expanded shows it and scrolls to its
		// right end. Collapsed hides it. The shown flag chooses between animating and applying at
		// once.
		View actionsBar = findView(R.id.group_containerActions);

		if (wideLayout) {
			actionsBar.setVisibility(View.GONE);
		}
		else if (actionsExpanded) {
			actionsBar.setVisibility(View.VISIBLE);
			if (shown) {
				// Expands vertically from scale 0 to 1 over 300 ms, then scrolls to the right end
				// so the last buttons are in view.
				actionsBar.setScaleY(0);
				actionsBar.animate().scaleY(1).setDuration(300)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							HorizontalScrollView scroll = findView(R.id.scroll_containerActions);
							scroll.fullScroll(View.FOCUS_RIGHT);
						}
					});
			} else {
				HorizontalScrollView scroll = findView(R.id.scroll_containerActions);
				// Without animation the scroll waits for the next layout pass, when child widths
				// are known. The listener removes itself so it fires only once.
				scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						scroll.removeOnLayoutChangeListener(this);
						scroll.fullScroll(View.FOCUS_RIGHT);
					}
				});
			}
		} else {
			if (shown) {
				// Collapses over 300 ms and sets GONE only after the animation ends, so the shrink
				// stays visible.
				actionsBar.animate().scaleY(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						actionsBar.setVisibility(View.GONE);
					}
				});
			} else {
				actionsBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Only the title area is handled. Its listener exists only when PARAM_LONG_TAB_ACTION was
		// given, so the dispatched name is not null.
		if (v.getId() == R.id.group_titleArea) {
			String helpAction = arguments.getString(PARAM_LONG_TAB_ACTION);
			getCallbackController().dispatch(helpAction);
			return true;
		}
		return false;
	}

	/**
	 * Helper method to switch between the header and the selection actions and to update the back icon
	 */
	private void updateHeaderState() {
		// Selection mode swaps the title header for the action group.
		if (adapter.isSelectionMode()) {
			findView(R.id.group_header).setVisibility(View.GONE);
			findView(R.id.group_actions).setVisibility(View.VISIBLE);
		}
		else {
			findView(R.id.group_header).setVisibility(View.VISIBLE);
			findView(R.id.group_actions).setVisibility(View.GONE);
		}

		// Shows a back arrow whenever goBack has something to undo, and a close icon otherwise,
		// matching what onHomeAction will do.
		int id = canGoBack() ? R.drawable.util_menu_back : R.drawable.ic_action_close;
		setButtonDrawable(R.id.button_back, id);
	}

	/**
	 * Invoked to start selection mode with the given item selected
	 * @param position to select
	 */
	@Override
	public void onItemToggled(int position) {
		// Selection mode is switched on before the item is selected, so the toggled position
		// becomes the first selection.
		adapter.setSelectionMode(true);
		adapter.setSelected(position, true);
	}

	/**
	 *
	 * @return true if the back navigation is handled inside the picker
	 * by the {@link #goBack()} method
	 */
	@Override
	public boolean canGoBack() {
		// Checked in the same order goBack undoes them: selection, then search, then the parent
		// folder.
		if (adapter.isSelectionMode()) {
			return true;
		}
		if (searchPanel.isVisible()) {
			return true;
		}
		return adapter.canGoUp();
	}

	/**
	 * User interface action to select all
	 * items in list
	 */
	@ClickCallback(R.id.button_check_all)
	public boolean onSelectAllAction(CallbackController args) {
		adapter.setSelectionMode(true);
		// Selects every index from 0 to getItemCount() - 1 after entering selection mode.
		for(int i = 0; i < adapter.getItemCount(); ++i) {
			adapter.setSelected(i, true);
		}
		return true;
	}

	@Override
	protected void onAttached() {
		super.onAttached();

		ToggleGroup.ToggleItem[] items = {
			new ToggleGroup.ToggleItem(R.id.button_action_delete, 0)
			, new ToggleGroup.ToggleItem(R.id.button_action_rename, 1)
			, new ToggleGroup.ToggleItem(R.id.button_action_shortcut, 1)
			, new ToggleGroup.ToggleItem(R.id.button_action_details, 0)
			, new ToggleGroup.ToggleItem(R.id.button_action_share, 0)
			, new ToggleGroup.ToggleItem(R.id.button_action_add_composite, 0)
		};

		// Sets the shared width threshold before setRootView compares against it.
		wideScreenWidth = ViewUtil.dpToPx( 480);
		actionsBar = new ToggleGroup(items);

		// The adapter reports navigation, mode and selection changes back to this segment through
		// the two listeners registered here.
		adapter = new FileListAdapter(host, manager.resources);
		adapter.setExtendedListener(this);
		adapter.onSortChanged((SelectableCollectionAdapter.SelectionListener) this);
		final FileSettingsPopup settingsPopup = new FileSettingsPopup(
			host, "SegmentDialogFilesPrefs", 0);
		fileSettingsPopup = settingsPopup;
		adapter.setOptions(settingsPopup);
		// A folder argument takes precedence. Composite data is used only without one, and
		// composite data that parses to null leaves the adapter at its default start.
		String folderId = arguments.getString(PARAM_FOLDER);
		if (folderId != null) {
			adapter.setStartPathText(folderId);
		}
		else {
			String compositeData = arguments.getString(PARAM_COMPOSITE);
			if (compositeData != null) {
				ShortcutEngine.Item item = ShortcutEngine.Item.parse(compositeData, null);
				if (item != null) {
					adapter.startFrom(item);
				}
			}
		}

		iconRenderer = new BitmapScaler(host.context);

		viewTypeHelper = new ViewTypePopup(host, "SegmentDialogFilesViewType", MODE_FILEBROWSER);
		viewTypeHelper.setListener(adapter);
		// Restores the expanded state saved by onToggleSearch.
		actionsExpanded = host.preferences.getBoolean(PREF_EXPAND_ACTIONS, false);

		searchPanel = new SearchSegment();
		searchPanel.setViewIds(R.id.edit_search, R.id.group_header);
		searchPanel.setToolbarId(R.id.button_search_apply);
		// Search queries are handled by the adapter's selection list, and the panel lives in the
		// top bar as a child segment.
		searchPanel.setQueryListener((SearchSegment.QueryListener) adapter.getSelection());
		addChildSegment(searchPanel, "searchSegment", R.id.group_topBar);

		tooltips = new TooltipHelper();
		tooltips.addTooltipResource(R.id.button_search, R.string.ALUtilities_gen_Search);
		tooltips.addTooltipResource(R.id.button_view, R.string.Global_viewType);
		tooltips.addTooltipResource(R.id.button_settings, R.string.action_settings);
		tooltips.addTooltipResource(R.id.button_action_delete, R.string.ALUtilities_gen_Delete);
		tooltips.addTooltipResource(R.id.button_action_rename, R.string.ALUtilities_gen_Rename);
		tooltips.addTooltipResource(R.id.button_action_shortcut, R.string.TransmutationShortcut_shortcutButton);
		tooltips.addTooltipResource(R.id.button_action_details, R.string.ALUtilities_gen_Info);
		tooltips.addTooltipResource(R.id.button_action_share, R.string.ALUtilities_gen_Share);
		tooltips.addTooltipResource(R.id.button_check_all, R.string.Global_checkAll);
		tooltips.addTooltipResource(R.id.button_help, R.string.ALUtilities_gen_Help);
		// These two tooltips use resolved strings, while the others above use resource ids.
		tooltips.addTooltip(R.id.button_add, getString(R.string.FolderShortcut_addFolder));
		tooltips.addTooltip(R.id.button_action_add_composite, getString(R.string.FolderShortcut_integrateCompositeHint));
	}

	@Override
	public void onDestroyView() {
		// Both popups are dismissed before the view is torn down, so none stays attached to a
		// destroyed anchor.
		viewTypeHelper.dismiss();
		fileSettingsPopup.dismiss();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Dispatches a fixed callback name on every pause, before the superclass handles it.
		getCallbackController().dispatch("6476fd67-3ea9-40d1-b869-3a6fb627e0ed");
		super.onPause();
	}

	/**
	 * Method to open the search panel
	 */
	@ClickCallback(R.id.button_search)
	public boolean onSearchCloseAction(CallbackController args) {
		// Opens the search panel. The back icon becomes an arrow because canGoBack returns true
		// while search is visible.
		searchPanel.openSearch();
		setButtonDrawable(R.id.button_back, R.drawable.util_menu_back);
		updateSearchIcon();
		return true;
	}

	/**
	 * UI event listener when "check" button is pushed if search is shown
	 */
	@ClickCallback(R.id.button_search_apply)
	public boolean onSearchApplyAction(CallbackController args) {
		// Applies the search through expandSearch, then refreshes the search icon to show the
		// expanded state.
		searchPanel.expandSearch();
		updateSearchIcon();
		return true;
	}

	/**
	 * Helper method to update title-bar icon of the toggle search action button
	 */
	private void updateSearchIcon() {
		// Selected icon while the search panel is expanded, plain search icon otherwise.
		boolean isVisible = searchPanel.isExpanded();
		int id = isVisible ? R.drawable.ic_action_search_selected : R.drawable.util_action_search;
		setButtonDrawable(R.id.button_search, id);
	}

	/**
	 * Method to show the settings popup
	 */
	@ClickCallback(R.id.button_settings)
	public boolean onDelimiterAction(CallbackController args) {
		// Both popups drop down from the title delimiter using the current theme colors.
		fileSettingsPopup.show(findView(R.id.view_titleDelimiter), backgroundColor, textColor, true);
		return true;
	}

	/**
	 * Method to show the view type popup
	 */
	@ClickCallback(R.id.button_view)
	public boolean onViewTypeAction(CallbackController args) {
		View dropDown = findView(R.id.view_titleDelimiter);
		viewTypeHelper.show(dropDown, backgroundColor, textColor);
		return true;
	}

	/**
	 * Method to ask for a new name of the selected item
	 */
	@ClickCallback(R.id.button_action_rename)
	public boolean onRenameAction(CallbackController args) {
		// Prefills the dialog with the first selected entry's path, which renameSelectedItem
		// overwrites with the new name on success.
		showRenameDialog(((FileEntry) adapter.getFirstSelected()).path);
		return true;
	}

	/**
	 * Method to open the selected item in the shortcut creation screen
	 */
	@ClickCallback(R.id.button_action_shortcut)
	public boolean onShortcutAction(CallbackController args) {
		// Uses only the first selected entry. It sends an explicit ACTION_SEND to MainActivity
		// carrying the entry's URI, its MIME type and a folder flag.
		int selectedPos = adapter.getFirstSelectedPosition();
		Uri uri = adapter.getUriAt(selectedPos);
		FileEntry entry = adapter.getSelection().getItem(selectedPos);
		String mimeType = host.utils.getMimeType(entry.path);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setDataAndType(uri, mimeType);
		intent.putExtra(EXTRA_FOLDER, entry.isFolder);
		intent.setComponent(new ComponentName(manager.activity, MainActivity.class));
		manager.activity.startActivity(intent);
		return true;
	}

	/**
	 * Method to ask for confirmation before deleting the selected items
	 */
	@ClickCallback(R.id.button_action_delete)
	public boolean onDeleteAction(CallbackController args) {
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setTitle(getString(R.string.IconGallery_deleteDialog_title));
		// The plural form and the number shown both come from actionsBar.getCount().
		dialog.setMessage(host.context.getResources()
				.getQuantityString(R.plurals.Gen_removeMessageTemplate, actionsBar.getCount(), Integer.valueOf(actionsBar.getCount())));
		dialog.setPositiveTitle(getString(R.string.ALUtilities_gen_Delete));
		dialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Cancel));
		dialog.show(manager.getFragmentManager(), DIALOG_DELETE_ACTION_TAG);
		return true;
	}

	/**
	 * Handles the results of the dialogs shown by this segment
	 */
	@FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
	public boolean onDialogResult(CallbackController args) {
		Bundle resultData = args.getResultBundle();
		// hasName is true only for the tag of the dialog that answered, so exactly one branch
		// runs. Unknown results return false.
		if (args.hasName(DIALOG_DELETE_ACTION_TAG)) {
			// deleteSelectedItems reads the selection before selection mode is turned off, so this
			// order must be kept.
			deleteSelectedItems();
			adapter.setSelectionMode(false);
		} else if (args.hasName(DIALOG_RENAME_ACTION_TAG)) {
			// The dialog returns its input under "edit_text". An invalid or duplicate name reopens
			// the same dialog prefilled with it.
			String name = resultData.getString("edit_text");
			if (validateNewName(name)) {
				renameSelectedItem(name);
				adapter.setSelectionMode(false);
			} else {
				showRenameDialog(name);
			}
		} else if (args.hasName(DIALOG_CREATE_FOLDER_TAG)) {
			String folderName = resultData.getString("edit_text");
			if (validateNewName(folderName)) {
				createFolder(folderName);
			} else {
				showNewFolderDialog(folderName);
			}
		}
        else if (args.hasName(DIALOG_ADD_TO_COMPOSITE)) {
		    // For example, tapping row 2 picks composites.get(1) and adds its id. Row 0 adds no
		    // composite id at all.
		    int selectedPos = args.getResultBundle().getInt(EXTRA_SELECTED_POS);
            ArrayList<FileEntry> selected = adapter.getSelectedItems();
            ArrayList<String> paths = new ArrayList<>();
            for (FileEntry entry : selected) {
                Uri uri = adapter.resolveUri(entry);
                // File URIs are sent as plain paths, other URIs as their full string form.
                if (FileListAdapter.isFileUri(uri)) {
                    paths.add(uri.getPath());
                }
                else {
                    paths.add(uri.toString());
                }
            }
            // Implicit intent identified only by its action string, carrying the paths and the
            // optional composite id.
            Intent intent = new Intent("shortcuthelper.intent.action.INTEGRATE_COMPOSITE");
            intent.putStringArrayListExtra(EXTRA_COMPOSITE_DATA, paths);
            if (selectedPos != 0) {
				List<ShortcutEngine.Item> composites = new ShortcutEngine(host).getItems();
				ShortcutEngine.Item composite = composites.get(selectedPos - 1);
				intent.putExtra("extra_composite_id", composite.id);
			}
            manager.activity.startActivity(intent);
        }
		else {
			return false;
		}
		return true;
	}

	/**
	 * Creates a folder with the provided name in the current location
	 * @param folderName name of the new folder
	 */
	private void createFolder(String folderName) {
		Uri uri = adapter.getCurrentUri();
		boolean isSuccess = false;
		// File URIs use File.mkdir, which fails when the name already exists or the parent is
		// missing.
		if (FileListAdapter.isFileUri(uri)) {
			String path = uri.getPath();
			File dstFile = new File(path, folderName);
			isSuccess = dstFile.mkdir();
			if (!isSuccess) {
				host.logger.warn(this, "Fail to create new folder in path:" + dstFile);
			}
		}
		else {
			// Content URIs are handled only on Lollipop and later. Below that, isSuccess stays
			// false and nothing is logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					ContentResolver contentResolver = host.context.getContentResolver();

					List<String> segments = uri.getPathSegments();
					// A bare tree URI (two path segments starting with "tree") is turned into the
					// document URI of the tree root, because createDocument needs a document URI
					// as the parent. A URI like tree/<id>/document/<docId> has four segments and
					// is used as it is, as is any other document URI.
					if (segments.size() == 2 && "tree".equals(segments.get(0))) {
						String parentId = DocumentsContract.getTreeDocumentId(uri);
						Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(uri, parentId);
						uri = parentUri;
					}

					String mimeType = DocumentsContract.Document.MIME_TYPE_DIR;
					Uri newUri = DocumentsContract.createDocument(contentResolver, uri, mimeType, folderName);
					isSuccess = newUri != null;
				}
				catch (FileNotFoundException ex) {
					host.logger.logException("Fail to create new folder in content", ex);
				}
				if (!isSuccess) {
					host.logger.warn(this, "Fail to create new folder in uri:" + uri + ", with name:" + folderName);
				}
			}
		}

		// On success the list is reloaded. Once the reloaded items are visible, the new folder is
		// looked up by name and scrolled into view.
		if (isSuccess) {
			adapter.refresh(false);
			final String expectedName = folderName;
			adapter.getSelection().executeOnVisible(new Runnable() {
				@Override
				public void run() {
					final int pos = adapter.indexOfName(expectedName);
					// pos is -1 when the name is not listed, and rootView is null if the view was
					// destroyed meanwhile. Only grid layout managers are scrolled.
					if (pos != -1 && rootView != null) {
						AutoFitRecyclerView recyclerView = findView(R.id.recycleView);
						RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
						if (layoutManager instanceof GridLayoutManager) {
							GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
							gridManager.smoothScrollToPosition(recyclerView, null, pos);
						}
					}
				}
			});
		}
	}

	/**
	 * Helper method to update validate the new name
	 * @param name to check
	 * @return true if the name is valid and not exist in the path
	 */
	private boolean validateNewName(String name) {
		// Each failing check shows its own toast and returns false, so callers only need to reshow
		// their dialog.
		if (!host.utils.isValidFileName(name)) {
			MainActivity.showStatusToast(host, false, host.getFormattedString(R.string.IconGallery_toast_invalidFilename, name));
			return false;
		}

		// Duplicates are detected only against the names currently listed in the adapter.
		int pos = adapter.indexOfName(name);
		if (pos != -1) {
			MainActivity.showStatusToast(host, false, host.getFormattedString(R.string.IconGallery_toast_nameExist, name));
			return false;
		}
		return true;
	}

	/**
	 * Method to display folder details
	 */
	@ClickCallback(R.id.button_action_details)
	public boolean onInfoAction(CallbackController args) {
		// names and paths are parallel lists, one element per selected entry, passed to
		// FolderSizeDialog under fixed bundle keys.
		ArrayList<String> paths = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		for (FileEntry entry : adapter.getSelectedItems()) {
			names.add(entry.path);
			Uri uri = adapter.resolveUri(entry);
			paths.add(uri.toString());
		}
		FolderSizeDialog dialog = new FolderSizeDialog();
		Bundle data = new Bundle();
		data.putStringArrayList("element_paths", paths);
		data.putStringArrayList("element_names", names);
		dialog.setArguments(data);
		dialog.show(manager.getFragmentManager(), "InfoDialog");
		return true;
	}

	/**
	 * Method to display the help dialog
	 */
	@ClickCallback(R.id.button_help)
	public boolean onHelpAction(CallbackController args) {
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setTitle(getString(R.string.ALUtilities_gen_Help));
		dialog.setMessage(getString(R.string.FolderShortcut_browserHelp));
		dialog.setPositiveTitle(getString(R.string.ALUtilities_gen_Close));
		dialog.show(manager.getFragmentManager(), "help_dialog");
		return true;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The bar may be gone when this fires, hence the null check. Collapsed hides it, expanded
		// redraws its scroll container.
		View actionsBar = findView(R.id.group_containerActions);
		if (actionsBar != null) {
			if (!actionsExpanded) {
				actionsBar.setVisibility(View.GONE);
			} else {
				HorizontalScrollView scroll = findView(R.id.scroll_containerActions);
				scroll.invalidate();
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Method to display or hide action menu
	 */
	@ClickCallback(R.id.button_more)
	public boolean onToggleSearch(CallbackController args) {
		// Flips and persists the expanded state of the collapsible action bar, then animates the
		// change. onSelectionModeChanged calls it with null to collapse the bar.
		actionsExpanded = !actionsExpanded;
		host.preferences.putBoolean(PREF_EXPAND_ACTIONS, actionsExpanded);
		animateActionsBar(true);
		return true;
	}

	/**
	 * Interface callback if item is selected
	 * @param position to check
	 */
	@Override
	public void onSelected(int position) {
		// Forwards the tapped position as rangeEnd. onRangeChanged ignores rangeStart.
		onRangeChanged(0, position);
	}

	@Override
	public void onRangeChanged(int rangeStart, int rangeEnd) {
		// In selection mode a tap toggles that item. Otherwise the adapter tries to enter it as a
		// folder.
		if (adapter.isSelectionMode()) {
			adapter.toggleSelection(rangeEnd);
		}
		else {
			// A non-folder entry dispatches its URI as the key. The dialog closes only when a
			// handler returns true.
			if (!adapter.enterDirectory(rangeEnd)) {
				Uri selectedUri = adapter.getUriAt(rangeEnd);
				if (getCallbackController().withKey(selectedUri.toString()).dispatch("a0dc238e-7740-47f7-91b2-766b7452facb")) {
					manager.close((FragmentManager) null);
				}
			}
			else {
				// Entering a folder changes the current URI, so write access is checked again.
				updateAddButtonVisibility();
			}
		}
	}

	@Override
	public void onChanged() {
		// Adapter callbacks can arrive before the root view exists. They are skipped here, and
		// setRootView calls onChanged itself.
		if (rootView == null) {
			return;
		}

		String subtitle = adapter.getCurrentName();
		// Any content change closes the search panel before the subtitle shows the new current
		// name.
		searchPanel.collapseSearch();

		TextView textViewSubtitle = rootView.findViewById(R.id.text_subtitle);
		textViewSubtitle.setText(subtitle);
		textViewSubtitle.setVisibility(View.VISIBLE);

		updateHeaderState();
	}

	@Override
	public void onModeChanged(boolean emptyData) {
		// Stored first so updateEmptyState can be applied again later.
		emptyStateVisible = emptyData;
		updateEmptyState();
	}

	/**
	 * Method to toggle visibility for the empty state view
	 */
	private void updateEmptyState() {
		if (rootView == null) {
			return;
		}
		TextView emptyLabel = findView(R.id.emptyView);
		emptyLabel.setVisibility(emptyStateVisible ? View.VISIBLE : View.GONE);

		if (emptyStateVisible) {
			String text = getString(R.string.ALUtilities_FileBrowserFragment_NoFiles);
			// While searching, the empty label says nothing was found instead of reporting an
			// empty folder.
			if (searchPanel.isVisible()) {
				text = getString(R.string.Global_nothingFound);
			}
			emptyLabel.setText(text);
		}
	}

	/**
	 * Method to ask for the name of a new folder
	 */
	@ClickCallback(R.id.button_add)
	public boolean onNewFolderAction(CallbackController args) {
		// A new folder dialog starts with an empty name.
		String text = "";
		showNewFolderDialog(text);
		return true;
	}

	/**
	 * Navigates back or closes the picker
	 */
	@ClickCallback(R.id.button_back)
	public boolean onHomeAction(CallbackController args) {
		// Steps back if anything can be undone. Otherwise it closes the whole dialog.
		if (canGoBack()) {
			goBack();
		}
		else {
			manager.close((FragmentManager) null);
		}
		return true;
	}

	/**
	 *  Listener callback used to react on the state of selection
	 * @param position that is selected / deselected
	 * @param isSelected true if selected, otherwise false
	 */
	@Override
	public void onSelectionChanged(int position, boolean isSelected) {
    	// Only the actions that fit this entry are refreshed: delete and rename need write access,
    	// folders get the composite action, files get share. The views are updated only when
    	// refreshIfDirty reports a change.
    	actionsBar.setActive(isSelected);
        FileEntry entry = adapter.getSelection().getItem(position);
        Uri uri = adapter.resolveUri(entry);
        boolean canEdit;
        // File URIs are checked with File.canWrite, other URIs through DocumentFile.
        if (FileListAdapter.isFileUri(uri)) {
        	File file = new File(uri.getPath());
        	canEdit = file.canWrite();
		}
		else {
			DocumentFile uriHelper = DocumentFile.fromSingleUri(host.context, uri);
			canEdit = uriHelper.canWrite();
        }

		if (canEdit) {
			actionsBar.refreshItem(R.id.button_action_delete);
			actionsBar.refreshItem(R.id.button_action_rename);
		}
		actionsBar.refreshItem(R.id.button_action_shortcut);
		actionsBar.refreshItem(R.id.button_action_details);
		if (entry.isFolder) {
			actionsBar.refreshItem(R.id.button_action_add_composite);
		}
		else {
			actionsBar.refreshItem(R.id.button_action_share);
		}

		if (actionsBar.refreshIfDirty()) {
			ViewGroup viewGroup = findView(R.id.group_actions_container);
			actionsBar.applyToViews(viewGroup);
		}
	}

	@Override
	public void onSelectionModeChanged(boolean enabled) {
		// Leaving selection mode resets the action group. Entering it collapses an expanded bar
		// and, if search is visible, runs the same path as the apply button.
		if (!enabled) {
			actionsBar.reset();
		}
		else {
			if (actionsExpanded) {
				onToggleSearch(null);
			}
			if (searchPanel.isVisible()) {
				onSearchApplyAction(null);
			}
		}
		updateHeaderState();
	}

	/**
	 * Creates the builder for this segment
	 */
	public static FragmentBuilder newInstance() {
		// The tag must match the one isPickerShown looks up.
		FragmentBuilder builder = new FragmentBuilder();
		builder.setTag("SegmentDialogFilePicker");
		builder.setSegmentClass(FolderBrowserFragment.class);
		builder.setMainSegmentName("SegmentDialogFilePicker");
		builder.setRootLayoutId(R.layout.segment_file_picker);
		return builder;
	}
	/**
	 * Method will return the state of picker window
	 */
	public static boolean isPickerShown(FragmentManager fragmentManager) {
		Fragment fragment = fragmentManager.findFragmentByTag("SegmentDialogFilePicker");
		return fragment != null;
	}

	/**
	 * Method to navigation UI back
	 */
	@Override
	public void goBack() {
		// Undoes one level per call, in the same order canGoBack checks them.
		if (adapter.isSelectionMode()) {
			adapter.setSelectionMode(false);
		}
		else if (searchPanel.isVisible()) {
			searchPanel.collapseSearch();
			onChanged();
		}
		else {
			adapter.goUp();
			updateAddButtonVisibility();
		}
	}

	/**
	 * Helper method to add an icon button to the given container
	 */
	private void addActionButton(int containerRef, int resId, int imageRes) {
		// Builds an icon tinted with textColor and places it in a 48dp square, centered, with the
		// theme's selectableItemBackground as background.
		iconRenderer.setIcon(imageRes);
		iconRenderer.setColor(textColor);
		Bitmap iconBitmap = iconRenderer.build();

		ImageView button = new ImageView(manager.activity);
		button.setId(resId);
		button.setImageBitmap(iconBitmap);
		// Computed once and then shared by all later buttons and instances.
		if (iconSize == -1) {
			iconSize = ViewUtil.dpToPx( 48);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
		button.setLayoutParams(params);
		button.setScaleType(ImageView.ScaleType.CENTER);
		TypedValue outValue = new TypedValue();
		manager.activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		int backgroundId = outValue.resourceId;
		button.setBackgroundResource(backgroundId);

		ViewGroup parent = findView(containerRef);
		parent.addView(button);
	}

	/**
	 * Helper method to update original button from drawable resource
	 * @param viewId to update
	 * @param drawableId to use
	 */
	private void setButtonDrawable(int viewId, int drawableId) {
		// Reuses the shared iconRenderer, whose icon and color are overwritten on each call.
		BitmapScaler iconRenderer = this.iconRenderer;
		iconRenderer.setIcon(drawableId);
		iconRenderer.setColor(textColor);
		Bitmap bitmap = iconRenderer.build();

		ImageView imageView = findView(viewId);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Helper method to rename seleted item
	 */
	private void renameSelectedItem(String name) {
		// Renames only the first selected entry.
		int selectedPos = adapter.getFirstSelectedPosition();
		FileEntry entry = adapter.getSelection().getItem(selectedPos);
		Uri uri = adapter.getUriAt(selectedPos);
		boolean success = false;

		// The old key is taken before the entry changes, so the original list item can still be
		// removed.
		Object oldKey = entry.getKey();
		if (FileListAdapter.isFileUri(uri)) {
			File dstFile = new File(uri.getPath());
			// File URIs are renamed inside the same parent folder. Document URIs get a new URI,
			// which is stored in the entry.
			File newFile = new File(dstFile.getParent(), name);
			success = dstFile.renameTo(newFile);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ContentResolver contentResolver = host.context.getContentResolver();
			try {
				Uri newUri = DocumentsContract.renameDocument(contentResolver, uri, name);
				if (newUri != null) {
					success = true;
					entry.uri = newUri;
				}
			} catch (FileNotFoundException ex) {
				host.logger.logException("Fail to rename:" + uri, ex);
			}
		}

		// The old key is removed and the updated entry inserted again, so the list shows the new
		// name.
		if (success) {
			entry.path = name;
			adapter.getSelection().remove(oldKey);
			adapter.getSelection().update(entry);
		} else {
			host.logger.warn(this, "Fail to rename: " + uri + " to name: " + name);
		}
	}

}
