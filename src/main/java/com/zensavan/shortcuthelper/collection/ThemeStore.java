package com.zensavan.shortcuthelper.collection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.sectionlist.AsyncDataList.DataListener;
import app.sectionlist.AsyncDataList.KeyedItem;

import java.util.ArrayList;
import java.util.UUID;

/** Class for storing and restoring information about themes */
public class ThemeStore {

    /** Data element with theme global description */
    public static class Theme {
        /**
         * Rows from queryThemes fill every field except version; getAllThemes fills only
         * packageName, version and cacheId and leaves the rest at their defaults.
         */
        public String packageName;
        public int id;
        public int version;
        public String title;
        public String description;
        public int rating = 0;
        public String preview;
        public String wallpapers;
        public int    iconsCount;
        /**
         * Stored as its string form by saveTheme and parsed back with UUID.fromString, which
         * throws on a null or malformed value.
         */
        public UUID cacheId;
    }

    /** Icon from the theme with link to the theme */
    public class ThemeIcon implements KeyedItem {
        /**
         * Each instance mirrors one theme_icons row. The key is the resource id, so icons with the
         * same resId share a key.
         */
        public String name;
        public int    themeId;
        public int    resId;

        @Override
        public void prepare() { /* do nothing */ }

        @Override
        public Object getKey() {
            return resId;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private GlobalDbHelper dbHelper;

    /** Constructor for theme data helper
     * @param dbHelper is database facilitator
     */
    ThemeStore(GlobalDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** Creates table for storing theme icon in the database
     * @param db database, that will get new table
     */
    static void createThemeIconsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE theme_icons " +
                "(_id INTEGER PRIMARY KEY, name TEXT, res_id INTEGER, theme INTEGER " +
                "REFERENCES  themes(_id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX theme_icons_name ON  theme_icons(name)");
    }

    /** Executes query for theme restore
     * @param selection is where clause for the query
     * @param selectionArgs is arguments for the query
     * @return the theme or null
     */
    private Theme queryThemes(String selection, String[] selectionArgs) {
        Theme themeEntry = new Theme();
        SQLiteDatabase db = dbHelper.acquireReadableDatabase();

        // The column order is fixed, because the reads below use indexes 0 to 8. The subquery
        // counts the theme_icons rows that point at each theme and is read as iconsCount.
        Cursor queryResult = db.query("themes", new String[]{"_id", "package", "title",
                "description", "rating", "preview", "wallpapers", "cacheId", "(SELECT count(name) FROM theme_icons WHERE theme_icons.theme=themes._id) iconsCount"},
                selection, selectionArgs, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so null is
        // returned. When several rows match, only the first is used.
        queryResult.moveToFirst();
        if (!queryResult.isAfterLast()) {
            themeEntry.id = queryResult.getInt(0);
            themeEntry.packageName = queryResult.getString(1);
            themeEntry.title = queryResult.getString(2);
            themeEntry.description = queryResult.getString(3);
            themeEntry.rating = queryResult.getInt(4);
            themeEntry.preview = queryResult.getString(5);
            themeEntry.wallpapers = queryResult.getString(6);
            themeEntry.cacheId = UUID.fromString(queryResult.getString(7));
            themeEntry.iconsCount = queryResult.getInt(8);
        } else {
            themeEntry = null;
        }

        // The cursor is closed before the handle is released, because the release may schedule the
        // delayed close of the database.
        queryResult.close();
        dbHelper.releaseReadableDatabase();

        return themeEntry;
    }

    /** Delete theme icons info from database
     * @param db database to perform deletion
     */
    static void dropThemeIconsTable(SQLiteDatabase db) {
        // IF EXISTS lets downgrade run this even when the table was never created.
        db.execSQL("DROP INDEX IF EXISTS theme_icons_name");
        db.execSQL("DROP TABLE IF EXISTS theme_icons");
    }

    /** Deletes theme from the storage
     * @param themePackage is package of theme, that should be removed
     */
    public void deleteTheme(String themePackage) {
        SQLiteDatabase db = dbHelper.acquireWritableDatabase();
        String[] packageFilter = new String[] { themePackage };
        // Foreign keys are switched on only for this delete, so the cascade also removes the
        // theme's rows in theme_icons.
        db.execSQL("PRAGMA foreign_keys=ON");
        // LIKE without wildcards in the argument still compares ASCII letters case-insensitively.
        db.delete("themes","package LIKE ?", packageFilter);
        db.execSQL("PRAGMA foreign_keys=OFF");
        dbHelper.releaseWritableDatabase();
    }

    /** Searches a theme by it's id
     * @param id is theme id
     * @return an theme data, or null, if that does not exist
     */
    public Theme getThemeById(int id) {
        // id is an int, so the concatenated clause holds only digits.
        return queryThemes("_id=" + id, null);
    }

    /** Searches a theme by it's package name
     * @param themePackage is name f the package for theme
     * @return an theme data, or null, if that does not exist
     */
    public Theme getThemeByPackage(String themePackage) {
        return queryThemes("package LIKE ?", new String[] { themePackage });
    }

    /** Restores list of all stored themes
     * @return a list of themes found
     */
    public ArrayList<Theme> getAllThemes() {
        // Only the columns needed to compare stored themes are read. With a null orderBy the row
        // order is whatever SQLite returns.
        ArrayList<Theme> result = new ArrayList<>();
        String orderBy;
        Cursor queryResult;
        SQLiteDatabase db = dbHelper.acquireReadableDatabase();
        orderBy = null;

        queryResult = db.query("themes", new String[] { "package", "version", "cacheId" },
                null, null, null, null, orderBy);

        queryResult.moveToFirst();
        while (!queryResult.isAfterLast()) {
            Theme themeEntry = new Theme();
            themeEntry.packageName = queryResult.getString(0);
            themeEntry.version = queryResult.getInt(1);
            themeEntry.cacheId = UUID.fromString(queryResult.getString(2));
            result.add(themeEntry);
            queryResult.moveToNext();
        }
        queryResult.close();
        dbHelper.releaseReadableDatabase();
        return result;
    }

    /** Updates list of icons for theme. All old icons, that were stored before
     * will be removed
     * @param themeId is identifier of the theme stored in the system
     * @param icons are list of the icons for the theme
     * @param resIds are resource ids for icons, defined in the theme
     */
    public void saveThemeIcons(int themeId,
                               ArrayList<String> icons,
                               ArrayList<Integer> resIds) {
        SQLiteDatabase db = dbHelper.acquireWritableDatabase();
        // The old icons are removed first, so the stored list always equals the given one. resIds
        // must be at least as long as icons, or get(i) throws; extra resIds are ignored.
        db.delete("theme_icons", "theme=" + themeId, null);
        ContentValues values = new ContentValues();
        for (int i = 0; i < icons.size(); i++) {
            values.put("name", icons.get(i));
            values.put("res_id", resIds.get(i));
            values.put("theme", themeId);
            db.insert("theme_icons", null, values);
            // The same ContentValues object is reused for each row.
            values.clear();
        }
        dbHelper.releaseWritableDatabase();
    }

    /** Passes all theme icons to requested data listener
     * @param themeId is theme icons origin
     * @param dataListener is listener for data to pass
     */
    public void forEachThemeIcon(int themeId, DataListener dataListener) {
        String[] queryFields = { "name", "res_id" };
        Cursor queryResult;
        String filter = "theme=" + themeId;
        SQLiteDatabase db = dbHelper.acquireReadableDatabase();
        queryResult = db.query("theme_icons", queryFields, filter, null, null, null, null);

        queryResult.moveToFirst();
        while (!queryResult.isAfterLast()) {
            ThemeIcon iconEntry = new ThemeIcon();
            iconEntry.themeId = themeId;
            iconEntry.name = queryResult.getString(0);
            iconEntry.resId = queryResult.getInt(1);
            // The listener runs synchronously while the cursor is open and the read handle is
            // still counted.
            dataListener.onDataChanged(iconEntry);
            queryResult.moveToNext();
        }

        queryResult.close();
        dbHelper.releaseReadableDatabase();

    }

    /** Saves theme global info into the storage. If there is already
     * the theme for the same package, that will be rewritten.
     * @param themeEntry is theme data to save
     */
    public void saveTheme(Theme themeEntry) {
        SQLiteDatabase db = dbHelper.acquireWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("package", themeEntry.packageName);
        values.put("version", themeEntry.version);
        values.put("title", themeEntry.title);
        values.put("description", themeEntry.description);
        values.put("rating", themeEntry.rating);
        values.put("preview", themeEntry.preview);
        // The icons and components columns are written as empty strings and never read by this
        // class.
        values.put("icons", "");
        values.put("wallpapers", themeEntry.wallpapers);
        values.put("cacheId", themeEntry.cacheId.toString());
        values.put("components", "");

        String[] whereClause = new String[] {
                themeEntry.packageName
        };

        // Update comes first, and insert runs only when no row matched the package, so repeated
        // saves keep one row per package.
        if (db.update("themes", values, "package LIKE ?", whereClause) == 0) {
            db.insert("themes", null, values);
        }
        // The id is read back by query because the update path gives no row id. longForQuery takes
        // the first matching row.
        themeEntry.id = (int) DatabaseUtils.longForQuery(db, "SELECT _id FROM themes WHERE package LIKE ?",
                whereClause);

        dbHelper.releaseWritableDatabase();
    }

    /** Updates theme rate for a package
     * @param packageName is name of the package for a theme
     * @param rate is the new rating
     */
    public void setThemeRating(String packageName, int rate) {
        SQLiteDatabase db = dbHelper.acquireWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rating", rate);
        // Nothing is created when no theme matches the package.
        db.update("themes", values, "package LIKE ?", new String[] { packageName });
        dbHelper.releaseWritableDatabase();
    }

    /** Searches for theme icons whose names contain the query string
     * @param text is a text to search, '%', '_' and '|' in it are escaped
     * @param dataListener will receive all occurred icons
     */
    public void searchThemeIcons(String text, DataListener dataListener) {
        SQLiteDatabase db = dbHelper.acquireReadableDatabase();
        String[] tableColumns = { "name", "res_id", "theme" };
        String whereClause = "name LIKE ? ESCAPE '|'";
        // '|' is doubled before '%' and '_' are escaped, so the added escape marks are not
        // themselves doubled. For example, "a_b%" becomes "%a|_b|%%".
        String whereArgs = "%" + text.replace("|","||").replace("%", "|%").replace("_", "|_") + "%";

        Cursor queryResult = db.query("theme_icons", tableColumns, whereClause, new String[]{whereArgs},
                null, null, null);
        queryResult.moveToFirst();
        while (!queryResult.isAfterLast()) {
            ThemeIcon iconEntry = new ThemeIcon();
            iconEntry.name = queryResult.getString(0);
            iconEntry.resId = queryResult.getInt(1);
            // The theme id comes from the row here, because results can span several themes.
            iconEntry.themeId = queryResult.getInt(2);
            dataListener.onDataChanged(iconEntry);
            queryResult.moveToNext();
        }
        queryResult.close();
        dbHelper.releaseReadableDatabase();
    }
}
