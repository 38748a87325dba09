/*
 * Lets the user pick a file, folder, content document or composite folder from an embedded
 * FileBrowserFragment, and shows the matching configuration segment in the group_config container.
 * onAttached creates the browser and adds document-picker entries, so it must run before
 * setRootView, which dereferences fileBrowser, binds the wizard text and asks for storage
 * permission once. onFileSelected routes each pick by its type code. Custom entries launch system
 * pickers, and dispatchActivityResult then shows the config segment and refreshes the row saved in
 * pendingPosition. selectedName, set by onPathChanged, chooses which wizard step text is shown.
 */
package com.zensavan.shortcuthelper.gallery;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.xor.FileBrowserFragment;
import com.zensavan.shortcuthelper.ui.xor.SegmentInfoFragment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;

import app.dialog.AlertDialogFragment;
import app.dialog.NavigationManager;
import app.sectionlist.SectionList;
import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.segment.WebViewFragment;

import java.io.File;
import java.text.MessageFormat;

public class FileShortcutSegment extends Segment implements NavigationManager.BackHandler,
        CallbackController.ArgsCallback, FileBrowserFragment.FileBrowserListener {
    /**
     * Keeps the permission request or explanation dialog to one per segment instance, even when
     * setRootView runs again for a recreated view.
     */
    private boolean permissionRequested;

    // controls
    private FileBrowserFragment fileBrowser;
    private TextView wizardText;

    /**
     * List position of the custom entry that launched a system picker, so the result handler can
     * refresh that same row.
     */
    private int pendingPosition;
    /**
     * Null until onPathChanged sets it; null selects the first wizard step and any value selects
     * the second.
     */
    private String selectedName;

    @Override
    public void onPathChanged(String title) {
        selectedName = title;

        // The config panel is reset only when the current layout actually contains the
        // group_config container.
        if (rootView != null) {
            if (rootView.findViewById(R.id.group_config) != null) {
                replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(
                        R.string.FileShortcut_noObjectSelection));
            }
        }
        updateWizardText();
        refreshActionBar();
    }

    /**
     * Gives the child registered as "SegmentCompositeFolderConfigIntent" a back action that
     * restores the no-selection placeholder and refreshes the browser with -1 instead of a
     * recorded position; it does nothing when no such child exists.
     */
    private void showNoSelectionError() {
        Segment previous = getChild("SegmentCompositeFolderConfigIntent");
        if (previous == null) return;

        previous.setBackAction(new Runnable() {
            @Override
            public void run() {
                replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(
                        R.string.FileShortcut_noObjectSelection
                ));
                fileBrowser.refreshItem(-1);
            }
        });
    }

    private void updateWizardText() {
        // Returns early before setRootView has bound the view and after onDestroyView has cleared
        // it.
        if (wizardText == null) return;

        int sessionId;

        sessionId = selectedName == null ? R.string.FileShortcut_Wizard_FirstStep :
                R.string.FileShortcut_Wizard_SecondStep;

        String format = host.getString(sessionId);
        // selectedName is passed as the MessageFormat argument for whichever step string was
        // chosen.
        String hintText = MessageFormat.format(format, selectedName);

        wizardText.setText(hintText);
    }

    @Override
    public boolean canGoBack() {
        // Reports true only while the browser is searching, so back presses then go to goBack and
        // reach the browser first.
        return fileBrowser.isSearching();
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        fileBrowser = new FileBrowserFragment(this);
        fileBrowser.setShowFiles(true);
        addChildSegment(fileBrowser, "FileBrowser", R.id.list_files);
        // Both custom entries below are inserted at this one position taken from the browser.
        int position = fileBrowser.getItemPosition();

        // bind SAF feature additional items for file picker
        if (host.utils.hasDocumentPicker(true)) {
            SectionList.Entry entry = fileBrowser.createCustomItem(position, "SAFFolder");
            entry.setSubtitle(getString(R.string.FileShortcut_contentFolders));
            entry.setIconRes(R.attr.ic_fa_folder);
            entry.setTitle(getString(R.string.ALUtilities_FileBrowserFragment_contentStorage));
        }

        if (host.utils.hasDocumentPicker(false)) {
            SectionList.Entry entry = fileBrowser.createCustomItem(position, "SAFFile");
            entry.setSubtitle(getString(R.string.FileShortcut_contentFiles));
            entry.setIconRes(R.attr.ic_folder_dsstorage);
            entry.setTitle(getString(R.string.ALUtilities_FileBrowserFragment_contentStorage));
        }

        // Recents and composites are loaded after the custom entries are created.
        fileBrowser.loadRecents();
        fileBrowser.refreshComposite(true);
    }

    @Override
    public void goBack() {
        fileBrowser.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void launchSourcePicker(String tag, int position) {
        // Tags not listed here are ignored.
        switch (tag) {
            case "SAFFile":
                // Request code 1006 is matched in dispatchActivityResult, which builds a content
                // shortcut from the returned uri.
                pendingPosition = position;

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                manager.startIntentForResult(intent, 1006);
                return;
            case "SAFFolder":
                pendingPosition = position;
                // Below Lollipop no tree picker starts, although pendingPosition has already been
                // overwritten.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.startIntentForResult(
                            new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1007);
                }
                return;
            case "add_composite":
                // The new composite folder's UUID is set as pending before its configuration
                // opens.
                FragmentBuilder config = CompositeFolderConfig.createArguments(host, null);

                fileBrowser.setPendingPath(config.getParameters().getString("id"));
                replaceSegment(R.id.group_config, config);
                // Runs after the replacement, so the back action is attached only if the lookup
                // finds a child with that name.
                showNoSelectionError();
                return;
        }
    }

    @Override
    public void onFileSelected(int type, String path, int position) {
        host.logger.error(this, "SELECT_FILE");

        // Types 2 and 3 both open folder configuration, and unknown types are ignored.
        switch (type) {
            case 2:
            case 3: // folder entries
                FragmentBuilder intent = FolderShortcutFragment.createConfigIntent(host);
                intent.setParameters(FolderShortcutFragment.createArguments(path));
                replaceSegment(R.id.group_config, intent);
                break;
            case 4: // custom list entry, path holds its tag
                launchSourcePicker(path, position);
                break;
            case 0: // plain file path
                Uri uri = Uri.fromFile(new File(path));

                FragmentBuilder safIntent = ContentShortcutFragment.createSegment(host);
                safIntent.putParcelable("uri", uri);
                replaceSegment(R.id.group_config, safIntent);
                break;
            case 1: // content uri
                FragmentBuilder content = ContentShortcutFragment.createSegment(host);
                // Here the path is already a uri string, so it is parsed rather than wrapped.
                content.putParcelable("uri", Uri.parse(path));
                replaceSegment(R.id.group_config, content);
                break;
            case 5: // composite folder
                // Passing the path opens the existing composite folder, where launchSourcePicker
                // passes null to create a new one.
                replaceSegment(R.id.group_config, CompositeFolderConfig.createArguments(host, path));
                showNoSelectionError();
                break;
        }
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.util_segment_file_chooser, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);
        // fileBrowser comes from onAttached, which therefore has to run before this method.
        fileBrowser.setSearchView(view.findViewById(R.id.emptyView));
        // attention to set proper background
        fileBrowser.setBackground(MainPrefsFragment.isDarkTheme(view.getContext()) ?
                Color.BLACK : Color.WHITE);
        wizardText = (TextView) view.findViewById(R.id.text_wizard);
        updateWizardText();

        // The placeholder and item selection are enabled only in layouts that have a config
        // container.
        if (isIdAvailable(R.id.group_config)) {
            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(
                    R.string.FileShortcut_noObjectSelection
            ));

            fileBrowser.enableSelection();
        }

        if (!permissionRequested) {
            permissionRequested = true;
            // Only below Android Q: if requestPermission with false returns false, an explanation
            // dialog is shown, and onDialogResult picks up its answer by its tag
            // "FileShortcutDialogPermissions".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    !host.utils.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            manager.activity, false)) {
                AlertDialogFragment dialog = new AlertDialogFragment();

                dialog.setTitle(host.getString(R.string.FileShortcut_PermissionDialog_Title));
                dialog.setMessage(host.getString(R.string.FileShortcut_PermissionDialog_Message));
                dialog.setPositiveTitle(host.getString(R.string.FileShortcut_requestAccess));

                dialog.show(manager.getFragmentManager(), "FileShortcutDialogPermissions");
            }
        }
    }

    @Override
    protected boolean dispatchActivityResult(int request, int result, Intent data) {
        switch (request) {
            // SAFFile
            case 1006:
                // A cancelled or empty result leaves the config panel unchanged.
                if (result == Activity.RESULT_OK && data != null) {
                    FragmentBuilder safIntent = ContentShortcutFragment.createSegment(host);
                    safIntent.putParcelable("uri", data.getData());
                    replaceSegment(R.id.group_config, safIntent);

                    // The row whose entry launched the picker is redrawn using the position saved
                    // in launchSourcePicker.
                    fileBrowser.refreshItem(pendingPosition);
                }
                return true;
            // SAFFolder
            case 1007:
                if (result == Activity.RESULT_OK && data != null) {
                    FragmentBuilder intent = FolderShortcutFragment.createConfigIntent(host);
                    // The tree uri is passed as its string form, the same form a folder path takes
                    // in onFileSelected.
                    intent.setParameters(FolderShortcutFragment.createArguments(data.getDataString()));
                    replaceSegment(R.id.group_config, intent);

                    fileBrowser.refreshItem(pendingPosition);
                }
                return false;
            default:
                return super.dispatchActivityResult(request, result, data);
        }
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                // The help page URL comes from a string resource and is shown in a web view titled
                // with the file shortcut menu name.
                FragmentBuilder builder = WebViewFragment.forUrl(getString(R.string.HelpEntry_filesAndFolders));
                builder.setTitle(getString(R.string.MainMenu_ShortcutFile));
                builder.addTo(manager.getFragmentManager());

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @FragmentCallback(value = "b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean onDialogResult(CallbackController result) {
        // hasName matches only the answering dialog, so one result triggers one permission request.
        if (result.hasName("FileShortcutDialogPermissions")) {
            // This second request passes true, unlike the first request made in setRootView.
            host.utils.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, manager.activity, true);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // avoid memory leaks
        wizardText = null;
    }

    /**
     * Describes how to open this segment: its tag, class, main segment name, root layout and a
     * title taken from the given Single.
     */
    public static FragmentBuilder createSegmentIntent(Single single) {
        FragmentBuilder result = new FragmentBuilder();

        result.setTag("FileShortcutSelectFile");
        result.setSegmentClass(FileShortcutSegment.class);
        result.setMainSegmentName("FileShortcut");
        result.setRootLayoutId(R.layout.segment_shortcut_file);
        result.setTitle(single.getString(R.string.IntroActivity_add_file_shortcut));

        return result;
    }
}
