/*
 * Lists the files and folders of one location in a RecyclerView and lets the user move into
 * subfolders and back out. A location is either a single folder, given as a file or content Uri,
 * or a composite engine item that spans several Uris and carries its own filter rules. Locations
 * sit on a stack whose top is the current folder. Each refresh starts a ListLoader that captures
 * the current options and filter, walks the folders through File listings or DocumentsContract
 * queries, and pushes entries into the shared selection list. setOptions must run before any start
 * path is given, because loaders and binding read the popup options.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.sectionlist.AsyncDataList;
import app.sectionlist.FileEntry;
import app.storage.BitmapScaler;
import app.storage.ScrollPosition;
import app.storage.ThemeAttrCache;

import androidx.documentfile.provider.DocumentFile;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.FileSortComparator;
import com.zensavan.shortcuthelper.engine.ShortcutEngine;
import com.zensavan.shortcuthelper.view.CollectionViewHolder;
import com.zensavan.shortcuthelper.view.FileSettingsPopup;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.ThumbnailProvider;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class displays content of defined (Uri or Request) folder
 */
@SuppressWarnings("WeakerAccess")
public class FileListAdapter extends SelectableCollectionAdapter<CollectionViewHolder, FileEntry> implements ThumbnailProvider.ErrorReporter, FileSettingsPopup.FileSettingsListener {

    /**
     * Callbacks reach this interface by casting rangeListener, so whatever is installed as the
     * range listener must implement it; onChanged fires on every move into or out of a folder.
     */
    public interface Listener extends ExtendedSelectionListener {
        void onSelected(int position);
        void onChanged();
    }

    /**
     * Maps theme attributes to drawable ids, both for the fallback file icons and for the
     * selection and activation marks.
     */
    private ThemeAttrCache iconResolver;
    /**
     * Navigation stack: the first element is the root pushed once by startFrom or
     * setStartPathText, enterDirectory pushes and goUp pops, and the last element is always the
     * folder shown.
     */
    private ArrayList<Location> pathStack;
    /**
     * Row with the single-selection mark, or -1 for none; it is reset on every navigation because
     * positions refer to the previous folder's list.
     */
    private int selectedPosition = -1;
    /**
     * Once set, folder rows show the activation mark in place of the selection mark while not in
     * selection mode.
     */
    private boolean activated;
    /**
     * Option indices as used here: 0 shows dot-prefixed names, 1 enables thumbnails, 2 triggers a
     * re-sort, 3 computes child counts for folders.
     */
    private FileSettingsPopup options;
    /**
     * Set by setFilter and copied by each new loader, so a change takes effect only on the next
     * refresh.
     */
    private Pattern filterPattern;
    private boolean filterAll;
    /**
     * Subtitle color for new view holders and tint of markBitmap; the constructor value is
     * replaced whenever setTheme runs.
     */
    private int color;
    /**
     * Checked mark shown on selected rows in selection mode; it stays null until setTheme builds
     * it.
     */
    private Bitmap markBitmap;

    /**
     * Throws IndexOutOfBoundsException while the stack is empty, so every caller needs a root
     * location pushed first.
     */
    private Location currentLocation() {
        return pathStack.get(pathStack.size() - 1);
    }

    /**
     * Joins the pluralised directory and file counts with two spaces, leaving out a zero part; for
     * example 3 and 0 gives only the directories phrase, and 0 and 0 falls back to the generic
     * empty string.
     */
    public static String describeCounts(Single context, int dirs, int files) {
        final StringBuilder builder = new StringBuilder();
        if(dirs > 0) {
            builder.append(context.getQuantityString(R.plurals.Directories, dirs, dirs));
        }
        if(files > 0) {
            if(builder.length() > 0) builder.append("  ");
            builder.append(context.getQuantityString(R.plurals.Files, files, files));
        }
        if(builder.length() == 0) {
            builder.append(context.getString(R.string.ALUtilities_gen_Empty));
        }
        return builder.toString();
    }

    public FileListAdapter(Single context, ThemeAttrCache iconResolver) {
        super(context);
        this.iconResolver = iconResolver;
        pathStack = new ArrayList<>();
        color = host.context.getResources().getColor(R.color.mainColor2);
    }

    /**
     * A thumbnail is tried only when the loader stored a thumbnail name in entry.name and option 1
     * is still on. If no bitmap comes back, the themed icon for entry.iconRes is shown instead.
     */
    private void loadIcon(ImageView icon, FileEntry entry) {
        Bitmap bitmap = null;
        if(entry.name != null && options.isOptionEnabled(1)) {
            bitmap = host.getDefaultLoader().getBitmap(this, entry.name);
        }
        if(bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(iconResolver.getResourceId(icon.getContext(), entry.iconRes));
        }
    }

    /**
     * Only the "file" scheme counts; content Uris and Uris with no scheme give false.
     */
    public static boolean isFileUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /**
     * One level of navigation: either folder is set, for a composite engine item, or uri is set,
     * for a single folder.
     */
    private class Location {
        private ShortcutEngine.Item folder;
        private Uri uri; // set for a simple path, null for an engine request
        private String name;
        /**
         * Scroll position captured by enterDirectory just before a child level is pushed and
         * applied again by goUp on return.
         */
        ScrollPosition state;

        public Uri resolveUri(FileEntry entry) {
            if (uri != null) {
                if (isFileUri(uri)) {
                    return Uri.fromFile(new File(uri.getPath(), entry.path));
                } else {
                    return entry.uri;
                }
            } else if(folder != null) {
                Uri base = entry.uri;
                if(isFileUri(base)) {
                    return Uri.fromFile(new File(base.getPath(), entry.path));
                } else {
                    return entry.uri;
                }
            }
            return null;
        }
    }

    /**
     * Every field is captured when the loader is built, so options or a filter changed during a
     * load affect only the next refresh. nameMatcher is compiled lazily once per loader from the
     * location's single rule.
     */
    private class ListLoader extends AsyncDataList.FillTask<FileEntry> {
        private Location location = currentLocation();
        private boolean showHidden = options.isOptionEnabled(0);
        private boolean showThumbnails = options.isOptionEnabled(1);
        private boolean computeCounts = options.isOptionEnabled(3);
        private Pattern filter = filterPattern;
        private boolean filterHidden = filterAll;
        private Pattern nameMatcher;
        private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        /**
         * load reads columns 0 to 4 by position, so the order here must match those getString and
         * getLong indices.
         */
        private String[] projection() {
            String[] names = {
                    "document_id",
                    "_display_name",
                    "mime_type",
                    "_size",
                    "last_modified",
                    "flags"
            };
            return names;
        }

        /**
         * Folders get size 0, so size rules never apply to them; the Uri is left unset and filled
         * in by the caller when needed.
         */
        private FileEntry toEntry(File file) {
            FileEntry entry = new FileEntry(file.getName(), file.isDirectory());
            entry.sizeBytes = file.isDirectory() ? 0 : file.length();
            entry.modifiedTime = file.lastModified();
            return entry;
        }

        /**
         * Builds the child's Uri from the parent for local files or takes the document Uri. In a
         * composite with subFoldersMode 2, folders are queued for the breadth-first walk and never
         * shown, which flattens the tree into its files. Filtered entries are removed by key,
         * which clears copies left by an earlier non-clearing refresh. The rest gets subtitle text
         * before update publishes it.
         */
        private void addEntry(LinkedList<Uri> stack, Uri parent, FileEntry entry) {
            final Uri entryUri;
            if(isFileUri(parent)) {
                entryUri = Uri.fromFile(new File(parent.getPath(), entry.path));
            } else {
                entryUri = entry.uri;
            }
            if(entry.isFolder) {
                if(location.folder != null && location.folder.subFoldersMode == 2) {
                    stack.add(entryUri);
                    return;
                }
            }
            if(isFiltered(entry)) {
                remove(entry.getKey());
                return;
            }
            if(entry.isFolder) {
                if(computeCounts) {
                    int dirs = 0;
                    int files = 0;
                    // Local children go through isFiltered, so hidden names and the location's
                    // rules shape the count; document children are counted by MIME type only.
                    if (isFileUri(parent)) {
                        File[] children = new File(parent.getPath(), entry.path).listFiles();
                        if(children != null) {
                            for (File child : children) {
                                FileEntry kid = toEntry(child);
                                if (!isFiltered(kid)) {
                                    if (kid.isFolder) {
                                        dirs++;
                                    } else {
                                        files++;
                                    }
                                }
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Cursor kids = null;
                        Uri subDir = entry.uri;
                        Uri kidsUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                                subDir,
                                DocumentsContract.getDocumentId(subDir)
                        );
                        String[] subColumns = {"mime_type"};
                        try {
                            ContentResolver internal = host.context.getContentResolver();
                            kids = internal.query(kidsUri, subColumns, null, null, null);
                            while (kids != null && kids.moveToNext()) {
                                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(kids.getString(0))) {
                                    dirs++; // we don't have full list of filters here, so summary cannot be precise
                                } else {
                                    files++;
                                }
                            }
                        } catch (Exception failedImpact) {
                            host.logger.logException("Failed query: ", failedImpact);
                        } finally {
                            host.utils.closeQuietly(kids);
                        }
                    }
                    entry.mimeType = describeCounts(host, dirs, files);
                } else {
                    entry.mimeType = null;
                }
            } else {
                // Folder subtitles hold counts or null, while file subtitles hold an
                // arrow-prefixed size and a clock-prefixed modified time.
                String moment = dateFormat.format(new Date(entry.modifiedTime));
                String size = host.utils.formatCount(entry.sizeBytes, false, host.getString(R.string.ALUtilities_count_bytes_small));
                if(showThumbnails) {
                    entry.name = host.getDefaultLoader().getNameFor(entryUri, entry, FileListAdapter.this);
                }
                // replaceAll binds only to the parenthesised time part, so whitespace inside the
                // time turns into non-breaking spaces while the tab between size and time stays.
                entry.mimeType = ("\u21f5" + size) + '\t' + ("\u25f7" + moment).replaceAll("[\\s]", "\u00a0");
            }
            update(entry);
        }

        /**
         * Accepts "document/<id>" and "tree/<id>/document/<id>" path shapes; a bare "tree/<id>"
         * has two segments but starts with "tree", so it gives false and load turns it into the
         * tree's root document.
         */
        private boolean isDocumentUri(Uri uri) {
            List<String> parts = uri.getPathSegments();
            if(parts.size() == 2) {
                return "document".equals(parts.get(0));
            }
            if(parts.size() == 4) {
                return "tree".equals(parts.get(0))
                    && "document".equals(parts.get(2));
            }
            return false;
        }

        /**
         * Returns true when the name fails the rule, meaning the entry should be hidden. Mode 0 is
         * a case-insensitive substring test and mode 2 a full regex match. In mode 1 each
         * character becomes a bracketed literal and "[*]" becomes ".*", so "*.mp3" gives
         * ".*[.][m][p][3]", which matches "song.mp3". Any other mode keeps the entry.
         */
        private boolean matchesRule(ShortcutEngine.Filter rule, String value) {
            switch (rule.filterMode) {
                case 0: {
                    return !value.toLowerCase().contains(rule.filterName.toLowerCase());
                }
                case 2: {
                    if(nameMatcher == null) {
                        nameMatcher = Pattern.compile(rule.filterName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    }
                    return !nameMatcher.matcher(value).matches();
                }
                case 1: {
                    if(nameMatcher == null) {
                        String updated = rule.filterName.toLowerCase().replaceAll(".", "[$0]").replace("[*]", ".*");
                        nameMatcher = Pattern.compile(updated, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    }
                    return !nameMatcher.matcher(value.toLowerCase()).matches();
                }
            }
            return false;
        }

        /**
         * Checks run in order: composite rules first (subFoldersMode 1 hides folders, size and
         * date bounds for files, the name rule for every entry), then the filter hiding every
         * file, then the pattern that file names must fully match, and last the dot-prefix test.
         * Folders queued by subFoldersMode 2 never reach here, so rules cannot stop the walk.
         * Example: a 500-byte file with fromSize 1024 is hidden.
         */
        private boolean isFiltered(FileEntry entry) {
            if(location.folder != null) {
                if(location.folder.subFoldersMode == 1 && entry.isFolder) {
                    return true;
                }
                final ShortcutEngine.Filter rule = location.folder.filter;
                if (rule != null) {
                    if(!entry.isFolder) { // size and time rules apply to files only
                        if (rule.fromSize != null) {
                            if(entry.sizeBytes < rule.fromSize) return true;
                        }
                        if (rule.toSize != null) {
                            if(entry.sizeBytes > rule.toSize) return true;
                        }
                        if (rule.fromDate != null) {
                            if(entry.modifiedTime < rule.fromDate) return true;
                        }
                        if (rule.toDate != null) {
                            if(entry.modifiedTime > rule.toDate) return true;
                        }
                    }
                    if(rule.filterName != null && rule.filterName.length() > 0) {
                        if(matchesRule(rule, entry.path)) return true;
                    }
                }
            }
            if(filterHidden && !entry.isFolder) {
                return true;
            }
            if(filter != null) {
                if(!entry.isFolder && !filter.matcher(entry.path).matches()) {
                    return true;
                }
            }
            // showHidden only lifts the dot-prefix test; every earlier check still applies.
            if(showHidden) {
                return false;
            }
            return entry.path != null && entry.path.startsWith(".");
        }

        /**
         * Seeds a queue with the start folders and walks it first in, first out. addEntry appends
         * subfolders to the end, so a composite in subFoldersMode 2 is read breadth-first.
         * Non-file Uris are skipped below Lollipop because the DocumentsContract tree calls need
         * it.
         */
        @Override
        protected void load() {
            LinkedList<Uri> queue = new LinkedList<>();
            if(location.folder != null) {
                for(Uri uri : location.folder.uris) {
                    if(isFileUri(uri)) {
                        queue.add(uri);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if(isDocumentUri(uri)) {
                            queue.add(uri);
                        } else {
                            // A plain tree Uri is turned into the Uri of its root document so that
                            // child documents can be queried from it.
                            queue.add(DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)));
                        }
                    }
                }
            } else {
                queue.add(location.uri);
            }

            // isStopped() is checked between folders and between entries so that a newer refresh
            // can cancel this one quickly. notifyEmptyChanged() is still called after a stop.
            while(!queue.isEmpty() && !isStopped()) {
                Uri uri = queue.pollFirst();
                if (isFileUri(uri)) {
                    File[] kids = new File(uri.getPath()).listFiles();
                    if(kids != null) {
                        for (File file : kids) {
                            FileEntry newEntry = toEntry(file);
                            if (location.folder != null) {
                                // In a composite, local entries remember their parent folder here,
                                // because resolveUri has no single location Uri to join their
                                // names to.
                                newEntry.uri = uri;
                            }
                            addEntry(queue, uri, newEntry);
                            if (isStopped()) break;
                        }
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ContentResolver internal = host.context.getContentResolver();
                        Cursor cursor = null;
                        // Lists the children of this document; each row's id is turned back into a
                        // document Uri under the same tree so that subfolders can be queued and
                        // opened.
                        Uri parentUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                                DocumentsContract.getDocumentId(uri)
                        );
                        try {
                            cursor = internal.query(parentUri, projection(), null, null, null);
                            while(cursor != null && cursor.moveToNext() && !isStopped()) {
                                Uri subDir = DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0));
                                String name = cursor.getString(1);
                                String mime = cursor.getString(2);
                                FileEntry newEntry = new FileEntry(name, DocumentsContract.Document.MIME_TYPE_DIR.equals(mime));
                                newEntry.sizeBytes = cursor.getLong(3);
                                newEntry.modifiedTime = cursor.getLong(4);
                                newEntry.uri = subDir;
                                addEntry(queue, uri, newEntry);
                            }
                        } catch (Exception failedImpact) {
                            host.logger.logException("Failed query: ", failedImpact);
                        } finally {
                            host.utils.closeQuietly(cursor);
                        }
                    }
                }
            }
            notifyEmptyChanged();
        }
    }

    /**
     * viewType is used directly as the layout resource to inflate. The current anchor and subtitle
     * color are applied as each holder is created.
     */
    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType, parent, false);
        CollectionViewHolder holder = new CollectionViewHolder(view, viewType);
        if (anchorPosition != null) {
            holder.onSelectionChanged(anchorPosition);
        }
        holder.setSubtitleColor(color);
        holder.setClickListener((Listener) rangeListener);
        return holder;
    }

    /**
     * The flag is stored on the entry itself, so it follows the item when sorting moves it, and
     * isSelected reads it back.
     */
    @Override
    protected void setItemSelected(int position, boolean selected) {
        FileEntry item = selection.getItem(position);
        if(item != null) {
            item.selected = selected;
        }
    }

    /**
     * The mark bitmap is rebuilt from the new theme color, so selected rows and subtitles use the
     * same tint.
     */
    @Override
    public void setTheme(int theme) {
        super.setTheme(theme);
        color = host.utils.pickColorRes(theme, R.color.secondaryColor1, R.color.secondaryColor2);
        BitmapScaler builder = new BitmapScaler(host.context);
        builder.setIcon(R.drawable.mark_checked);
        builder.setColor(color);
        markBitmap = builder.build();
    }

    /**
     * Must come before startFrom or setStartPathText, since loaders read the options as they are
     * built; it also installs the sort order from these options.
     */
    public void setOptions(FileSettingsPopup options) {
        this.options = options;
        options.setListener(this);
        startLoading(options);
    }

    /**
     * The exact string "^...$" means hide every file while keeping folders; null clears filtering;
     * any other string is compiled as a regex that file names must fully match, and an invalid one
     * throws PatternSyntaxException. No refresh happens here.
     */
    public void setFilter(String condition) {
        if (condition != null) {
            if("^...$".equals(condition)) {
                filterPattern = null;
                filterAll = true;
            } else {
                filterAll = false;
                filterPattern = Pattern.compile(condition);
            }
        } else {
            filterAll = false;
            filterPattern = null;
        }
    }

    /**
     * Rebinds both the old and the new row so that the mark moves.
     */
    public void setSelection(int position) {
        if(selectedPosition != -1) {
            onItemChanged(selectedPosition);
        }
        selectedPosition = position;
        // refresh current position too
        onItemChanged(selectedPosition);
    }

    public void enableActivation() {
        this.activated = true;
    }

    /**
     * Linear search of the loaded list by entry path, giving -1 when the name is not present or
     * not loaded yet.
     */
    public int indexOfName(String name) {
        for(int i = 0; i < selection.size(); ++i) {
            FileEntry item = selection.getItem(i);
            if(item.path.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public Uri getUriAt(int position) {
        FileEntry item = selection.getItem(position);
        if (item != null) {
            return currentLocation().resolveUri(item);
        }
        return null;
    }

    public Uri resolveUri(FileEntry item) {
        return currentLocation().resolveUri(item);
    }

    /**
     * A composite over several Uris has no single folder, so null is returned; with exactly one
     * Uri that Uri is returned.
     */
    public Uri getCurrentUri() {
        Location location = currentLocation();
        if(location.folder != null) {
            if(location.folder.uris.size() == 1) {
                return location.folder.uris.get(0);
            } else {
                return null;
            }
        } else {
            return location.uri;
        }
    }

    public String getCurrentName() {
        return currentLocation().name;
    }

    //region LIST OPERATIONS

    public void startFrom(ShortcutEngine.Item path) {
        // Only one root may ever be pushed; a composite root is stored with no Uri, and its
        // entries resolve through their own Uris.
        if(pathStack.size() > 0) {
            throw new RuntimeException("You can provide only one start path or composite folder");
        }
        // simply put engine request to the stack as 'composite path'
        Location location = new Location();
        location.folder = path;
        location.name = path.name;
        pathStack.add(location);
        refresh(true);
    }

    /**
     * The root cannot be popped, so goUp must only be called while this is true.
     */
    public boolean canGoUp() {
        return pathStack.size() > 1;
    }

    /**
     * Pops the child level and restores the scroll state that enterDirectory saved on the parent,
     * after a clearing refresh has started the reload.
     */
    public void goUp() {
        pathStack.remove(pathStack.size() - 1);
        ScrollPosition state = currentLocation().state;
        if(rangeListener != null) {
            ((Listener)rangeListener).onChanged();
        }
        selectedPosition = -1;
        refresh(true);
        state.setView(recyclerView);
        selection.executeOnVisible(state);
    }

    /**
     * Adds a comparator built from the popup's sort settings to the list sorter and applies it,
     * reordering the loaded entries without a reload.
     */
    private void startLoading(FileSettingsPopup options) {
        FileSortComparator comparator = new FileSortComparator(options);
        AsyncDataList<FileEntry>.Sorter sorter = selection.sorter();
        sorter.add(comparator);
        sorter.apply();
    }

    /**
     * Accepts file and content Uri strings or a bare filesystem path. A content tree Uri is turned
     * into its root document Uri on Lollipop and later. For example "/sdcard/Download" becomes a
     * file Uri named "Download"; Uris take their name from DocumentFile. Like startFrom, it may be
     * called only once.
     */
    public void setStartPathText(String start) {
        if(pathStack.size() > 0) {
            throw new RuntimeException("You can provide only one start path or composite folder");
        }
        Uri uri;
        Location location = new Location();
        if(start.startsWith("file:/") || start.startsWith(ContentResolver.SCHEME_CONTENT + ":/")) {
            uri = Uri.parse(start);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && !start.startsWith("file:/")
                    && !DocumentsContract.isDocumentUri(host.context, uri)) {
                location.uri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
            } else {
                location.uri = uri;
            }
            location.name = DocumentFile.fromSingleUri(host.context, location.uri).getName();
        } else {
            File file = new File(start);
            location.uri = Uri.fromFile(file);
            location.name = file.getName();
        }
        pathStack.add(location);
        refresh(true);
    }

    /**
     * Pauses the list and hands it a new loader. softly=true clears the list first, as when
     * changing folders. false keeps current rows, so the loader updates them and removes those
     * that are now filtered.
     */
    public void refresh(boolean softly) {
        selection.pause();
        if(softly) selection.clear();
        ListLoader loader = new ListLoader();
        selection.fill(loader);
    }

    /**
     * Only folders can be entered. The child level is always a plain Uri location, even when the
     * parent is a composite. The parent's scroll position is saved before the push so that goUp
     * can return to it. Returns false for files and empty positions.
     */
    public boolean enterDirectory(int position) {
        FileEntry item = selection.getItem(position);
        if(item != null && item.isFolder) {
            Location location = new Location();
            location.uri = currentLocation().resolveUri(item);
            location.name = item.path;
            currentLocation().state = new ScrollPosition(recyclerView);
            pathStack.add(location);
            if(rangeListener != null) {
                ((Listener)rangeListener).onChanged();
            }
            refresh(true);
            selectedPosition = -1;
            return true;
        }
        return false;
    }

    //endregion

    //region POPUP NOTIFICATIONS

    @Override
    public void onSortChanged(FileSettingsPopup popup) {
        startLoading(popup);
    }

    @Override
    public void onOptionChanged(FileSettingsPopup popup, int which) {
        // Turning counts or thumbnails on needs a reload to compute them; turning them off only
        // rebinds, because binding and loadIcon check the options. Option 0 always reloads since
        // hidden entries must be added or removed, and option 2 only re-sorts.
        switch (which) {
            case 3: {
                if(popup.isOptionEnabled(3)) {
                    refresh(false);
                } else {
                    notifyDataSetChanged();
                }
                break;
            }
            case 0: {
                refresh(false);
                break;
            }
            case 1: {
                if(popup.isOptionEnabled(1)) {
                    refresh(false);
                } else {
                    notifyDataSetChanged();
                }
                break;
            }
            case 2: {
                startLoading(popup);
                break;
            }
        }
    }

    //endregion

    //region VIEW PUBLIC INTERFACE

    public boolean isSelectedPosition(int position) {
        return selectedPosition == position;
    }

    /**
     * Reads the flag stored by setItemSelected rather than a separate set of positions.
     */
    @Override
    protected boolean isSelected(int position) {
        FileEntry item = selection.getItem(position);
        return item != null && item.selected;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Composites report their item name, local folders their filesystem path, and content folders
     * the full Uri string.
     */
    public String getCurrentPath() {
        if(pathStack.get(pathStack.size() - 1).folder != null) {
            return pathStack.get(pathStack.size() - 1).folder.name;
        } else {
            Uri uri = pathStack.get(pathStack.size() - 1).uri;
            if(uri != null) {
                if(isFileUri(uri)) {
                    return uri.getPath();
                } else {
                    return uri.toString();
                }
            } else {
                return null;
            }
        }
    }

    /**
     * The stored entry found by key is rebound only if it still carries the reported name.
     */
    @Override
    public void report(Object item, String name) {
        FileEntry entry = (FileEntry) item;
        FileEntry stored = selection.getByKey(entry.getKey());
        // the check is to avoid accidental update after entry was changed to the different or removed
        if(stored != null && name.equals(stored.name)) {
            this.selection.update(stored);
        }
    }

    /**
     * In selection mode only the checked bitmap is shown; otherwise the single-selection mark is
     * used, and folders show the activation mark instead when activation is on. loadIcon then sets
     * the main icon.
     */
    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        FileEntry item = selection.getItem(position);
        final Bitmap bitmap;
        int icon;
        if(selectionMode) {
            icon = 0;
            bitmap = item.selected ? markBitmap : null;
        } else {
            bitmap = null;
            icon = (position == selectedPosition
                    ? iconResolver.getResourceId(holder.itemView.getContext(), R.attr.ic_mark_selection)
                    : 0);
            if(activated && item.isFolder) {
                icon = iconResolver.getResourceId(holder.itemView.getContext(), R.attr.ic_mark_activation);
            }
        }
        holder.bind(item, icon, bitmap);
        loadIcon(holder.getIconView(), item);
        // Turning counts off only rebinds rows without a reload, so folder entries may still hold
        // count text from an earlier load; hiding the subtitle here keeps that text out of view.
        if(item.isFolder && !options.isOptionEnabled(3)) {
            holder.hideSubtitle(); // we don't need 'counts' for directories if options ask not to compute and show it
        }
    }

    //endregion
}
