/*
 * Exports a set of shortcuts, together with all their descendants and tags, into one XML entry of
 * a zip file in the app's files directory, then offers that file for export once the task
 * succeeds. execute first runs prepareTags, which walks the shortcut list as a growing queue: each
 * group queries its children, and onDataChanged appends them to the end of the list. Tags are
 * deduplicated by id into one shared list, and each item's tag list is stored by item id. The XML
 * is then written, tags first and shortcuts second, with progress rising through 0–200, 200–300
 * and 300–1000.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Xml;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.engine.BackupProvider;

import app.sectionlist.AsyncDataList;
import app.segment.BackgroundTaskDialog;
import app.segment.FileExportSegment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * Background task that exports shortcuts with their tags into a zip file in application storage
 * and then offers that file for export through the backup provider.
 */
public class CollectionExporter
        extends BackgroundTaskDialog
        implements AsyncDataList.DataListener {

    /**
     * Index of the next shortcut for prepareTags to visit; everything before it has had its tags
     * mapped and, for groups, its children queried.
     */
    private int processedCount;
    /**
     * The first rootCount entries of shortcuts are the caller's roots; writeShortcuts gives them
     * parentId -1.
     */
    private int rootCount;

    /**
     * Also serves as the set of already visited item ids, which onDataChanged and prepareTags both
     * check.
     */
    private Hashtable<Long, ArrayList<CollectionAccess.CollectionTag>> tagIdsByShortcut;
    private ArrayList<CollectionAccess.CollectionTag> tags;
    private ArrayList<CollectionAccess.CollectionItem> shortcuts;

    public CollectionExporter(ArrayList<CollectionAccess.CollectionItem> rootItems) {
        super(false, 1000);
        // The caller's list is used directly as the queue, so children appended during prepareTags
        // end up in it.
        shortcuts = rootItems;
        rootCount = rootItems.size();

        tagIdsByShortcut = new Hashtable<>();
        tags = new ArrayList<>();
    }

    @Override
    public void onDataChanged(Object data) {
        CollectionAccess.CollectionItem item = (CollectionAccess.CollectionItem) data;

        // Skips children whose id already has mapped tags, so an item that is already visited is
        // not queued again.
        if (!tagIdsByShortcut.containsKey(item.id)) {
            shortcuts.add(item);
        }
    }

    // collects tags of all shortcuts and appends children of groups to the shortcut list
    private void prepareTags() {
        CollectionAccess access = GlobalDbHelper.fromServices(host).collections;

        // shortcuts.size() is read again on every pass because queryChildren can append to the
        // list inside the loop.
        while (processedCount < shortcuts.size()) {
            CollectionAccess.CollectionItem item = shortcuts.get(processedCount);

            if (!tagIdsByShortcut.containsKey(item.id)) {
                ArrayList<CollectionAccess.CollectionTag> itemTags = access.getItemTags(item.id);

                mapTags(item.id, itemTags);
            }

            // A null intent marks a group; its children arrive through onDataChanged and are
            // visited later by this same loop.
            if (item.intent == null) {
                access.queryChildren(item.id, this, false);
            }
            // Maps the walk to 0–200 against the current list size, e.g. item 3 of 10 gives 60.
            // The value can drop when children are appended.
            setProgress(processedCount * 200 / shortcuts.size());
            processedCount++;
        }
    }

    private CollectionAccess.CollectionTag findExistingTag(CollectionAccess.CollectionTag tag) {
        for (CollectionAccess.CollectionTag existingTag : tags) {
            // Tags are matched by id alone, so two tag objects with the same id count as one tag.
            if (existingTag.id == tag.id) {
                return existingTag;
            }
        }
        return null;
    }

    // replace item tag with same tag from tags collection
    private void mapTags(long itemId, ArrayList<CollectionAccess.CollectionTag> list) {
        CollectionAccess.CollectionTag alreadyExists;

        for (int i = 0; i < list.size(); i++) {
            CollectionAccess.CollectionTag tag = list.get(i);

            // Puts the shared instance into the item's list in place of its duplicate, so each id
            // appears once in tags, in the order it was first seen.
            if ((alreadyExists = findExistingTag(tag)) != null) {
                list.set(i, alreadyExists);
            } else {
                tags.add(tag);
            }
        }

        tagIdsByShortcut.put(itemId, list);
    }

    private String encodeBitmap(Bitmap bitmap) {
        // An item or tag without an icon is written with an empty icon, which imports as none.
        if (bitmap == null) return "";
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        byte[] image = stream.toByteArray();

        // DEFAULT flags make Android's Base64 insert line breaks into the encoded text.
        return Base64.encodeToString(image, Base64.DEFAULT);
    }

    private void writeTags(XmlSerializer s) throws IOException {
        CollectionAccess.CollectionTag tag;

        s.startTag("", "tags");

        for (int i = 0; i < tags.size(); i++) {
            tag = tags.get(i);

            s.startTag("", "element");
            s.attribute("", "id", Long.toString(tag.id));

            s.startTag("", "name");
            s.text(tag.name);
            s.endTag("", "name");

            s.startTag("", "icon");
            s.text(encodeBitmap(tag.icon != null ? tag.icon.getBitmap() : null));
            s.endTag("", "icon");

            s.endTag("", "element");
            // Fills 200–300, e.g. with 4 tags, i = 1 gives 200 + 50 = 250. With no tags the loop
            // never runs, so there is no division by zero.
            setProgress(200 + ((i + 1) * 100 / tags.size()));
        }

        s.endTag("", "tags");
    }

    private String tagIdsOf(CollectionAccess.CollectionItem item) {
        StringBuilder idsBuffer = new StringBuilder();
        ArrayList<CollectionAccess.CollectionTag> ids = tagIdsByShortcut.get(item.id);

        if (ids != null) {
            for (CollectionAccess.CollectionTag tag : ids) {
                if (idsBuffer.length() > 0) {
                    idsBuffer.append(',');
                }
                idsBuffer.append(Long.toString(tag.id));
            }
        }

        // Gives ids such as "3,7", or an empty string when the item has no stored tag list.
        return idsBuffer.toString();
    }

    private void writeShortcuts(XmlSerializer s) throws IOException {
        s.startTag("", "shortcuts");
        s.attribute("", "count", Integer.toString(shortcuts.size()));

        for (int i = 0; i < shortcuts.size(); i++) {
            CollectionAccess.CollectionItem item = shortcuts.get(i);

            s.startTag("", "element");
            // Roots are written as top level even when they have a real parent, so the export
            // stands on its own.
            s.attribute("", "parentId", Long.toString(i < rootCount ? -1 : item.parentId));
            s.attribute("", "id", Long.toString(item.id));
            s.attribute("", "tags", tagIdsOf(item));
            s.attribute("", "global_key", item.globalKey);

            s.startTag("", "name");
            s.text(item.name != null ? item.name : ""); // null text is not allowed
            s.endTag("", "name");

            s.startTag("", "description");
            s.text(item.description != null ? item.description : "");
            s.endTag("", "description");

            s.startTag("", "intent");
            s.text(item.intent != null ? item.intent : "");
            s.endTag("", "intent");

            s.startTag("", "icon");
            s.text(encodeBitmap(item.icon));
            s.endTag("", "icon");

            s.endTag("", "element");
            // Fills 300–1000, e.g. with 7 shortcuts the last one, i = 6, gives 300 + 700 = 1000.
            setProgress(300 + ((i + 1) * 700 / shortcuts.size()));
        }
        s.endTag("", "shortcuts");
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        setTitle(getString(R.string.ALUtilities_gen_Export));
        markFinished();
    }

    @Override
    protected void execute() {
        try {
            // All items and tags must be gathered before writing, because the tags section is
            // written first and the shortcuts refer to tag ids.
            prepareTags();

            XmlSerializer s = Xml.newSerializer();
            File file = new File(host.context.getFilesDir(), "backup_collection.zip");
            OutputStream out = new FileOutputStream(file);

            ZipOutputStream zOut = new ZipOutputStream(out);
            zOut.putNextEntry(new ZipEntry("sc_export_collection.xml"));
            s.setOutput(zOut, "UTF-8");
            s.startDocument("UTF-8", true);

            writeTags(s);
            writeShortcuts(s);

            s.endDocument();

            zOut.closeEntry();
            // Closing the ZipOutputStream also closes the FileOutputStream underneath it.
            zOut.close();

        } catch (Throwable error) {
            // Any failure, checked or not, leaves execute unchecked so that the base task can
            // handle it.
            throw rethrowUnchecked(error);
        }
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);

        // A null error means execute finished, so the zip it wrote under this same file name is
        // handed to the export segment through the backup provider URI.
        if (error == null) {
            FileExportSegment segment = new FileExportSegment();
            segment.setMimeType("application/zip");
            segment.setFileUri(BackupProvider.uriFor("backup_collection.zip"));
            segment.setFile(new File(host.context.getFilesDir(), "backup_collection.zip"));

            segment.export(this.parent, manager.resolveResourceId(R.attr.ic_folder_dsstorage));
        }
    }

    // passes checked exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of erasure this cast is never checked, so a checked exception is thrown without
        // being declared. The return type only lets callers write "throw", and nothing is ever
        // returned.
        throw (T) thrown;
    }
}
