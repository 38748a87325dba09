/*
 * Stores a tree of collection items in SQLite, along with a tag list, item-to-tag links and a log
 * of each item's executions. The static createTables and dropTables pair builds and removes the
 * schema, and createTables seeds nine default tags. The instance methods that touch the database
 * each acquire a readable or writable database from the shared GlobalDbHelper and release it
 * before returning. Items are either returned or passed one by one to an
 * AsyncDataList.DataListener, and every row goes through readItem, so the column order in
 * appendItemColumns and getColumns must match its fixed indices. Tag ids travel as comma-separated
 * strings and are matched partly in SQL and partly in Java.
 */
package com.zensavan.shortcuthelper.collection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Base64;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;
import com.pchmn.materialchips.model.ChipInterface;
import app.sectionlist.AsyncDataList;
import app.storage.BitmapScaler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Keeps no state between calls except the lazily built column array, so the work is done against
 * the database borrowed at the start of each call.
 */
public class CollectionAccess {
    /**
     * Sentinel id of the top-level collection: an item whose parent_id equals it sits directly
     * under the root, and getAncestorIds stops climbing when it reaches it.
     */
    public static long ROOT_ID = -1;

    private GlobalDbHelper database;
    private String[] columns;
    /**
     * Supplies localized strings, drawables, the logger and the tracker used by the methods below.
     */
    private Single context;

    CollectionAccess(GlobalDbHelper database, Single context) {
        this.database = database;
        this.context = context;
    }

    static void createTables(Single context, SQLiteDatabase db) {
        // parent_id references this same table, so items form a tree; the ON DELETE CASCADE
        // clauses only act while SQLite foreign-key enforcement is on, which deleteItems switches
        // on around its deletes.
        db.execSQL("CREATE TABLE collection" +
                " (_id INTEGER PRIMARY KEY," +
                "global_key TEXT," +
                "name TEXT," +
                "icon BLOB," +
                "intent TEXT," +
                "description TEXT," +
                "userOrder INTEGER," +
                "time_create INTEGER," +
                "time_change INTEGER," +
                "time_exec INTEGER," +
                "parent_id INTEGER REFERENCES collection(_id) ON DELETE CASCADE)");

        // These indexes serve the parent_id lookups of queryChildren and getAncestorIds and the
        // global_key lookup of findByGlobalKey.
        db.execSQL("CREATE INDEX collection_parent_id ON " +
                "collection(parent_id)");
        db.execSQL("CREATE INDEX collection_global_key ON " +
                "collection(global_key)");

        // Holds one row per recorded execution; recordExecution prunes rows older than 30 days,
        // and appendItemColumns counts the remaining recent rows per item.
        db.execSQL("CREATE TABLE collection_execute" +
                " (_id INTEGER PRIMARY KEY," +
                "time_exec INTEGER," +
                "item_id INTEGER REFERENCES collection(_id) ON DELETE CASCADE)");

        db.execSQL("CREATE INDEX collection_execute_item_id ON " +
                    "collection_execute(item_id)");

        db.execSQL("CREATE TABLE collection_tags" +
                " (_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "bitmap BLOB)");

        // Many-to-many link between items and tags; an item's links are cascaded away with it,
        // while the tag rows themselves are kept.
        db.execSQL("CREATE TABLE collection_tag_rel" +
                " (_id INTEGER PRIMARY KEY," +
                "tag_id INTEGER REFERENCES collection_tags(_id)," +
                "item_id INTEGER REFERENCES collection(_id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX collection_tag_rel_tag_id ON " +
                    "collection_tag_rel(tag_id)");
        db.execSQL("CREATE INDEX collection_tag_rel_item_id ON " +
                    "collection_tag_rel(item_id)");

        // Seeding runs right after the tables exist, so on a fresh table the nine default tags
        // receive ids 1 to 9 in array order, which loadTagIcon depends on.
        insertDefaultTags(context, db);
    }

    static void dropTables(SQLiteDatabase db) {
        // Link and execution tables are dropped before collection, the table they reference, and
        // each index is dropped before its table.
        db.execSQL("DROP INDEX IF EXISTS collection_tag_rel_item_id");
        db.execSQL("DROP INDEX IF EXISTS collection_tag_rel_tag_id");
        db.execSQL("DROP TABLE IF EXISTS collection_tag_rel");
        db.execSQL("DROP TABLE IF EXISTS collection_tags");

        db.execSQL("DROP INDEX IF EXISTS collection_execute_item_id");
        db.execSQL("DROP TABLE IF EXISTS collection_execute");

        db.execSQL("DROP INDEX IF EXISTS collection_global_key");
        db.execSQL("DROP INDEX IF EXISTS collection_parent_id");
        db.execSQL("DROP TABLE IF EXISTS collection");
    }

    static public class CollectionTag implements ChipInterface {
        /**
         * The value -2 marks a tag that has no stored row yet; saveTags and saveItem insert such
         * tags and replace the marker with the new row id.
         */
        public long id = -2;
        public String name;
        public BitmapDrawable icon;
        public int iconResId;

        @Override
        public String getInfo() {
            return "";
        }

        @Override
        public Uri getAvatarUri() {
            return null;
        }

        @Override
        public Object getId() {
            // getId() returns null while the tag is unsaved, and otherwise the boxed id.
            return this.id == -2 ? null : id;
        }

        @Override
        public Drawable getAvatarDrawable() {
            return icon;
        }

        @Override
        public String getLabel() {
            return this.name;
        }
    }

    /**
     * Mirrors one collection row, plus executeCount, which is not a column and is filled only when
     * a query adds the 30-day count.
     */
    static public class CollectionItem implements AsyncDataList.KeyedItem {
        public long id;
        public String globalKey;
        public long parentId;
        public String name;
        public Bitmap icon;
        public String intent;
        public String description;
        public long userOrder;
        public long timeCreate;
        public long timeChange;
        public long timeExec;
        public long executeCount;

        public CollectionItem() {
            // All three timestamps start equal, so userOrder defaults to creation time and an
            // ascending order on it lists newer items after older ones.
            this.userOrder = System.currentTimeMillis();
            this.timeChange = this.userOrder;
            this.timeCreate = this.userOrder;
        }

        @Override
        public Object getKey() {
            return this.id;
        }

        @Override
        public void prepare() {
        }

        @Override
        public String toString() {
            return this.name;
        }

        public boolean isDescriptionEmpty() {
            return this.description == null || this.description.length() == 0;
        }

        /**
         * Builds the root only in memory: its id and parentId are both ROOT_ID and its name and
         * icon come from resources.
         */
        public static CollectionItem createRoot(Single context) {
            CollectionItem result = new CollectionItem();
            result.id = ROOT_ID;
            result.globalKey = "root";
            result.name = context.getString(R.string.CollectionEditor_RootCollectionName);
            result.parentId = ROOT_ID;

            BitmapScaler scaler = new BitmapScaler(context.context);
            scaler.setIcon(R.drawable.ic_mainmenu_collection);
            result.icon = scaler.build();

            return result;
        }
    }

    /**
     * Reads by fixed position: indices 0 to 10 follow appendItemColumns and getColumns, and index
     * 11 exists only in queries that added the execution count, so executeProcessed must match the
     * query that produced the cursor.
     */
    private CollectionItem readItem(Cursor cursor, boolean executeProcessed) {
        CollectionItem item = new CollectionItem();
        item.id = cursor.getLong(0);
        item.globalKey = cursor.getString(1);
        item.parentId = cursor.getLong(2);
        item.name = cursor.getString(3);
        byte[] bitmapBlob = cursor.getBlob(4);
        // A NULL icon column leaves item.icon null instead of decoding an empty array.
        if (bitmapBlob != null) {
            item.icon = BitmapFactory.decodeByteArray(bitmapBlob, 0, bitmapBlob.length);
        }
        item.intent = cursor.getString(5);
        item.description = cursor.getString(6);
        item.userOrder = cursor.getLong(7);
        item.timeCreate = cursor.getLong(8);
        item.timeChange = cursor.getLong(9);
        item.timeExec = cursor.getLong(10);

        if (executeProcessed) {
            item.executeCount = cursor.getLong(11);
        }
        return item;
    }

    private static void insertDefaultTags(Single context, SQLiteDatabase db) {
        // namesResId and bitmapResId are parallel arrays: entries at the same index describe the
        // same tag, so both must keep the same length and order.
        int namesResId[] = new int[] {
                R.string.CollectionTag_folder,
                R.string.CollectionTag_file,
                R.string.CollectionTag_app,
                R.string.CollectionTag_settings,
                R.string.CollectionTag_contact,
                R.string.CollectionTag_executor,
                R.string.CollectionTag_message,
                R.string.CollectionTag_collection,
                R.string.CollectionTag_link
        };

        int bitmapResId[] = new int[] {
                R.drawable.ic_tag_folder,
                R.drawable.ic_tag_file,
                R.drawable.ic_tag_application,
                R.drawable.ic_tag_settings,
                R.drawable.ic_tag_contact,
                R.drawable.ic_tag_execute,
                R.drawable.ic_tag_message,
                R.drawable.ic_tag_collection,
                R.drawable.ic_tag_link
        };

        for (int index = 0; index < namesResId.length; ++index) {
            ContentValues values = new ContentValues();
            values.put("name", context.getString(namesResId[index]));
            // The cast requires each listed drawable to be a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) context.utils.getDrawable(bitmapResId[index])).getBitmap();
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless and ignores the quality argument, so 0 does not degrade the
                // stored icon.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                values.put("bitmap", stream.toByteArray());
            }
            db.insert("collection_tags", null, values);
        }
    }

    private void appendItemColumns(StringBuilder result, boolean addExecuteTimeCount) {
        // collection._id is qualified because queryByTags joins collection_tag_rel, which has its
        // own _id column; an unqualified name would be ambiguous there.
        result.append("SELECT collection._id, global_key, parent_id, name, icon, intent, description, userOrder,");
        result.append(" time_create, time_change, time_exec");
        if (addExecuteTimeCount) {
            // The 1000L literal keeps the arithmetic in long: 30 days is 2,592,000,000 ms, which
            // exceeds Integer.MAX_VALUE (2,147,483,647) and would overflow as int.
            long since = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30;
            // Correlated subquery: for each selected item it counts that item's execution rows
            // newer than the cutoff and exposes the result as column 11, executeCount.
            result.append(",(SELECT count(time_exec) FROM collection_execute WHERE collection_execute.item_id=collection._id");
            result.append(" AND time_exec > ");
            result.append(since);
            result.append(") executeCount");
        }
    }

    private void requireConsumer(AsyncDataList.DataListener consumer) {
        if (consumer == null) throw new RuntimeException("Item consumer for Collection Access should not be null!");
    }

    /**
     * Default tags are drawn from bundled drawables by id (1 to 9, matching the seeding order);
     * any other id returns false so the caller decodes the stored bitmap blob instead.
     */
    private boolean loadTagIcon(CollectionTag tag) {
        int resId = 0;
        switch ((int)tag.id) {
            case 1: resId = R.drawable.ic_tag_folder; break;
            case 2: resId = R.drawable.ic_tag_file; break;
            case 3: resId = R.drawable.ic_tag_application; break;
            case 4: resId = R.drawable.ic_tag_settings; break;
            case 5: resId = R.drawable.ic_tag_contact; break;
            case 6: resId = R.drawable.ic_tag_execute; break;
            case 7: resId = R.drawable.ic_tag_message; break;
            case 8: resId = R.drawable.ic_tag_collection; break;
            case 9: resId = R.drawable.ic_tag_link; break;
        }

        if (resId != 0) {
            tag.icon = (BitmapDrawable) context.utils.getDrawable(resId);
            return true;
        }
        return false;
    }

    /**
     * Example: item tags "1,3,5", requireAllTags {"1"} and requireAnyTag {"2","5"} gives true,
     * since 1 is present and 5 satisfies the any-list; adding "4" to requireAllTags makes it
     * false.
     */
    private boolean matchesTags(String itemTagsString,
                                String[] requireAllTags,
                                String[] requireAnyTag) {
        // Matching is exact string comparison against group_concat output, so the required ids are
        // compared as given, without trimming.
        List<String> itemTags = Arrays.asList(itemTagsString.split(","));
        for (String requiredTag : requireAllTags) {
            if (!itemTags.contains(requiredTag)) {
                return false;
            }
        }

        // An empty any-list accepts every item that already passed the all-list check.
        boolean accepted = requireAnyTag.length == 0;
        for (String acceptedTag : requireAnyTag) {
            if (itemTags.contains(acceptedTag)) {
                accepted = true;
                break;
            }
        }

        return accepted;
    }

    /**
     * Built once and reused; it carries no execution count, so cursors from it must be read with
     * readItem(cursor, false).
     */
    private String[] getColumns() {
        if (this.columns == null) {
            this.columns = new String[] { "_id", "global_key", "parent_id", "name", "icon", "intent", "description",
                    "userOrder", "time_create", "time_change", "time_exec" };
        }
        return this.columns;
    }

    /**
     * Returns the path from the top down to itemId by prepending each parent. Example: item 7 with
     * parent 3, whose parent is -1, gives [-1, 3, 7].
     */
    public ArrayList<Long> getAncestorIds(long itemId) {
        ArrayList<Long> result = new ArrayList<>();
        result.add(itemId);

        String[] columns = new String[] { "parent_id" };

        SQLiteDatabase db = database.acquireReadableDatabase();
        // result.get(0) is unboxed for the comparison and always holds the highest ancestor found
        // so far.
        while (result.get(0) != ROOT_ID) {
            Cursor cursor = db.query("collection",
                    columns, "_id=" + result.get(0), null, null, null, null);
            cursor.moveToFirst();
            // A missing row ends the climb; the list then starts with an id that has no row
            // instead of ROOT_ID.
            if (cursor.isAfterLast()) {
                cursor.close();
                break;
            }

            long parentId = cursor.getLong(0);
            result.add(0, parentId);

            cursor.close();
        }
        this.database.releaseReadableDatabase();

        return result;
    }

    public void recordExecution(long itemId, long timeMillis) {
        SQLiteDatabase db = this.database.acquireWritableDatabase();
        // The time_exec update, the history insert and the pruning delete share one transaction;
        // any exception skips setTransactionSuccessful, so endTransaction rolls all three back and
        // the failure is only logged.
        db.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            values.put("time_exec", timeMillis);
            db.update("collection", values, "_id=" + itemId, null);

            values.clear();
            values.put("item_id", itemId);
            values.put("time_exec", timeMillis);
            db.insert("collection_execute", null, values);
            // Pruning is limited to this item's history and uses the same 30-day window as the
            // count in appendItemColumns.
            long recordLifeTimeMillis = 1000L * 60 * 60 * 24 * 30;
            db.delete("collection_execute",
                    "item_id=" + itemId + " AND time_exec<" + (System.currentTimeMillis() - recordLifeTimeMillis), null);
            db.setTransactionSuccessful();
        } catch (Throwable throwable) {
            context.logger.logException("Fail to save execution time", throwable);
        } finally {
            db.endTransaction();
        }
        this.database.releaseWritableDatabase();
    }

    /**
     * Resolves each tag to a stored row in place: tag.id is set from an existing row with the same
     * name, or from a new insert.
     */
    public void saveTags(ArrayList<CollectionTag> tags) {
        SQLiteDatabase db = this.database.acquireWritableDatabase();
        String[] columns = new String[]{"_id"};
        for (CollectionTag tag : tags) {
            // SQLite LIKE ignores ASCII case and treats % and _ as wildcards, so a tag named
            // "work" resolves to an existing "Work".
            Cursor cursor = db.query("collection_tags",
                    columns, "name LIKE ?", new String[]{tag.name}, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                tag.id = cursor.getLong(0);
            }
            cursor.close();

            // Save tag if not already exist
            if (tag.id == -2) {
                // Only tags still marked -2 after the lookup get a row; a caller-set id with no
                // matching name is kept without inserting.
                ContentValues values = new ContentValues();
                values.put("name", tag.name);
                if (tag.icon != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    tag.icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, stream);
                    values.put("bitmap", stream.toByteArray());
                }
                tag.id = db.insert("collection_tags", null, values);
            }
        }
        this.database.releaseWritableDatabase();
    }

    /**
     * Returns null when no row has this id; the result includes executeCount.
     */
    public CollectionItem findById(long id) {
        CollectionItem result = null;

        SQLiteDatabase db = this.database.acquireReadableDatabase();
        StringBuilder query = new StringBuilder();
        appendItemColumns(query, true);
        query.append(" FROM ").append("collection");
        query.append(" WHERE _id =").append(id);

        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = readItem(cursor, true);
        }
        cursor.close();
        database.releaseReadableDatabase();

        return result;
    }

    public CollectionItem findByGlobalKey(String key) {
        CollectionItem result = null;

        // A null key returns before a database is acquired, so no release is needed on that path.
        if (key == null) return result;

        SQLiteDatabase db = this.database.acquireReadableDatabase();
        StringBuilder query = new StringBuilder();
        appendItemColumns(query, true);
        query.append(" FROM ").append("collection");
        query.append(" WHERE global_key=?");

        // The key is passed as a bound argument rather than spliced into the SQL text.
        Cursor cursor = db.rawQuery(query.toString(), new String[] { key });
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = readItem(cursor, true);
        }
        cursor.close();
        database.releaseReadableDatabase();

        return result;
    }

    /**
     * Example: "3, 1" with ',' gives the filter "_id=? OR _id=?" with arguments "3" and "1"; names
     * come in cursor order, not input order, and unknown ids are skipped. Null input gives null,
     * and no matches gives an empty string.
     */
    public String getTagNames(String tagIdsString, char separator) {
        if (tagIdsString == null) return null;

        StringBuilder names = new StringBuilder();
        String[] tagIds = tagIdsString.split(",");
        StringBuilder filter = new StringBuilder();
        String[] filterArgs = new String[tagIds.length];
        for (int index = 0; index < tagIds.length; ++index) {
            if (filter.length() > 0) {
                filter.append(" OR ");
            }
            filter.append(BaseColumns._ID);
            filter.append("=?");
            // Ids are trimmed so input with spaces after the commas still binds as plain numbers.
            filterArgs[index] = tagIds[index].trim();
        }
        String[] columns = new String[] { "name" };

        SQLiteDatabase db = this.database.acquireReadableDatabase();
        Cursor tags = db.query("collection_tags",
                columns, filter.toString(), filterArgs, null, null, null);
        tags.moveToFirst();

        while (!tags.isAfterLast()) {
            if (names.length() > 0) {
                names.append(separator);
            }
            names.append(tags.getString(0));
            tags.moveToNext();
        }
        tags.close();
        this.database.releaseReadableDatabase();

        return names.toString();
    }

    /**
     * Loads every tag; default ids take their icon from resources and the rest decode the stored
     * PNG.
     */
    public ArrayList<CollectionTag> getAllTags() {
        ArrayList<CollectionTag> result = new ArrayList<>();

        String[] columns = new String[] {
                BaseColumns._ID, "name", "bitmap"
        };

        SQLiteDatabase db = this.database.acquireReadableDatabase();
        Cursor cursor = db.query("collection_tags", columns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CollectionTag tag = new CollectionTag();
            tag.id = cursor.getLong(0);
            tag.name = cursor.getString(1);
            if (!loadTagIcon(tag)) {
                byte[] iconBlob = cursor.getBlob(2);
                if (iconBlob != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length);
                    tag.icon = new BitmapDrawable(bitmap);
                }
            }
            cursor.moveToNext();
            result.add(tag);
        }
        cursor.close();
        this.database.releaseReadableDatabase();

        return result;
    }

    /**
     * Changes only parent_id; any update count other than 1, such as 0 for an unknown id, is
     * logged and not tracked.
     */
    public void moveItem(long itemId, long newParentId) {
        SQLiteDatabase db = this.database.acquireWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("parent_id", newParentId);

        // Updating Row
        int result = db.update("collection", values, "_id=" + itemId, null);
        if (result != 1) {
            context.logger.warn(this, "Fail to move existing item in collection table:" + itemId);
        } else {
            long[] payload = new long[]{ itemId, newParentId };
            // Reports the same event identifier and payload shape as a successful saveItem, namely
            // item id then parent id.
            context.tracker.increment(UUID.fromString("dd02acf2-a008-4fa5-9755-7adaec065b4e"), payload, 300);
        }

        this.database.releaseWritableDatabase();
    }

    /**
     * Delivers each child synchronously on the calling thread, one onDataChanged call per row,
     * before the database is released.
     */
    public void queryChildren(long parentId, AsyncDataList.DataListener consumer, boolean queryExecutions) {
        requireConsumer(consumer);

        SQLiteDatabase db = this.database.acquireReadableDatabase();
        Cursor cursor;
        if (queryExecutions) {
            StringBuilder query = new StringBuilder();
            appendItemColumns(query, true);
            query.append(" FROM ").append("collection");
            query.append(" WHERE parent_id=").append(parentId);
            cursor = db.rawQuery(query.toString(), null);

        } else {
            // getColumns has no execution count, which is why readItem receives queryExecutions
            // and skips index 11 here.
            cursor = db.query("collection", getColumns(), "parent_id=" + parentId, null, null, null, null);
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CollectionItem item = readItem(cursor, queryExecutions);
            consumer.onDataChanged(item);
            cursor.moveToNext();
        }
        cursor.close();

        this.database.releaseReadableDatabase();
    }

    /**
     * Writes the item row and synchronizes its tag links in one transaction; on any failure
     * nothing is committed. The tags list is modified: tags already linked are removed from it and
     * new tags receive ids.
     */
    public void saveItem(CollectionItem item, ArrayList<CollectionTag> tags, boolean newItem) {
        SQLiteDatabase db = this.database.acquireWritableDatabase();

        boolean result = false;
        db.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            values.put("parent_id", item.parentId);
            values.put("name", item.name);
            // The icon is put only when present, so an update with a null icon leaves the stored
            // blob unchanged and a new row gets NULL.
            if (item.icon != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                item.icon.compress(Bitmap.CompressFormat.PNG, 0, stream);
                values.put("icon", stream.toByteArray());
            }
            // A missing key is generated once and written back to the item, so later saves of the
            // same object keep it.
            if (item.globalKey == null) {
                item.globalKey = generateGlobalKey();
            }
            values.put("global_key", item.globalKey);
            values.put("intent", item.intent);
            values.put("description", item.description);
            values.put("userOrder", item.userOrder);
            values.put("time_create", item.timeCreate);
            values.put("time_change", item.timeChange);
            values.put("time_exec", item.timeExec);

            if (newItem) {
                // Inserting new item
                result = true;
                // SQLiteDatabase.insert returns -1 on failure; item.id then holds -1, which equals
                // ROOT_ID.
                item.id = db.insert("collection", null, values);
                if (item.id == -1) {
                    result = false;
                    context.logger.warn(this, "Fail to insert new item in collection table:" + item);
                }
            } else {
                // Updating item
                int amount = db.update("collection", values, "_id=" + item.id, null);
                if (amount == 1) {
                    result = true;
                } else {
                    context.logger.warn(this, "Fail to update existing item in collection table:" + item);
                }
            }

            if (result) {
                // Updating tag
                ArrayList<Long> linkedTagsIds = new ArrayList<>();
                String query = "item_id=" + item.id;
                String[] columns = new String[]{"tag_id"};
                Cursor cursor = db.query("collection_tag_rel",
                        columns, query, null, null, null, null);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long tagId = cursor.getLong(0);
                    linkedTagsIds.add(tagId);
                    cursor.moveToNext();
                }
                cursor.close();

                // Remove already linked tags from input tags
                for (int index = tags.size() - 1; index >= 0; --index) {
                    CollectionTag tag = tags.get(index);
                    // tag.id is a long, which cannot narrow to int, so this calls remove(Object)
                    // with a boxed Long and removes by value, not by index.
                    if (tag.id != -2 && linkedTagsIds.remove(tag.id)) {
                        // Remove already linked input tag
                        tags.remove(index);
                    }
                }

                // Remove tag-relations not present in input tags list
                for (Long id : linkedTagsIds) {
                    query = "item_id=" + item.id + " AND tag_id=" + id;
                    db.delete("collection_tag_rel", query, null);
                }

                // Save tags
                for (CollectionTag tag : tags) {
                    if (tag.id == -2) {
                        values.clear();
                        values.put("name", tag.name);
                        if (tag.icon != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            tag.icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, stream);
                            values.put("bitmap", stream.toByteArray());
                        }
                        tag.id = db.insert("collection_tags", null, values);
                        // Breaking with result false skips the commit, so the item row written
                        // earlier is rolled back too.
                        if (tag.id == -1) {
                            result = false;
                            context.logger.warn(this, "Fail to add tag to the table");
                            break;
                        }
                    }

                    values.clear();
                    values.put("item_id", item.id);
                    values.put("tag_id", tag.id);
                    long id = db.insert("collection_tag_rel", null, values);
                    if (-1 == id) {
                        result = false;
                        context.logger.warn(this, "Fail to add relation on the tag");
                        break;
                    }
                }
            }

            // Commits only when the item write and every tag step succeeded.
            if (result) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            result = false;
            context.logger.logException("Fail to save collection item", e);
        } finally {
            db.endTransaction();
        }
        this.database.releaseWritableDatabase();

        // Tracking happens after the transaction has ended and only for a committed save.
        if (result) {
            // Send tracking event
            long[] payload = new long[]{ item.id, item.parentId };
            context.tracker.increment(UUID.fromString("dd02acf2-a008-4fa5-9755-7adaec065b4e"), payload, 300);
        }
    }

    public void deleteItems(ArrayList<CollectionItem> items) {
        int amount;
        SQLiteDatabase db = this.database.acquireWritableDatabase();

        // Foreign keys are enabled only for the deletion so that related rows are removed by cascade
        db.execSQL("PRAGMA foreign_keys=ON");
        for (CollectionItem item : items) {
            amount = db.delete("collection","_id=" + item.id, null);
            if (amount > 0) {
                // Only items whose own row was deleted are reported; descendants removed by the
                // cascade are not reported one by one.
                context.tracker.remove(UUID.fromString("ca600e9f-898d-4706-a066-5a2acabfe7f5"), item.id);
            }
        }
        db.execSQL("PRAGMA foreign_keys=OFF");

        this.database.releaseWritableDatabase();
    }

    /**
     * Both tag strings are comma-separated tag ids, and null means no constraint of that kind;
     * matches go to the consumer one row at a time.
     */
    public void queryByTags(AsyncDataList.DataListener consumer,
                            String allRequiredTagsString,
                            String oneOfTagsString,
                            boolean queryExecutions) {
        requireConsumer(consumer);

        SQLiteDatabase db = this.database.acquireReadableDatabase();

        String[] requireAllTags = new String[]{};
        if (allRequiredTagsString != null) {
            requireAllTags = allRequiredTagsString.split(",");
        }

        String[] requireAnyTag = new String[]{};
        if (oneOfTagsString != null) {
            requireAnyTag = oneOfTagsString.split(",");
        }

        // Reorganize search strategy if we require only one tag
        String anyTagsString = oneOfTagsString;
        // Example: allRequired "4" with oneOf null swaps into requireAnyTag {"4"} and an empty
        // all-list, so the simpler IN query below handles it.
        boolean oneTagRequired = requireAnyTag.length == 0 && requireAllTags.length == 1;
        if (oneTagRequired) {
            String[] buffer = requireAnyTag;
            requireAnyTag = requireAllTags;
            requireAllTags = buffer;
            anyTagsString = allRequiredTagsString;
        }

        StringBuilder query = new StringBuilder();
        appendItemColumns(query, queryExecutions);

        // With no all-list, an item qualifies when it links to any listed tag, which SQL checks
        // directly.
        if (requireAllTags.length == 0) {
            query.append(" FROM collection_tag_rel"
                    + " INNER JOIN collection"
                    + " ON collection._id="
                    + "collection_tag_rel.item_id");
            String[] anyTagArgs = new String[requireAnyTag.length];
            query.append(" WHERE tag_id IN (");
            for (int index = 0; index < requireAnyTag.length; ++index) {
                if (index > 0) {
                    query.append(',');
                }
                query.append('?');
                anyTagArgs[index] = requireAnyTag[index].trim();
            }
            query.append(")");
            // GROUP BY item_id makes an item linked to two listed tags appear once instead of once
            // per matching link.
            query.append(" GROUP BY item_id");

            Cursor cursor = db.rawQuery(query.toString(), anyTagArgs);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CollectionItem item = readItem(cursor, queryExecutions);
                consumer.onDataChanged(item);
                cursor.moveToNext();
            }
            cursor.close();

        } else {
            // Each required tag needs one link, and the any-list needs at least one more, which
            // gives a lower bound on an item's link count.
            int minTagsCount = requireAllTags.length;
            if (requireAnyTag.length != 0) {
                minTagsCount += 1;
            }

            // Adds each item's tag ids as a comma-separated string, for example "1,3,5", and their
            // count, after the item columns.
            query.append(",group_concat(tag_id) AS tags, count(tag_id) AS tags_count");
            query.append(" FROM collection_tag_rel"
                    + " INNER JOIN collection"
                    + " ON collection._id="
                    + "collection_tag_rel.item_id");
            query.append(" GROUP BY item_id");
            // Drops items with too few links before Java matching. Example: all {"1","2"} and any
            // {"3","4"} give 3; an item with tags 1,2 is excluded here, and one with 1,2,5 passes
            // but is rejected by matchesTags.
            query.append(" HAVING tags_count >= ");
            query.append(minTagsCount);

            Cursor cursor = db.rawQuery(query.toString(), null);
            cursor.moveToFirst();
            // The tags column is looked up by name because its position depends on whether
            // executeCount was added.
            int tagsColumnIndex = cursor.getColumnIndex("tags");
            while (!cursor.isAfterLast()) {
                String itemTagsString = cursor.getString(tagsColumnIndex);
                if (matchesTags(itemTagsString, requireAllTags, requireAnyTag)) {
                    CollectionItem item = readItem(cursor, queryExecutions);
                    consumer.onDataChanged(item);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        database.releaseReadableDatabase();
    }

    /**
     * orderColumn is inserted verbatim as the ORDER BY clause, so it may carry a direction such as
     * "time_exec DESC"; at most 100 items are delivered.
     */
    public void queryOrdered(AsyncDataList.DataListener consumer, String orderColumn, boolean queryExecutions) {
        requireConsumer(consumer);

        SQLiteDatabase db = this.database.acquireReadableDatabase();
        Cursor cursor;
        int amount = 100;
        if (queryExecutions) {
            StringBuilder query = new StringBuilder();
            appendItemColumns(query, true);
            query.append(" FROM ").append("collection");
            query.append(" ORDER BY ").append(orderColumn);
            query.append(" LIMIT ").append(amount);
            cursor = db.rawQuery(query.toString(), null);

        } else {
            cursor = db.query("collection", getColumns(), null, null, null, null, orderColumn, String.valueOf(amount));
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CollectionItem item = readItem(cursor, queryExecutions);
            consumer.onDataChanged(item);
            cursor.moveToNext();
        }
        cursor.close();

        this.database.releaseReadableDatabase();
    }

    public ArrayList<CollectionTag> getItemTags(long itemId) {
        ArrayList<CollectionTag> result = new ArrayList<>();

        String[] columns = new String[] {
                "collection_tags." + BaseColumns._ID,
                "name",
                "bitmap"
        };

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // collection_tags._id is qualified in columns because both joined tables have an _id
        // column; name and bitmap exist only in collection_tags.
        queryBuilder.setTables("collection_tag_rel INNER JOIN " +
                "collection_tags" +
                " ON tag_id = collection_tags." + BaseColumns._ID);

        SQLiteDatabase db = this.database.acquireReadableDatabase();
        String whereStatement = "item_id" + "=" + itemId;
        Cursor cursor = queryBuilder.query(db, columns, whereStatement, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CollectionTag tag = new CollectionTag();
            tag.id = cursor.getLong(0);
            tag.name = cursor.getString(1);
            if (!loadTagIcon(tag)) {
                byte[] iconBlob = cursor.getBlob(2);
                if (iconBlob != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length);
                    tag.icon = new BitmapDrawable(bitmap);
                }
            }
            result.add(tag);
            cursor.moveToNext();
        }
        cursor.close();
        this.database.releaseReadableDatabase();

        return result;
    }

    /**
     * Encodes the 128 random bits of a UUID as Base64 instead of the 36-character hyphenated form.
     */
    public static String generateGlobalKey() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        // 16 bytes encode to 22 Base64 characters plus "==" padding, and URL_SAFE uses '-' and '_'
        // in place of '+' and '/'.
        return Base64.encodeToString(byteBuffer.array(), Base64.URL_SAFE);
    }
}
