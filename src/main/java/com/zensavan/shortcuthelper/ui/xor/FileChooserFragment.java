/*
 * Hosts a file browser child segment and turns the user's choice into a callback, dispatched with
 * the chosen URI string as key and this segment's own arguments as bundle, after the segment is
 * closed. onAttached builds the browser from the arguments and may insert a content-storage entry.
 * Event 4 launches a system picker whose result comes back through dispatchActivityResult under
 * request code 4001 and ends in the same dispatch. onAttached must run before setRootView, which
 * uses the browser it creates, and initialize sets hasHelp before onCreateOptionsMenu reads it.
 */
package com.zensavan.shortcuthelper.ui.xor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;

import java.io.File;

import app.dialog.AlertDialogFragment;
import app.dialog.NavigationManager;
import app.sectionlist.SectionList;
import app.segment.FragmentBuilder;
import app.segment.Segment;

/**
 * Segment that hosts a FileBrowserFragment and reports the chosen file or content URI through an
 * args-builder notification. The URI string is the key, and the chooser's own arguments are the
 * bundle.
 */
public class FileChooserFragment
        extends Segment
        implements FileBrowserFragment.FileBrowserListener, NavigationManager.BackHandler {


    /**
     * Creates a builder for the file chooser segment.
     *
     * <h3>Optional arguments:</h3>
     * <ul>
     *     <li><code>help_message</code> help text to display in help dialog if it's defined
     *      menu action item will be placed.</li>
     *     <li><code>hint_message</code> hint message that will be shown above file list</li>
     *     <li><code>storage_mime</code> mime type for the content storage picker;
     *     when defined a "contentStorage" item can be inserted</li>
     *     <li><code>file_pattern</code> pattern for filtering list of displayed files</li>
     *     <li><code>select_folder_mode</code> folder browser mode</li>
     * </ul>
     *
     * @return the builder of the file chooser
     */
    public static FragmentBuilder newBuilder(String title) {
        // The root layout must contain the list_files container used by onAttached; emptyView is
        // optional, and text_hint is needed only when a hint_message is passed.
        FragmentBuilder b = new FragmentBuilder();
        b.setTag("SegmentFileChooser");
        b.setSegmentClass(FileChooserFragment.class);
        b.setMainSegmentName("SegmentFileChooser");
        b.setRootLayoutId(R.layout.util_file_chooser);
        b.setTitle(title);
        return b;
    }


    private FileBrowserFragment fileBrowser;

    private boolean folderMode;

    private boolean hasHelp;

    @Override
    protected void onAttached() {
        super.onAttached();

        // Folder mode decides four things below: the flag given to setShowFiles, the value passed
        // as pattern, which document-picker check enables the content-storage item, and the picker
        // intent in onFileSelected.
        folderMode = arguments.getBoolean("select_folder_mode", false);

        fileBrowser = new FileBrowserFragment(this);
        fileBrowser.setShowFiles(folderMode);

        String pattern = arguments.getString("file_pattern");
        if (folderMode) {
            pattern = "^...$";
        }
        addChildSegment(fileBrowser, "file_browser", R.id.list_files);

        // The position is read once and becomes the insert point of the content-storage entry
        // created below.
        final int itemPosition = fileBrowser.getItemPosition();

        // setInitialPath is skipped only when there is no file_pattern and folder mode is off.
        if (pattern != null) {
            fileBrowser.setInitialPath(pattern);
        }
        boolean useDs = false;
        // hasDocumentPicker runs only as the short-circuit allows. storage_mime is checked when not in
        // folder mode, or when hasDocumentPicker(true) returned false.
        if (folderMode && host.utils.hasDocumentPicker(true)) {
            useDs = true;
        } else if (arguments.getString("storage_mime") != null &&
                host.utils.hasDocumentPicker(false)) {
            useDs = true;
        }

        if (useDs) {
            // The custom item is keyed by the decimal string of the icon attribute id, and it
            // takes its subtitle and icon from resources.
            SectionList.Entry entry = fileBrowser.createCustomItem(
                    itemPosition, Integer.toString(R.attr.ic_folder_dsstorage)
            );
            entry.setSubtitle(FileChooserFragment.this.getString(
                    R.string.ALUtilities_FileBrowserFragment_contentStorage
            ));
            entry.setIconRes(R.attr.ic_folder_dsstorage);
        }
        // Recents are loaded last, after any custom item was inserted.
        fileBrowser.loadRecents();
    }

    @Override
    public void onPathChanged(String path) {

    }

    @Override
    public void goBack() {
        fileBrowser.onBackPressed();
    }

    @Override
    public boolean canGoBack() {
        // Returns true only while the browser is searching, so this segment claims the back press,
        // and goBack hands it to the browser, only during a search.
        return fileBrowser.isSearching();
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);
        View emptyView = rootView.findViewById(R.id.emptyView);
        // Without an emptyView in the layout, the browser gets no search view.
        if (emptyView != null) {
            fileBrowser.setSearchView(emptyView);
        }

        String hint = arguments.getString("hint_message");

        // text_hint is looked up only when a hint is given, so a layout without that view works
        // when hint_message is absent.
        if (hint != null) {
            TextView hintView = findView(R.id.text_hint);
            hintView.setText(hint);
        }
    }

    @Override
    public void initialize(Single host, Bundle arguments) {
        super.initialize(host, arguments);
        // hasHelp reads the same key as showHelp and only decides whether the help menu is
        // inflated.
        hasHelp = arguments.getString("help_message") != null;
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hasHelp) {
            inflater.inflate(R.menu.util_segment_file_chooser, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        // action_help exists only in the menu inflated when hasHelp is true.
        if (item.getItemId() == R.id.action_help) {
            showHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onFileSelected(int event, String reference, int position) {
        // Events 0, 1 and 2 finish the choice, event 4 opens the system picker, and any other
        // value is ignored.
        switch (event) {
            case 0:
            case 1:
            case 2:
                manager.close((FragmentManager) null);
                CallbackController builder = manager.getCallbackController();
                // event 1 carries a uri string, the others a file path
                Uri uri = event == 1 ?
                        Uri.parse(reference) : Uri.fromFile(new File(reference));
                builder.withKey(uri.toString());
                builder.withBundle(arguments);
                // The dispatch id matches the one in dispatchActivityResult, so both paths reach
                // the same receiver.
                builder.dispatch("05d6b6cc-a135-4f1e-bedf-da8b335057f7");

                break;
            case 4:
                // show default open dialog
                Intent getContentIntent;

                // Folder mode asks for a document tree and ignores storage_mime; otherwise only
                // openable content of the storage_mime type is offered.
                if (folderMode) {
                    getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                } else {
                    getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    getContentIntent.setType(arguments.getString("storage_mime"));
                }
                // 4001 must match the request code checked in dispatchActivityResult.
                manager.startIntentForResult(getContentIntent, 4001);

                break;
        }
    }

    @Override
    protected boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 4001 is always consumed, even when the picker is cancelled or returns no URI;
        // nothing is dispatched then and the segment stays open.
        if (requestCode == 4001) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();

                host.logger.debug(this, "Get uri for import:" + uri);
                if (uri != null) {
                    manager.close((FragmentManager) null);
                    CallbackController builder = manager.getCallbackController();
                    builder.withKey(uri.toString());
                    builder.withBundle(arguments);
                    builder.dispatch("05d6b6cc-a135-4f1e-bedf-da8b335057f7");
                }
            }
            return true;
        }
        return super.dispatchActivityResult(requestCode, resultCode, data);
    }

    public static String getDisplayName(Uri uri, ContentResolver resolver) {
        String name = null;
        if ("file".equals(uri.getScheme())) {
            name = uri.getLastPathSegment();
        } else {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(
                            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    );
                }
            } finally {
                // Closing in finally releases the cursor even when reading the column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name == null ? "unknown" : name;
    }

    void showHelp() {
        String message = arguments.getString("help_message");
        // No dialog appears without help_message, matching hasHelp, which keeps the menu item out
        // in that case.
        if (message != null) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(host.getString(R.string.ALUtilities_gen_Help));
            dialog.setMessage(message);
            dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Close));
            dialog.show(manager.getFragmentManager(), "SegmentFileChooser.HelpDialog");
        }
    }
}
