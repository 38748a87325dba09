/*
 * Configures a shortcut that opens a folder. The folder arrives in arg.file as a plain path, a
 * file: URI or a content: document URI. onAttached normalizes that argument, reads the folder
 * name, creates the adapter that lists apps able to open the folder, and wires the icon chooser
 * and name segment, which later call getBitmap and createIntent. The app list reloads in onStart
 * after any onStop. The close-on-select checkbox is stored as a preference and, when the internal
 * viewer is chosen, added to the intent as an extra.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.ShortcutEngine;
import com.zensavan.shortcuthelper.ui.FolderShortcutAdapter;
import com.zensavan.utilities.single.Single;
import app.dialog.AlertDialogFragment;
import app.segment.FragmentBuilder;
import app.segment.ListHeightSegment;
import app.segment.Segment;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class FolderShortcutFragment extends Segment
    implements AdapterView.OnItemClickListener,
               IconChooser.BitmapSource,
               ShortcutNameSegment.ShortcutIntentProvider,
               CompoundButton.OnCheckedChangeListener
{
    // <editor-fold defaultstate="collapsed" desc="Private constants.">
    private static final String MAIN_TAG = "SegmentFolderConfigIntent";
    /**
     * Preference key for the close-on-select checkbox; setRootView treats a missing value as true.
     */
    private static final String CLOSE_ON_SELECT_SP = "9424e70e-9705-42a0-862b-f99f60ce1870";
    // </editor-fold desc="Private constants.">

    private FolderShortcutAdapter folderAdapter;
    /**
     * Set in onStop and cleared in onStart, so each stop triggers exactly one reload of the
     * entries.
     */
    private boolean refreshPending;
    /**
     * True for content: arguments; it sets the adapter mode, how the name is read, whether the
     * warning text shows and whether ShortcutEngine gets a parent folder path.
     */
    private boolean isDocumentTree;
    private String folderName;

    public static Bundle createArguments(String folderPath) {
        Bundle arguments = new Bundle();
        arguments.putString("arg.file", folderPath);

        return arguments;
    }

    public static FragmentBuilder createConfigIntent(Single host) {
        FragmentBuilder segment = new FragmentBuilder();

        segment.setTag(MAIN_TAG);
        segment.setSegmentClass(FolderShortcutFragment.class);
        segment.setMainSegmentName(MAIN_TAG);
        segment.setRootLayoutId(R.layout.segment_shortcut_folder_configure);
        segment.setTitle(host.getString(R.string.IntroActivity_add_file_shortcut));

        return segment;
    }

    @Override
    protected void onAttached() {
        String path = arguments.getString("arg.file");
        // Tested before the file: rewrite below, so it reflects the argument as it was passed.
        isDocumentTree = path != null && path.startsWith("content:/");

        if (path != null && path.startsWith("file:/")) {
            Uri folderUri = Uri.parse(path);
            path = folderUri.getPath();
            arguments.putString("arg.file", path);
        }

        folderAdapter = new FolderShortcutAdapter(host, isDocumentTree);

        // Attach view expander.
        addChildSegment(new ListHeightSegment(), "openInAppExpander", R.id.list_apps);

        // Icon editor
        IconChooser chooser = IconChooser.attach(this, R.id.imagebutton_icon);

        // The chooser's alternative source is getBitmap, which returns the icon of the entry
        // selected in the list.
        chooser.setBitmapSource(this, 0);
        chooser.setResourceIcon(R.attr.ic_fa_folder);

        // Name editor
        ShortcutNameSegment.create(this, this, chooser, R.id.edit_folder_shortcut_name)
                .setAnalyticsEvent("ACTION_ADD_FOLDER_SHORTCUT");

        // Update the current folder information
        if (isDocumentTree) {
            Uri uri = Uri.parse(path);

            // isTreeUri is only called from API 24 (N) on; below that, every content URI is read
            // as a single document.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && DocumentsContract.isTreeUri(uri))
            {
                DocumentFile treeFile = DocumentFile.fromTreeUri(host.context, uri);
                folderName = treeFile.getName();
            } else {
                DocumentFile documentFile = DocumentFile.fromSingleUri(host.context, uri);
                folderName = documentFile.getName();
            }

        } else {
            if (path != null && path.startsWith("file:/")) {
                Uri folderUri = Uri.parse(path);
                path = folderUri.getPath();
            }
            File file = new File(path);
            folderName = file.getName();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Entries may change while the screen is hidden, for example when an app is launched from
        // the list, so a reload is queued for the next onStart.
        refreshPending = true;
    }

    // // OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        host.preferences.putBoolean(CLOSE_ON_SELECT_SP, b);
    }

    // // OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // An entry whose app is unresolved is launched instead of selected; if that leaves this
        // screen and returns, onStart reloads the entries.
        if (folderAdapter.isUnresolvedApp(i)) {
            // Launch the app to resolve the problem
            folderAdapter.launchShortcut(manager.activity, i);
        } else {
            // Check the item
            folderAdapter.getSelection().select(i, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (refreshPending) {
            // Reload the entries after the segment was stopped
            refreshPending = false;
            folderAdapter.loadEntries();
        }
    }

    // // ShortcutNameSegment.ShortcutIntentProvider
    // #Shortcut intent#
    @Override
    public Intent createIntent(boolean isPreview) {
        String folderPath = arguments.getString("arg.file");

        // The adapter builds the open intent for its selected entry from the stored path, which
        // onAttached has already normalized.
        Intent shortcut = folderAdapter.buildOpenIntent(folderPath);

        if (!isPreview) {
            // Only a real shortcut creates the engine; a file path passes its parent directory,
            // for example /sdcard/Music gives /sdcard.
            ShortcutEngine engine = new ShortcutEngine(host);
            if (!isDocumentTree) {
                engine.setFolderPath(new File(folderPath).getParent());
            }

            // takePersistableUriPermission exists from API 19 on and keeps the read and write
            // grant across restarts so the shortcut can open the document folder later; any
            // exception is ignored and the intent is still returned.
            if (Build.VERSION.SDK_INT >= 19) {
                if (folderPath != null && folderPath.startsWith("content://")) {
                    try {
                        host.context.getContentResolver()
                                .takePersistableUriPermission(Uri.parse(folderPath), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception e) { }
                }
            }

            shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        // Pass the close-on-select option to the internal viewer
        if (folderAdapter.isInternalViewerSelected()) {
            // The checkbox is read at build time, so a preview carries the same close-on-select
            // value as the real shortcut.
            CheckBox closeOnSelect = findView(R.id.checkbox_closeOnSelect);
            boolean isAutoClose = closeOnSelect.isChecked();

            shortcut.putExtra("extra_bool", isAutoClose);
        }

        return shortcut;
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);

        ListView appsList = findView(R.id.list_apps);
        appsList.setOnItemClickListener(this);
        appsList.setAdapter(folderAdapter);

        CheckBox closeOnSelect = findView(R.id.checkbox_closeOnSelect);
        closeOnSelect.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so when the stored or default value changes
        // the box, it is written back through onCheckedChanged.
        closeOnSelect.setChecked( host.preferences.getBoolean(CLOSE_ON_SELECT_SP, true) );

        findView(R.id.button_helpClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogFragment help = new AlertDialogFragment();

                help.setTitle(getString(R.string.ALUtilities_gen_Help));
                help.setMessage(getString(R.string.FolderShortcut_closeOnSelectHelp));
                help.setPositiveTitle(getString(R.string.ALUtilities_gen_Close));

                help.show(manager.getFragmentManager(), "CloseOnSelectionHelpTag");
            }
        });

        TextView text_folderName = findView(R.id.text_folder_name);
        // Both the title and the editable name start from the folder name read in onAttached.
        text_folderName.setText(folderName);

        ((EditText) findView(R.id.edit_folder_shortcut_name)).setText(folderName);

        // The document-folder warning is shown only for content: arguments.
        findView(R.id.text_documentFolderWarn).setVisibility(
                isDocumentTree ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyTo(FragmentBuilder fr) {
        fr.putLong("tag_id", 1);
    }

    // #Bitmap source#
    @Override
    public Bitmap getBitmap() {
        // Load selected bitmap
        return folderAdapter.getSelectedBitmap();
    }
}
