package com.zensavan.shortcuthelper.collection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.zensavan.shortcuthelper.engine.ShortcutHelperApp;
import com.zensavan.utilities.single.Single;

/** Class for opening and updating the database */
public class GlobalDbHelper extends SQLiteOpenHelper {

    public ShortcutStore shortcuts;
    public ThemeStore themes;
    public WidgetStore widgets;
    public CollectionAccess collections;
    private Single services;

    /**
     * The closing flag and the two counters form a reference count over a shared handle. All
     * changes happen under this object's monitor, which the close task also locks.
     */
    private boolean closing;
    private int readCount;
    private int writeCount;
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;
    private Handler handler;
    private Runnable closeTask;

    /** Constructor for database facade
     * @param context that will use database
     * @param services is services multiton
     */
    public GlobalDbHelper(Context context, Single services) {
        // The version is 5. Raising or lowering it runs onUpgrade or onDowngrade, which must
        // handle every version in between.
        super(context, "global.db", null, 5);
        this.services = services;
        themes = new ThemeStore(this);
        shortcuts = new ShortcutStore(this, services);
        collections = new CollectionAccess(this, services);
        widgets = new WidgetStore(this, services);
        // The no-argument Handler binds to the looper of the constructing thread, so the close
        // task runs on that thread, and that thread needs a Looper.
        handler = new Handler();
    }

    /** Gets database facilitator from services object
     * @param services is services multiton
     * @return a database facilitator
     */
    public static GlobalDbHelper fromServices(Single services) {
        // services must be a ShortcutHelperApp, or the cast throws ClassCastException.
        return ((ShortcutHelperApp)services).dbHelper;
    }

    /** Initializes closing task */
    private void initCloseTask() {
        // A single Runnable is created lazily and reused for every scheduled close.
        if (closeTask == null) {
            closeTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (GlobalDbHelper.this) {
                        // While any handle is still held, the check is repeated every second until
                        // both counts reach zero.
                        if (writeCount != 0 || readCount != 0) {
                            handler.postDelayed(closeTask, 1000);
                        } else {
                            // Only one handle is closed, because getReadableDatabase usually
                            // returns the same object as getWritableDatabase.
                            boolean closedOpen = false;
                            if (writableDb != null) {
                                writableDb.close();
                                closedOpen = true;
                            }
                            if (!closedOpen && readableDb != null)
                                readableDb.close();
                            // Clearing both fields makes the next acquire reopen through the
                            // helper. Resetting closing lets the next release schedule a close
                            // again.
                            writableDb = null;
                            readableDb = null;
                            closing = false;
                        }
                    }
                }
            };
        }
    }

    /** Acquires database for write operation
     * @return a writable database
     */
    SQLiteDatabase acquireWritableDatabase() {
        synchronized (this) {
            if (writableDb == null)
                writableDb = getWritableDatabase();
            writeCount++;
            return writableDb;
        }
    }

    /** Acquires database for read operation
     * @return a readable database
     */
    SQLiteDatabase acquireReadableDatabase() {
        synchronized (this) {
            if (readableDb == null)
                readableDb = getReadableDatabase();
            readCount++;
            return readableDb;
        }
    }

    /** Drops the database handle, that would be freed after a second in that,
     * there will not be new one opened */
    synchronized void releaseReadableDatabase() {
        // The close is scheduled only when the count drops to zero and none is pending. The
        // one-second delay lets operations that follow quickly reuse the open handle.
        if (--readCount == 0 && !closing) {
            closing = true;
            initCloseTask();
            handler.postDelayed(closeTask, 1000);
        }
    }

    /** Drops the database handle, that would be freed after a second in that,
     * there will not be new one opened */
    synchronized void releaseWritableDatabase() {
        if (--writeCount == 0 && !closing) {
            closing = true;
            initCloseTask();
            handler.postDelayed(closeTask, 1000);
        }
    }

    /* Prepares database for use by creating required tables
      * @param sqLiteDatabase will be prepared for use
      */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // This must create every table that onUpgrade adds up to the current version. themes is
        // created before theme_icons, which references it.
        sqLiteDatabase.execSQL("CREATE TABLE themes (_id INTEGER PRIMARY KEY," +
                "package TEXT,version INTEGER,title TEXT,description TEXT,rating INTEGER," +
                "preview TEXT,icons TEXT,wallpapers TEXT,components TEXT,cacheId TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE shortcut (_id INTEGER PRIMARY KEY," +
                "name TEXT,intent TEXT,time INTEGER,icon BLOB,package TEXT,resource TEXT)");
        CollectionAccess.createTables(services, sqLiteDatabase);
        WidgetStore.createWidgetTable(sqLiteDatabase);
        ThemeStore.createThemeIconsTable(sqLiteDatabase);
    }

    /* Drops entities from database that was relevant for
     * old version
     * @param sqLiteDatabase is the database that will be changed
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // This walks down from oldVersion to newVersion + 1 and drops what each version added. For
        // example, 5 to 2 drops the tables of versions 5 and 4, and version 3 adds nothing.
        while (oldVersion > newVersion) {
            switch(oldVersion) {
                case 1:
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS themes");
                    break;
                case 2:
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS shortcut");
                    break;
                case 4:
                    CollectionAccess.dropTables(sqLiteDatabase);
                    break;
                case 5:
                    WidgetStore.dropWidgetTable(sqLiteDatabase);
                    ThemeStore.dropThemeIconsTable(sqLiteDatabase);
                    break;
            }
            oldVersion--;
        }
    }

    /** Creates tables in the database that was not supported in old version
     * and all versions above but less or equal to new version.
     * @param sqLiteDatabase is the database, where new tables will be created
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The walk starts one past oldVersion, so only newer tables are created. For example, 2 to
        // 5 runs steps 3, 4 and 5.
        oldVersion++;
        while (oldVersion <= newVersion) {
            switch(oldVersion) {
                case 1: // Create tables for themes
                    sqLiteDatabase.execSQL("CREATE TABLE themes (_id INTEGER PRIMARY KEY," +
                            "package TEXT,version INTEGER,title TEXT,description TEXT,rating INTEGER," +
                            "preview TEXT,icons TEXT,wallpapers TEXT,components TEXT,cacheId TEXT)");
                    break;
                case 2: // Create table for shortcuts
                    sqLiteDatabase.execSQL("CREATE TABLE shortcut (_id INTEGER PRIMARY KEY," +
                            "name TEXT,intent TEXT,time INTEGER,icon BLOB,package TEXT,resource TEXT)");
                    break;
                case 4: // Create tables of the collection access
                    CollectionAccess.createTables(services, sqLiteDatabase);
                    break;
                case 5:
                    WidgetStore.createWidgetTable(sqLiteDatabase);
                    ThemeStore.createThemeIconsTable(sqLiteDatabase);
                    break;
            }
            oldVersion++;
        }
    }
}
