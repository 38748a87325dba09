package com.zensavan.shortcuthelper.collection;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.utilities.single.Single;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

/** Class for loading and saving shortcuts */
public class ShortcutStore {

    private GlobalDbHelper dbHelper;
    private Single services;

    /** Constructor for shortcut helper
     * @param dbHelper is global database facade
     * @param services is services multiton
     */
    ShortcutStore(GlobalDbHelper dbHelper, Single services) {
        this.dbHelper = dbHelper;
        this.services = services;
    }

    /** Loads shortcuts list from the db into memory
     * If any shortcut is in invalid state it will be skipped
     * @return a list of shortcut to show
     */
    public ArrayList<BroadcastShortcut> loadShortcuts() {
        ArrayList<BroadcastShortcut> result = new ArrayList<>();
        String[] dbFields = {"_id", "name", "intent", "time", "icon", "package", "resource"};

        SQLiteDatabase db = dbHelper.acquireReadableDatabase();
        Cursor queryResult = db.query("shortcut", dbFields, null, null, null, null, null);
        // Rows whose intent cannot be parsed are logged and left out, so the list can be shorter
        // than the table.
        queryResult.moveToFirst();
        while (!queryResult.isAfterLast()) {
            BroadcastShortcut shortcut = new BroadcastShortcut();
            shortcut.id = queryResult.getLong(0);
            shortcut.label = queryResult.getString(1);
            String intentUri = queryResult.getString(2);
            try {
                shortcut.intent = Intent.parseUri(intentUri, Intent.URI_ALLOW_UNSAFE);
            } catch (URISyntaxException e) {
                String message = DatabaseUtils.dumpCurrentRowToString(queryResult);
                services.logger.debug(this, "Fail to restore shortcut intent from cursor = "+ message);
                // The cursor must advance before continue, or the loop would read the same row
                // forever.
                queryResult.moveToNext();
                continue;
            }
            shortcut.created = queryResult.getLong(3);
            byte[] icon = queryResult.getBlob(4);
            if (icon != null) {
                shortcut.bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            }
            shortcut.packageName = queryResult.getString(5);
            shortcut.resourceName = queryResult.getString(6);

            result.add(shortcut);
            queryResult.moveToNext();
        }
        queryResult.close();
        dbHelper.releaseReadableDatabase();

        return result;
    }

    /** Clears all available shortcuts from db */
    public void clearShortcuts() {
        SQLiteDatabase db = dbHelper.acquireWritableDatabase();
        db.delete("shortcut", null, null);
        dbHelper.releaseWritableDatabase();
    }

    /** Removes shortcut from the DB
     * @param shortcut is application item to remove
     */
    public void deleteShortcut(BroadcastShortcut shortcut) {
        SQLiteDatabase db = dbHelper.acquireWritableDatabase();
        db.delete("shortcut", "_id=" + shortcut.id, null);
        dbHelper.releaseWritableDatabase();
    }

    /** Saves shortcut into the database as a new entry. When 30 or more
     * shortcuts are stored, the oldest one is removed first.
     * @param shortcut new entry to save into the database
     * @param showPackage is package to store, if the shortcut has none
     */
    public void saveShortcut(BroadcastShortcut shortcut, String showPackage) {
        if (shortcut.intent == null) {
            services.logger.debug(this, "Provided info have not start intent = " + shortcut);
            return;
        }

        // The intent is written with toUri(0) and read back in loadShortcuts with
        // URI_ALLOW_UNSAFE.
        String targetIntent = shortcut.intent.toUri(0);

        // This fills the caller's object, so the fallback package stays on it after the call.
        if (shortcut.packageName == null)
            shortcut.packageName = showPackage;

        SQLiteDatabase db = dbHelper.acquireWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", shortcut.label);
        values.put("intent", targetIntent);
        values.put("time", shortcut.created);
        if (shortcut.bitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            shortcut.bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            values.put("icon", bos.toByteArray());
        } else {
            values.put("resource", shortcut.resourceName);
        }
        values.put("package", shortcut.packageName);

        // At 30 or more rows, one row with the smallest time is removed before inserting. For
        // example, 30 rows become 29 and then 30 again. When several rows share that time, only
        // the first returned is deleted.
        if (DatabaseUtils.queryNumEntries(db, "shortcut") >= 30) {
            String evictQuery = "SELECT _id FROM shortcut WHERE time=(SELECT MIN(time) FROM shortcut)";
            long evicted = DatabaseUtils.longForQuery(db, evictQuery, null);
            db.delete("shortcut", "_id=" + evicted, null);
            // Track eviction
            services.tracker.contains(UUID.fromString("020d04a4-fcca-403d-b69f-b6627a09ec65"),
                    evicted);
        }

        // insert returns -1 on failure. The handle is released before logging or tracking.
        shortcut.id = db.insert("shortcut", null, values);
        dbHelper.releaseWritableDatabase();

        if (shortcut.id == -1) {
            services.logger.debug(this, "Fail to insert new item in shortcuts table");
        } else {
            services.tracker.increment(UUID.fromString("f788ac30-aa5b-4a08-b10d-6ce1bf71be11"),
                    shortcut, 300);
        }
    }
}
