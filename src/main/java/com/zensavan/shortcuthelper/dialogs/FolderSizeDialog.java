/*
 * Shows a dialog with the combined byte size, file count and folder count of the URIs passed in
 * the argument "element_paths", along with their names from "element_names". onCreate builds the
 * item list text once. onCreateDialog fetches or starts a background SizeCalculator, which is kept
 * in the fragment manager's ValueStore under "check_size_worker", so a recreated dialog reattaches
 * to the running walk instead of starting a new one. The calculator walks folders breadth-first on
 * a worker and posts refreshes to the main thread, and each refresh rebuilds the message through
 * updateMessage. Dismissing cancels the walk and removes it from the store, while detaching only
 * unhooks the dialog.
 */
package com.zensavan.shortcuthelper.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.FileListAdapter;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ValueStore;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FolderSizeDialog extends DialogFragment {
    private CharSequence itemsText;
    private SizeCalculator calculator;
    private AlertDialog dialog;
    private Single utils;

    /**
     * Rebuilds the whole message from the calculator's current counters, so it can be called again
     * each time the walk progresses. The counts line is left out while both counts are still zero,
     * and the prebuilt items text always ends the message.
     */
    private void updateMessage() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (calculator.fileCount != 0 || calculator.folderCount != 0)
            text.append(FileListAdapter.describeCounts(utils, calculator.folderCount, calculator.fileCount)).append("\n\n");

        SpannableString totalStr = new SpannableString(
                utils.getString(R.string.FolderShortcut_totalSize)
        );
        totalStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, totalStr.length(), 0);
        text.append(totalStr).append("\n");
        // totalBytes is read atomically because the worker thread keeps adding to it while this
        // runs on the main thread.
        text.append(utils.utils.formatCount(
                calculator.totalBytes.get(),
                false,
                utils.getString(R.string.ALUtilities_count_bytes_small)));
        text.append("\n\n");
        text.append(itemsText);

        dialog.setMessage(text);
    }

    /**
     * Appends a modification time only when the File branch finds no directory, or when file.isDirectory()
     * is false. Otherwise it appends nothing.
     */
    private void appendLastModified(String uriStr, SpannableStringBuilder text) {
        // File URIs are checked through their path and any other URI through a single-document
        // DocumentFile. A directory leaves lastModified null, so nothing is appended for folders.
        Uri uri = Uri.parse(uriStr);
        Long lastModified = null;
        if (FileListAdapter.isFileUri(uri)) {
            File file = new File(uri.getPath());
            if (!file.isDirectory())
                lastModified = file.lastModified();
        } else {
            DocumentFile file = DocumentFile.fromSingleUri(utils.context, uri);
            if (!file.isDirectory())
                lastModified = file.lastModified();
        }
        if (lastModified != null) {
            SpannableString timeStr = new SpannableString(
                    utils.getString(R.string.Global_sortModeUpdateTime) + ":\n");
            timeStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, timeStr.length(), 0);
            text.append(timeStr);
            text.append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM)
                    .format(new Date(lastModified)));
            text.append("\n\n");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = Single.instance;

        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        // Both lists are expected in the arguments, in matching order, with at least as many paths
        // as names, because the loop below indexes paths by each position in names.
        ArrayList<String> names = getArguments().getStringArrayList("element_names");
        ArrayList<String> paths = getArguments().getStringArrayList("element_paths");

        // The modification time is shown only when exactly one item was passed, and it is placed
        // before the items header.
        if (paths.size() == 1)
            appendLastModified(paths.get(0), strBuilder);

        SpannableString header = new SpannableString(
                utils.getString(R.string.FolderShortcut_items));
        header.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, header.length(), 0);
        strBuilder.append(header).append("\n");

        // Remembers where the item lines begin, so that only they, and not the header, get the
        // smaller text size.
        int start = strBuilder.length();
        for (int i = 0; i < names.size(); i++) {
            SpannableString str = new SpannableString(names.get(i));
            str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
            strBuilder.append(str).append(" - ");
            Uri uri = Uri.parse(paths.get(i));
            // File URIs show their plain filesystem path, and any other URI is shown in full.
            if (FileListAdapter.isFileUri(uri))
                strBuilder.append(uri.getPath());
            else
                strBuilder.append(uri.toString());
            strBuilder.append("\n");
        }
        // The span stops one character short to leave out the final newline. With no names,
        // nothing follows start and no span is set.
        if (start < strBuilder.length() - 1) {
            strBuilder.setSpan(
                    new RelativeSizeSpan(0.8f),
                    start,
                    strBuilder.length() - 1,
                    0);
        }
        itemsText = strBuilder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ValueStore valueStore = utils.getStore(getFragmentManager());

        // Reusing the stored calculator keeps the walk and its totals when the fragment is
        // recreated, for example on rotation. Only the first creation parses the paths and starts
        // a worker.
        calculator = valueStore.getValue("check_size_worker", SizeCalculator.class);
        if (calculator == null) {
            calculator = new SizeCalculator(utils);
            calculator.start(getArguments().getStringArrayList("element_paths"));
            valueStore.putValue("check_size_worker", calculator);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ALUtilities_gen_Info);
        builder.setPositiveButton(R.string.ALUtilities_gen_Close,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
        dialog = builder.create();
        // This must come after the dialog is created, because setDialog calls updateMessage at
        // once and that writes into dialog.
        calculator.setDialog(this);

        return dialog;
    }

    @Override
    public void onDetach() {
        // Clears the back-reference, so progress posts that arrive after detach skip the update
        // instead of reaching this fragment.
        calculator.setDialog(null);
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // getFragmentManager can be null once the fragment is gone, and then neither the cancel
        // nor the removal happens here.
        if (getFragmentManager() != null) {
            ValueStore valueStore = utils.getStore(getFragmentManager());
            // The flag stops the worker loop before it takes the next queued folder; a folder
            // already being read is finished first.
            if (calculator != null)
                calculator.cancelled.set(true);
            if (valueStore != null)
                valueStore.remove("check_size_worker", SizeCalculator.class);
        }
        super.onDismiss(dialog);
    }

    /**
     * Walker shared between two threads. The worker changes the queue, the counters and
     * totalBytes, while the main thread reads them in updateMessage and replaces owner through
     * setDialog.
     */
    private static class SizeCalculator implements TaskExecutor.Callback<Integer> {
        private FolderSizeDialog owner;
        private AtomicLong totalBytes = new AtomicLong();
        private AtomicBoolean cancelled = new AtomicBoolean();
        private Queue<Uri> pendingUris;
        private Single utils;
        private int fileCount;
        private int folderCount;

        /**
         * Reads one level of one URI. A plain file adds its length and one file. A folder adds one
         * folder and the lengths of its direct non-folder children, and queues each child folder
         * for a later call. For example, a folder holding two 100-byte files and one subfolder
         * returns 200, counts one folder and two files, and leaves the subfolder in pendingUris.
         * Non-file URIs below Lollipop match neither branch and add nothing.
         */
        private long computeSize(Uri uri) {
            long result = 0;
            if (FileListAdapter.isFileUri(uri)) {
                File file = new File(uri.getPath());
                if (file.isDirectory()) {
                    folderCount++;
                    File[] children = file.listFiles();
                    if (children != null) {
                        for(File child : children) {
                            if (child.isDirectory())
                                pendingUris.add(Uri.fromFile(child));
                            else {
                                result += child.length();
                                fileCount++;
                            }
                        }
                    }
                } else {
                    result += file.length();
                    fileCount++;
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DocumentFile file = DocumentFile.fromSingleUri(utils.context, uri);
                if (file.isDirectory()) {
                    folderCount++;
                    // The children are listed through the documents provider using a
                    // child-documents URI built from the tree. The projection order fixes the
                    // column indexes 0, 1 and 2 read below.
                    Uri tree = DocumentsContract.buildChildDocumentsUriUsingTree(
                            uri,
                            DocumentsContract.getDocumentId(uri));
                    Cursor content = null;
                    try {
                        content = utils.context.getContentResolver().query(
                                tree,
                                new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                                        DocumentsContract.Document.COLUMN_SIZE},
                                null,
                                null,
                                null);

                        while (content != null && content.moveToNext()) {
                            String docId = content.getString(0);
                            String mimeType = content.getString(1);
                            Uri childUri = DocumentsContract.buildDocumentUriUsingTree(
                                    uri,
                                    docId);
                            // Only the directory MIME type marks a child folder; every other type
                            // is counted as a file with the size the provider reports.
                            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType))
                                pendingUris.add(childUri);
                            else {
                                result += content.getLong(2);
                                fileCount++;
                            }
                        }
                    } catch (Exception e) {
                        utils.logger.logException("Failed query: ", e);
                    } finally {
                        utils.utils.closeQuietly(content);
                    }
                } else {
                    result += file.length();
                    fileCount++;
                }
            }
            return result;
        }

        public void setDialog(FolderSizeDialog owner) {
            this.owner = owner;
            if (owner != null)
                owner.updateMessage();
        }

        public SizeCalculator(Single utils) {
            this.utils = utils;
        }

        // 0 walks the queued folders in the background, any other value refreshes the dialog
        @Override
        public void accept(Integer what) {
            if (what == 0) {
                long lastUpdate = System.currentTimeMillis();
                while (!cancelled.get() && pendingUris.size() > 0) {
                    Uri current = pendingUris.poll();
                    totalBytes.addAndGet(computeSize(current));
                    long now = System.currentTimeMillis();
                    // Posts a refresh roughly once a second at most while folders remain, so a
                    // large tree updates the dialog steadily without flooding the main thread.
                    if (now - lastUpdate > 1000) {
                        TaskExecutor.INSTANCE.postOnMain(this, 1);
                        lastUpdate = now;
                    }
                }
                // This final post shows the finished or cancelled totals.
                TaskExecutor.INSTANCE.postOnMain(this, 1);
            } else {
                // Reads owner once into a local, so the null check and the call use the same
                // reference.
                FolderSizeDialog dialog = owner;
                if (dialog != null)
                    dialog.updateMessage();
            }
        }

        public void start(ArrayList<String> uriStrings) {
            // The queue is created here, so start must run before the worker's accept(0) reads it.
            // The given paths seed the breadth-first walk.
            pendingUris = new ArrayDeque<>(uriStrings.size());
            for(String item : uriStrings)
                pendingUris.add(Uri.parse(item));
            TaskExecutor.INSTANCE.executeCallback(this, 0);
        }
    }
}
