package com.zensavan.shortcuthelper.collection;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.sectionlist.AsyncDataList.DataListener;
import app.sectionlist.AsyncDataList.KeyedItem;

import com.zensavan.utilities.single.Single;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.UUID;

/** Class for storing and reading widget bound data */
public class WidgetStore {

    /** Object for widget data storing */
    public static class WidgetEntry implements KeyedItem {
        public long id;
        public Bitmap icon;
        public String name;
        public int widgetId;
        public Intent intent;
        public Intent appearance;

        @Override
        public void prepare() {
        }

        @Override
        public Object getKey() {
            return id;
        }
    }

    private GlobalDbHelper dbHelper;
    private Single services;

    /** Constructor for access to the widget collection
     * @param dbHelper is global database facade
     * @param services is services multiton
     */
    WidgetStore(GlobalDbHelper dbHelper, Single services) {
        this.dbHelper = dbHelper;
        this.services = services;
    }

    /** Removes table for widget collection */
    static void dropWidgetTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS widget_info_widget_id");
        db.execSQL("DROP TABLE IF EXISTS widget_info");
    }

    /** Creates entity for storing widget info */
    static void createWidgetTable(SQLiteDatabase db) {
        // widget_id is indexed because lookups, updates and deletes all filter on it.
        db.execSQL("CREATE TABLE widget_info (_id INTEGER PRIMARY KEY,widget_id INTEGER, icon BLOB," +
                "name TEXT,intent TEXT,appearance TEXT)");
        db.execSQL("CREATE INDEX widget_info_widget_id ON widget_info(widget_id)");
    }

    /** Deserialize a widget data
     * @param widgetEntry is object to populate
     * @param queryResult is row, contained the widget row
     * @return true if data had been successfully read, or false otherwise
     */
    @SuppressLint("InlinedApi")
    private boolean readFromCursor(WidgetEntry widgetEntry, Cursor queryResult) {
        // This expects the columns in the order _id, widget_id, name, icon, intent, appearance, as
        // both queries request them.
        widgetEntry.id = queryResult.getLong(0);
        widgetEntry.widgetId = queryResult.getInt(1);
        widgetEntry.name = queryResult.getString(2);

        // The blob is null when the widget was saved without an icon, and then icon stays null.
        byte[] icon = queryResult.getBlob(3);
        if (icon != null) {
            widgetEntry.icon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        }
        String intentString = queryResult.getString(4);
        String appearanceUri = queryResult.getString(5);
        try {
            // When either URI fails to parse, the row is logged and false is returned, so callers
            // skip that row.
            widgetEntry.intent = Intent.parseUri(intentString, Intent.URI_ALLOW_UNSAFE);
            widgetEntry.appearance = Intent.parseUri(appearanceUri, 0);
        } catch (URISyntaxException e) {
            String message = DatabaseUtils.dumpCurrentRowToString(queryResult);
            services.logger.debug(this, "Fail to restore shortcut intent from cursor = "+ message);
            return false;
        }
        return true;
    }

    /** Deletes the widget info from database
     * @param widgetId is id of widget to remove info about
     */
    public void deleteWidget(int widgetId) {
        // The entry is read first to get its row id for tracking. Nothing is deleted or tracked
        // when no readable row exists.
        WidgetEntry entry = getWidget(widgetId);
        if (entry != null) {
            // Remove data
            SQLiteDatabase db = dbHelper.acquireWritableDatabase();
            db.delete("widget_info", "widget_id=" + widgetId, null);
            // Release db
            dbHelper.releaseWritableDatabase();
            // Track
            services.tracker.increment(UUID.fromString("a64b0e77-c1d4-4f2e-87bb-62761afc6243"),
                    entry.id, 1000);
        }
    }

    /** Reads a widget by it's identifier
     * @param widgetId is identifier of widget to read
     * @return a widget data
     */
    public WidgetEntry getWidget(int widgetId) {
        SQLiteDatabase db = dbHelper.acquireReadableDatabase();
        String[] dbFields = new String[] { "_id", "widget_id", "name", "icon", "intent",
                "appearance" };
        String whereClause = "widget_id=" + widgetId;
        WidgetEntry widget = null;

        Cursor queryResult = db.query("widget_info", dbFields, whereClause, null, null,
                null, null);

        queryResult.moveToFirst();
        // If several rows share the widget id, the last readable one is returned. null is returned
        // when none is readable.
        while (!queryResult.isAfterLast()) {
            WidgetEntry widgetEntry = new WidgetEntry();
            if (readFromCursor(widgetEntry, queryResult))
                widget = widgetEntry;
            queryResult.moveToNext();
        }

        queryResult.close();
        dbHelper.releaseReadableDatabase();

        return widget;
    }

    /** Saves the widget info into the database
     * @param widgetEntry is widget data for save
     * @param isNew is true, if there's no such widget info in the system
     */
    public void saveWidget(WidgetEntry widgetEntry, boolean isNew) {
        SQLiteDatabase db = dbHelper.acquireWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("widget_id", widgetEntry.widgetId);
        values.put("name", widgetEntry.name);
        // intent and appearance must both be non-null here.
        values.put("intent", widgetEntry.intent.toUri(0));
        values.put("appearance", widgetEntry.appearance.toUri(0));
        // With no icon the column is left out, so an update keeps the stored icon and an insert
        // leaves it NULL. PNG is lossless and ignores the quality argument.
        if (widgetEntry.icon != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            widgetEntry.icon.compress(Bitmap.CompressFormat.PNG, 0, bos );
            values.put("icon", bos.toByteArray());
        }

        // id is set only for new rows, and insert returns -1 on failure. An update matches on
        // widget_id and leaves id unchanged.
        if (isNew) {
            widgetEntry.id = db.insert("widget_info", null, values);
        } else {
            db.update("widget_info", values, "widget_id=" + widgetEntry.widgetId, null);
        }

        dbHelper.releaseWritableDatabase();
        // Track
        services.tracker.contains(UUID.fromString("919db56a-1316-4d2f-b3f8-9771bca95aa1"), widgetEntry);
    }

    /** Passes all provided widgets by the data listener
     * @param dataListener is sink for widget data elements
     */
    public void forEachWidget(DataListener dataListener) {
        SQLiteDatabase db = dbHelper.acquireReadableDatabase();
        String[] dbFields = new String[] { "_id", "widget_id", "name", "icon", "intent",
                "appearance" };

        Cursor queryResult = db.query("widget_info", dbFields, null, null, null,
                null, null);

        queryResult.moveToFirst();
        while (!queryResult.isAfterLast()) {
            WidgetEntry widget = new WidgetEntry();
            if (readFromCursor(widget, queryResult)) {
                dataListener.onDataChanged(widget);
            }
            queryResult.moveToNext();
        }

        queryResult.close();
        dbHelper.releaseReadableDatabase();
    }

    /** Updates all widget ids stored in the database
     * @param oldWidgetIds is list of widgets that was before
     * @param newWidgetIds is list of widgets, to which stored ids should be mapped
     */
    public void updateWidgetIds(int[] oldWidgetIds, int[] newWidgetIds) {
        SQLiteDatabase db = dbHelper.acquireWritableDatabase();

        // Resolve row ids first, so that remapping does not mix old and new widget ids
        long[] dbId = new long[oldWidgetIds.length];
        // The arrays are paired by index. An old id with no stored row makes longForQuery throw.
        // For example, old {5,7} and new {7,9} updated by widget_id would move both rows to 9.
        for (int i = 0; i < oldWidgetIds.length; i++) {
            dbId[i] = DatabaseUtils.longForQuery(db,"SELECT _id FROM widget_info WHERE widget_id="
                    + oldWidgetIds[i], null);
        }

        ContentValues values = new ContentValues();
        for (int i = 0; i < oldWidgetIds.length; i++) {
            values.put("widget_id", newWidgetIds[i]);
            db.update("widget_info", values, "_id=" + dbId[i], null);
        }

        dbHelper.releaseWritableDatabase();
    }
}
