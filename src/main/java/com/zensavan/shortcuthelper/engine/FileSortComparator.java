package com.zensavan.shortcuthelper.engine;

import com.zensavan.shortcuthelper.view.FileSettingsPopup;
import com.zensavan.utilities.single.Single;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

import app.sectionlist.FileEntry;

/**
 * Comparator for file entries.
 * Sort ordering is defined by the settings of the given popup.
 **/
public class FileSortComparator implements Comparator<FileEntry> {
    /**
     * Compare two file entries according to the chosen sort mode.
     */
    @Override
    public int compare(FileEntry first, FileEntry following) {
        int value;
        // test and apply group alignment if needed
        if (directoriesFirst) {
            // Folder grouping returns before the direction is applied, so with directoriesFirst
            // set, folders stay above files in both sort directions.
            if (first.isFolder && !following.isFolder) {
                return -1;
            } else if (!first.isFolder && following.isFolder) {
                return 1;
            }
        }
        // mode 1: by extension (files only), mode 2: by size, mode 3: by modification time
        if (sortMode == 1) {
            // Folders are compared as if they had no extension. Two folders fall through to the
            // name comparison.
            value = compareExtensions(first.isFolder ? "" : first.path,
                    following.isFolder ? "" : following.path);
        } else if (sortMode == 2) {
            value = Single.instance.utils.compare(first.sizeBytes, following.sizeBytes);
        } else if (sortMode == 3) {
            value = Single.instance.utils.compare(first.modifiedTime, following.modifiedTime);
        } else {
            value = 0;
        }
        // test and interpret if the values are not equal
        if (value == 0) {
            // always try to sort by name if equal
            value = collator.compare(first.path, following.path);
        }
        // Ascending keeps the result as computed; otherwise it is negated, so -3 becomes 3.
        return ascending ? value : -value;
    }

    public FileSortComparator(FileSettingsPopup reference) {
        sortMode = reference.getSortMode();
        ascending = reference.isSortAscending();
        directoriesFirst = reference.isOptionEnabled(2);

        collator = Collator.getInstance();
        // PRIMARY strength ignores case and accent differences, so "Report" and "report" compare
        // as 0.
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * The lower category sorts first. Unknown extensions get 100 and sort after every listed one.
     * Equal categories fall back to comparing the extension strings. For example, "png" (2)
     * against "zip" (5) gives -3. Subtraction cannot overflow, since categories never exceed 100.
     */
    private int compareExtensions(final String left, final String right) {
        // Built lazily on the first extension comparison and reused afterwards.
        if (categoryByExtension == null) {
            initCategories();
        }
        String leftExt = extensionOf(left);
        String rightExt = extensionOf(right);
        Integer leftCategory = categoryByExtension.get(leftExt);
        Integer rightCategory = categoryByExtension.get(rightExt);
        if (leftCategory == null) {
            leftCategory = 100;
        }
        if (rightCategory == null) {
            rightCategory = 100;
        }
        int value = 0;
        if (leftCategory.equals(rightCategory)) {
            value = leftExt.compareTo(rightExt);
        } else {
            value = leftCategory - rightCategory;
        }
        return value;
    }

    /**
     * Returns the text after the last dot, lower-cased: "Photo.JPG" gives "jpg" and "a.tar.gz"
     * gives "gz". No dot or a trailing dot gives "".
     */
    private String extensionOf(String path) {
        int seq = path.lastIndexOf('.');
        String ext;
        if (seq != -1) {
            ext = path.substring(seq + 1).toLowerCase();
        } else {
            ext = "";
        }
        return ext;
    }

    /**
     * Values are sort ranks: text 1, images 2, audio 3, video 4, archives 5, office documents 6,
     * books 7. Keys must be lower case to match extensionOf.
     */
    private void initCategories() {
        categoryByExtension = new HashMap<>();
        categoryByExtension.put("txt", 1);
        categoryByExtension.put("xml", 1);
        categoryByExtension.put("json", 1);
        categoryByExtension.put("xsd", 1);

        categoryByExtension.put("jpg", 2);
        categoryByExtension.put("jpeg", 2);
        categoryByExtension.put("png", 2);
        categoryByExtension.put("gif", 2);
        categoryByExtension.put("webp", 2);
        categoryByExtension.put("svg", 2);
        categoryByExtension.put("ai", 2);
        categoryByExtension.put("tiff", 2);

        categoryByExtension.put("mp3", 3);
        categoryByExtension.put("wav", 3);
        categoryByExtension.put("aac", 3);
        categoryByExtension.put("flac", 3);
        categoryByExtension.put("midi", 3);
        categoryByExtension.put("mid", 3);
        categoryByExtension.put("ac3", 3);
        categoryByExtension.put("ogg", 3);
        categoryByExtension.put("mka", 3);
        categoryByExtension.put("m4a", 3);
        categoryByExtension.put("voc", 3);
        categoryByExtension.put("au", 3);
        categoryByExtension.put("amr", 3);
        categoryByExtension.put("aiff", 3);
        categoryByExtension.put("ra", 3);
        categoryByExtension.put("wma", 3);

        categoryByExtension.put("avi", 4);
        categoryByExtension.put("mov", 4);
        categoryByExtension.put("mpg", 4);
        categoryByExtension.put("mp4", 4);
        categoryByExtension.put("wmv", 4);
        categoryByExtension.put("flv", 4);
        categoryByExtension.put("swf", 4);
        categoryByExtension.put("webm", 4);
        categoryByExtension.put("mkv", 4);

        categoryByExtension.put("zip", 5);
        categoryByExtension.put("rar", 5);
        categoryByExtension.put("tar", 5);

        categoryByExtension.put("doc", 6);
        categoryByExtension.put("docx", 6);
        categoryByExtension.put("xls", 6);
        categoryByExtension.put("ppt", 6);
        categoryByExtension.put("pptx", 6);

        categoryByExtension.put("pdf", 7);
        categoryByExtension.put("fb2", 7);
        categoryByExtension.put("epub", 7);
        categoryByExtension.put("djvu", 7);
        categoryByExtension.put("mobi", 7);
    }

    // stores the categories for extensions
    private HashMap<String, Integer> categoryByExtension;
    // whether folders are placed before files
    private boolean directoriesFirst;
    // the sort mode: 1 - extension, 2 - size, 3 - modification time, others - name only
    private int sortMode;
    // when not set, the comparison result is inverted
    private boolean ascending;
    // stores the collator for sorting
    private Collator collator;
}
