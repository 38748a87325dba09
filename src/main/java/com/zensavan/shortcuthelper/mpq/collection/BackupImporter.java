/*
 * Restores a shortcut collection from a zip backup chosen by Uri, reporting progress as it goes.
 * execute opens the stream and checks that the first entry is the expected XML file. It then walks
 * that file with a pull parser, handing the tags section to readTags and the shortcuts section to
 * readShortcuts. readTags must run first: it fills tagsById, keyed by the ids written in the
 * backup, which readShortcuts then uses to attach tags to each item. Progress runs 0–100 for tags
 * and 100–1000 for shortcuts, and is set to 1000 at the end; on error the zip stream is closed.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionTag;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.segment.BackgroundTaskDialog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BackupImporter extends BackgroundTaskDialog {
    /**
     * Maps each tag id as written in the backup to the CollectionTag built for it; filled by
     * readTags and read by readShortcuts, so it is null until the tags section has been parsed.
     */
    private Hashtable<Long, CollectionTag> tagsById;
    private Uri fileUri;
    /**
     * Kept as a field so onError can close it; closing it also closes the file descriptor wrapped
     * by AutoCloseInputStream.
     */
    private ZipInputStream zipStream;
    /**
     * Database id under which top-level items are restored: readShortcuts maps the backup parent
     * id -1 to it.
     */
    private long rootId;

    public BackupImporter(String uri, long rootId) {
        super(false, 1000);

        fileUri = Uri.parse(uri);
        this.rootId = rootId;
    }

    /**
     * Consumes events up to the closing tags element. The text buffer is cleared at each name or
     * icon start tag and read at its end tag, so whitespace between elements never reaches a tag.
     * TEXT is appended rather than assigned because one value may arrive in several TEXT events.
     * Each element start tag opens a new CollectionTag that the following name and icon values
     * fill.
     */
    private void readTags(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean needQuit = false;
        tagsById = new Hashtable<>();
        ArrayList<CollectionTag> orderedTags = new ArrayList<>();
        CollectionTag tag = new CollectionTag();
        StringBuilder value = new StringBuilder();

        while (!needQuit) {
            switch (parser.next()){
                case XmlPullParser.END_TAG :
                    switch (parser.getName()) {
                        case "name":
                            tag.name = value.toString();
                            break;
                        case "icon":
                            Bitmap bitmap = decodeIcon(value.toString());
                            // An icon that fails to decode leaves the tag with no icon instead of
                            // aborting the import.
                            tag.icon = bitmap == null ? null : new BitmapDrawable(bitmap);
                            break;
                        case "tags":
                            needQuit = true;
                            break;
                    }
                    break;
                case XmlPullParser.START_TAG :
                    switch (parser.getName()) {
                        case "name":
                        case "icon": {
                            value.setLength(0);
                            break;
                        }
                        case "element": {
                            tag = new CollectionTag();
                            // Keyed by the backup's id attribute, which shortcut elements refer to
                            // in their comma-separated tags list.
                            tagsById.put(Long.parseLong(parser.getAttributeValue("", "id")), tag);
                            // Document order is kept here for saveTags, since the Hashtable alone
                            // has no order.
                            orderedTags.add(tag);
                            break;
                        }
                    }
                    break;
                case XmlPullParser.TEXT :
                    value.append(parser.getText());
                    break;
            }
        }

        // The same CollectionTag objects that tagsById holds are passed, so readShortcuts attaches
        // exactly the instances saved here.
        GlobalDbHelper.fromServices(host).collections.saveTags(orderedTags);
        setProgress(100);
    }

    /**
     * Returns null for anything that fails to decode: Base64 errors are caught, and BitmapFactory
     * returns null for bytes that are not an image.
     */
    private Bitmap decodeIcon(String data) {
        try {
            byte [] iconData = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Consumes events up to the closing shortcuts element, saving each item at its element end
     * tag. idExchange translates backup ids to the ids the database assigns, so a parent must
     * appear earlier in the file than its children for its new id to be found. count is the
     * declared number of items and scales progress from 100 to 1000. It must be positive once any
     * element is read, or the division throws.
     */
    private void readShortcuts(XmlPullParser parser, int count) throws IOException, XmlPullParserException {
        boolean needQuit = false;
        Hashtable<Long, Long> idExchange = new Hashtable<>();
        CollectionItem item = new CollectionItem();
        StringBuilder value = new StringBuilder();
        String globalKey = null;
        String tagsValue = "";
        long xmlId = -1;
        int parsed = 0;

        // Items whose backup parent is -1 go under rootId.
        idExchange.put(-1L, rootId);
        while (!needQuit) {
            switch (parser.next()){
                case XmlPullParser.END_TAG :
                    switch (parser.getName()) {
                        case "name":
                            item.name = value.toString();
                            break;
                        case "description":
                            item.description = value.toString();
                            break;
                        case "icon":
                            item.icon = decodeIcon(value.toString());
                            break;
                        case "element": {
                            ArrayList<CollectionTag> tags = new ArrayList<>();

                            // Example: tags="3,,7" splits into 3, an empty part and 7; the empty
                            // part is skipped, and 3 and 7 are kept only if the tags section
                            // defined them.
                            for (String tagId : tagsValue.split(",")) {
                                if (tagId.length() > 0) {
                                    try {
                                        long localId = Long.parseLong(tagId);
                                        CollectionTag localTag = tagsById.get(localId);

                                        if (localTag != null) {
                                            tags.add(localTag);
                                        }
                                    } catch (NumberFormatException ex) {
                                        host.logger.logException("Fail to parse tag id", ex);
                                    }
                                }
                            }

                            // A backup key already present in the collection is replaced by a
                            // fresh one, so importing the same backup twice does not give two
                            // items the same key.
                            if (GlobalDbHelper.fromServices(host).collections.findByGlobalKey(globalKey) == null) {
                                item.globalKey = globalKey;
                            } else {
                                item.globalKey = CollectionAccess.generateGlobalKey();
                            }

                            GlobalDbHelper.fromServices(host).collections.saveItem(item, tags, true);
                            // Only items that got a database id and had a backup id are recorded,
                            // so later children can find their parent.
                            if (item.id != -1 && xmlId != -1) {
                                idExchange.put(xmlId, item.id);
                            }

                            // Example: with count 4, the second saved item sets progress to 100 +
                            // 2 * 900 / 4 = 550, and the fourth to 1000.
                            setProgress(100 + ((++parsed) * 900) / count);
                            break;
                        }
                        case "shortcuts":
                            needQuit = true;
                            break;
                        case "intent":
                            // An empty intent element is stored as null rather than as an empty
                            // string.
                            item.intent = (value.length() == 0) ? null : value.toString();
                            break;
                    }
                    break;
                case XmlPullParser.START_TAG :
                    switch (parser.getName()) {
                        case "icon":
                        case "name":
                        case "description": {
                            value.setLength(0);
                            break;
                        }
                        case "element": {
                            item = new CollectionItem();
                            // The parentId attribute ends up replaced by the id idExchange holds
                            // for it, e.g. -1 becomes rootId; an id not yet in the map yields
                            // null.
                            item.parentId = idExchange.get(item.parentId = Long.parseLong(parser.getAttributeValue("", "parentId")));
                            // Kept until the element end tag, when the tags are resolved and the
                            // item is saved.
                            tagsValue = parser.getAttributeValue("", "tags");
                            xmlId = Long.parseLong(parser.getAttributeValue("", "id"));
                            globalKey = parser.getAttributeValue("", "global_key");
                            break;
                        }
                        case "intent": {
                            value.setLength(0);
                            break;
                        }
                    }
                    break;
                case XmlPullParser.TEXT :
                    value.append(parser.getText());
                    break;
            }
        }
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        setTitle(getString(R.string.ALUtilities_gen_Import));
    }

    @Override
    protected void execute() {
        try {
            // Wrapping the descriptor in AutoCloseInputStream ties its lifetime to the zip stream
            // built on top of it.
            ParcelFileDescriptor fd = manager.activity.getContentResolver().openFileDescriptor(fileUri, "r");

            zipStream = new ZipInputStream(new ParcelFileDescriptor.AutoCloseInputStream(fd));
            ZipEntry entry = zipStream.getNextEntry();
            // Only the first zip entry is read, and it must be a file named
            // sc_export_collection.xml.
            if (entry.isDirectory() || !entry.getName().equals("sc_export_collection.xml")) {
                throw new RuntimeException("Not found correct shortcut backup");
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getAttributeValue with an empty namespace matches the
            // unprefixed attribute names the backup uses.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(zipStream, "UTF-8");
            boolean needQuit = false;

            // Each section reader returns positioned on its own end tag, so the parser.next() at
            // the bottom of the loop steps past it before the next section is looked for.
            while (!needQuit) {
                int event = parser.getEventType();
                if (event == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "tags":
                            readTags(parser);
                            break;
                        case "shortcuts":
                            // The count attribute sets how the 900 progress steps are spread over
                            // the shortcut elements.
                            readShortcuts(parser, Integer.parseInt(parser.getAttributeValue("", "count")));
                            break;
                    }
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    needQuit = true;
                    break;
                }

                parser.next();
            }

            zipStream.closeEntry();
            setProgress(1000);
        } catch (Throwable error) {
            // Any Throwable, including checked IO and XML parser exceptions, is rethrown as is,
            // without wrapping.
            throw sneakyThrow(error);
        }
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);

        // zipStream is still null if the failure came before the stream was built.
        if (zipStream != null) {
            try {
                zipStream.close();
            } catch (IOException ignore) {
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The cast is unchecked and erased at run time, so the original exception is thrown
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) error;
    }
}
