/*
 * Keeps each composite folder as a JSON string under "item:" plus its id, and the recent-folder
 * list as one newline-joined string, all in the "ShortcutEngine" preferences file. Items
 * round-trip through Item.getData() and Item.parse(), which also serve direct shortcuts, so both
 * sides must agree on the JSON keys. Every write is applied asynchronously and then reported
 * through the host's tracker; reads right after a write still see the new value, since
 * SharedPreferences updates its memory copy at once.
 */
package com.zensavan.shortcuthelper.engine;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zensavan.utilities.single.Single;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Store of the composite folders (several folders shown as one, with a filter) and of the recently
 * used folders, kept in SharedPreferences. Every change posts 5f4a6711 so open browsers refresh.
 */
public class ShortcutEngine {

    private static final UUID REFRESH_EVENT = UUID.fromString("5f4a6711-2754-4526-8e03-26b18c186fe6");
    private static final String ITEM_PREFIX = "item:";
    private static final String RECENTS = "recent_folders";
    private static final int MAX_RECENTS = 10;

    private final Single host;
    private final SharedPreferences prefs;

    public ShortcutEngine(Single host) {
        this.host = host;
        prefs = host.context.getSharedPreferences("ShortcutEngine", 0);
    }

    /** All composite folders, sorted by name. */
    public ArrayList<Item> getItems() {
        ArrayList<Item> items = new ArrayList<>();
        // Every preference key is scanned; the recents key fails the prefix test, and entries that
        // no longer parse are dropped.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(ITEM_PREFIX)) {
                Item item = getItem(key.substring(ITEM_PREFIX.length()));
                if (item != null) items.add(item);
            }
        }
        // Case is ignored, so "alpha" sorts before "Beta".
        Collections.sort(items, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return items;
    }

    /** The composite folder with this id, or null when there is none. */
    public Item getItem(String id) {
        return Item.parse(prefs.getString(ITEM_PREFIX + id, null), null);
    }

    public void save(Item item) {
        // Saving an item whose id is already stored replaces that item.
        prefs.edit().putString(ITEM_PREFIX + item.id, item.getData()).apply();
        notifyChanged();
    }

    public void delete(String id) {
        prefs.edit().remove(ITEM_PREFIX + id).apply();
        notifyChanged();
    }

    /** Recently used folders, the latest first. */
    public ArrayList<String> getRecentFolders() {
        String value = prefs.getString(RECENTS, "");
        // An empty string means no recents, since splitting "" would give one empty entry.
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\n")));
    }

    /** Records a folder as the most recent one. */
    public void setFolderPath(String path) {
        if (path == null) return;
        ArrayList<String> recents = getRecentFolders();
        // Removing first keeps paths unique: recording B with [A, B, C] gives [B, A, C], and an
        // eleventh distinct path drops the oldest.
        recents.remove(path);
        recents.add(0, path);
        while (recents.size() > MAX_RECENTS) recents.remove(recents.size() - 1);
        prefs.edit().putString(RECENTS, TextUtils.join("\n", recents)).apply();
        notifyChanged();
    }

    private void notifyChanged() {
        // With no tracker on the host, changes are not reported.
        if (host.tracker != null) host.tracker.increment(REFRESH_EVENT, this, 100);
    }

    /**
     * Name filter (filterMode 0 contains, 1 wildcard, 2 regex) and optional date and size bounds,
     * which apply to files only.
     */
    public static class Filter {
        public String filterName;
        public int filterMode;
        /**
         * Null means that bound is not set.
         */
        public Long fromDate, toDate, fromSize, toSize;
    }

    /**
     * A composite folder. subFoldersMode: 0 shows folders, 1 hides folders, 2 lists the files of
     * the whole tree.
     */
    public static class Item {
        public String id;
        public String name;
        public Bitmap icon;
        /**
         * Starts empty so parse and the default constructor can add to it directly.
         */
        public ArrayList<Uri> uris = new ArrayList<>();
        public int subFoldersMode;
        public Filter filter;

        public Item() {
        }

        /**
         * Copies the uri list and the filter so edits to the copy leave the original untouched;
         * the icon bitmap is shared.
         */
        public Item(Item copy) {
            id = copy.id;
            name = copy.name;
            icon = copy.icon;
            uris = new ArrayList<>(copy.uris);
            subFoldersMode = copy.subFoldersMode;
            if (copy.filter != null) {
                filter = new Filter();
                filter.filterName = copy.filter.filterName;
                filter.filterMode = copy.filter.filterMode;
                filter.fromDate = copy.filter.fromDate;
                filter.toDate = copy.filter.toDate;
                filter.fromSize = copy.filter.fromSize;
                filter.toSize = copy.filter.toSize;
            }
        }

        /**
         * Resets name and uris only; id, icon, mode and filter keep their values.
         */
        public void init() {
            name = "";
            uris = new ArrayList<>();
        }

        private JSONObject toJson(boolean withIcon) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", id).put("name", name).put("mode", subFoldersMode);
                JSONArray array = new JSONArray();
                for (Uri uri : uris) array.put(uri.toString());
                json.put("uris", array);
                if (filter != null) {
                    // JSONObject.put with a null value removes the key, so unset bounds are absent
                    // and parse reads them back as null.
                    json.put("filter", new JSONObject().put("name", filter.filterName).put("mode", filter.filterMode)
                            .put("fromDate", filter.fromDate).put("toDate", filter.toDate)
                            .put("fromSize", filter.fromSize).put("toSize", filter.toSize));
                }
                // The icon is PNG-compressed at full quality and stored as Base64 without line
                // breaks.
                if (withIcon && icon != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                    json.put("icon", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                }
                return json;
            } catch (JSONException e) {
                // A JSONException here is turned unchecked, so getData, equals and hashCode need
                // no throws clause.
                throw new IllegalStateException(e);
            }
        }

        /** The whole composite as a string, for the store and for direct shortcuts. */
        public String getData() {
            return toJson(true).toString();
        }

        /** Reads getData() output; a non-null icon replaces the stored one. Null on bad data. */
        public static Item parse(String data, Bitmap icon) {
            if (data == null) return null;
            try {
                JSONObject json = new JSONObject(data);
                Item item = new Item();
                // With a null fallback a missing id stays null rather than becoming an empty
                // string.
                item.id = json.optString("id", null);
                item.name = json.optString("name", "");
                item.subFoldersMode = json.optInt("mode");
                JSONArray array = json.optJSONArray("uris");
                for (int i = 0; array != null && i < array.length(); i++) item.uris.add(Uri.parse(array.getString(i)));
                JSONObject f = json.optJSONObject("filter");
                if (f != null) {
                    item.filter = new Filter();
                    item.filter.filterName = f.optString("name", null);
                    item.filter.filterMode = f.optInt("mode");
                    item.filter.fromDate = f.has("fromDate") ? f.getLong("fromDate") : null;
                    item.filter.toDate = f.has("toDate") ? f.getLong("toDate") : null;
                    item.filter.fromSize = f.has("fromSize") ? f.getLong("fromSize") : null;
                    item.filter.toSize = f.has("toSize") ? f.getLong("toSize") : null;
                }
                String iconData = json.optString("icon", null);
                // A passed icon wins over the stored one, and the stored data is then not decoded
                // at all.
                if (icon != null) item.icon = icon;
                else if (iconData != null) {
                    byte[] bytes = Base64.decode(iconData, Base64.NO_WRAP);
                    item.icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                return item;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Item)) return false;
            Item other = (Item) o;
            // Icons are compared by pixels with sameAs, since the JSON compared below leaves them
            // out.
            boolean sameIcon = icon == other.icon || (icon != null && other.icon != null && icon.sameAs(other.icon));
            return sameIcon && toJson(false).toString().equals(other.toJson(false).toString());
        }

        @Override
        public int hashCode() {
            // Built from the same icon-free JSON as equals, so equal items always hash alike.
            return toJson(false).toString().hashCode();
        }
    }
}
