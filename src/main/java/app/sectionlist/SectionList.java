/*
 * Keeps titled sections of entries as a flattened list in which each section gives one header row,
 * followed by its entries only while its expanded flag is false. count tracks that flattened
 * length and is adjusted by every add, reset and toggle, so entries should only change through
 * these methods. findEntry maps a flat index back to a section and records the slot in that
 * section's shared position field, which callers read right after.
 */
package app.sectionlist;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class SectionList {

    public static class Entry {

        public Entry setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Entry setIconRes(int icon) {
            this.iconRes = icon;
            return this;
        }

        public Entry setImage(Bitmap image) {
            this.image = image;
            return this;
        }

        public Entry setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Entry setTitle(String title) {
            this.title = title;
            return this;
        }

        public String title;
        public String subtitle;
        public boolean checked;

        public int iconRes;
        public Bitmap image;

        public Object tag;

        public Entry setChecked(boolean flag) {
            this.checked = flag;
            return this;
        }
    }

    public static class Section {
        public String title;
        public boolean expanded;
        public ArrayList<Entry> entries = new ArrayList<>();
        public int position; // used internaly
    }

    public SectionList(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private SharedPreferences prefs;
    private ArrayList<Section> sections = new ArrayList<>();
    private int count = 0;

    /**
     * Counts down through sections: if the first holds 2 listed entries, index 0 returns it with
     * position -1 (header), 1 and 2 give positions 0 and 1, and 3 reaches the next section's
     * header; null past the end.
     */
    public Section findEntry (int index) {
        int local = index;
        for(Section item : sections) {
            if(local == 0) {
                item.position = -1;
                return item;
            }
            --local;
            if(!item.expanded) {
                if(local < item.entries.size()) {
                    item.position = local;
                    return item;
                }
                local -= item.entries.size();
            }
        }
        return null;
    }

    public Object getItem(int index) {
        Section item = findEntry(index);
        // Headers and out-of-range indices yield null; otherwise the entry's tag.
        return item == null || item.position < 0 ? null : item.entries.get(item.position).tag;
    }

    public int getTotalCount() {
        return count;
    }

    /**
     * Returns -1 for an out-of-range section or entry and for any entry of a section whose
     * expanded flag is true, since such entries have no row.
     */
    public int getFlatPosition(int sections_index, int entry_index) {
        if(sections_index < 0 || sections_index >= sections.size()) {
            return -1;
        }
        int result = 0;
        for(int si = 0; si <= sections_index; ++si) {
            Section section = sections.get(si);
            if(section.expanded) {
                if(si == sections_index) {
                    return -1;
                }
                ++result;
            }
            else {
                if(si == sections_index) {
                    if(entry_index < 0 || entry_index >= section.entries.size()) {
                        return -1;
                    }
                    else {
                        // Header row plus the entry's offset inside its section.
                        result += 1 + entry_index;
                        break;
                    }
                }
                result += 1 + section.entries.size();
            }
        }
        return result;
    }

    public int setSection (int index, String title) {
        if(index < 0 || index >= sections.size()) {
            return addSection(title);
        }
        else {
            Section section = sections.get(index);
            section.title = title;
            if (!section.expanded) {
                // Entries about to be cleared were counted only while listed, so only then are
                // they taken off count; the header stays counted.
                count -= section.entries.size();
            }
            section.entries.clear();
            return index;
        }
    }

    public int addSection(String title) {
        Section item = new Section();
        item.title = title;
        if(prefs != null) {
            // Without preferences or a stored value the flag starts false, so the section's
            // entries are listed.
            item.expanded = prefs.getBoolean(title, false);
        }
        sections.add(item);

        ++count;
        return sections.size() - 1;
    }

    public Entry addEntry(int section_index) {
        Section section = sections.get(section_index);
        Entry entry = new Entry();
        section.entries.add(entry);
        if(!section.expanded) {
            ++count;
        }
        return entry;
    }

    public int getItemType(int index) {
        Section section = findEntry(index);
        // -1 for no row, 0 for a header, 1 for an entry.
        return section == null ? -1 : (section.position >= 0 ? 1 : 0);
    }

    public int toggleSection(int section_index) {
        // The argument is resolved as a flat row index through findEntry, so it toggles the
        // section owning that row, header or entry.
        Section section = findEntry(section_index);
        if(section == null) {
            return 0;
        }
        section.expanded = !section.expanded;
        if(prefs != null) {
            prefs.edit().putBoolean(section.title, section.expanded).apply();
        }
        int size = section.entries.size();
        // Returns the change in count: a section of 3 entries whose flag becomes true gives -3,
        // and +3 when it turns back to false.
        int ret = section.expanded ? -size : size;
        count += ret;
        return ret;
    }
}
