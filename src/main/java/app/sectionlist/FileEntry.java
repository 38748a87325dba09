/*
 * Describes one file or folder for an AsyncDataList, keyed by its path and uri and given an icon
 * attribute when prepared.
 */
package app.sectionlist;

import android.net.Uri;

import app.resources.AttrIds;

import com.zensavan.utilities.single.Single;

public class FileEntry implements AsyncDataList.KeyedItem {
    public Uri uri;
    public String path;
    public String name;
    public boolean isFolder;

    public boolean selected;
    public int iconRes;
    public long sizeBytes;
    public long modifiedTime;
    public String mimeType;

    @Override
    public Object getKey(){
        // String concatenation of path and uri; a null part adds the text null.
        return path + uri;
    }

    @Override
    public String toString() {
        return path;
    }

    public FileEntry(String path, boolean folder){
        this.path = path;
        isFolder = folder;
    }

    @Override
    public void prepare() {
        // Folders always get the folder icon; files get one chosen from their path.
        iconRes = isFolder ? AttrIds.ic_fa_folder : Single.instance.utils.getFileIconAttr(path);
    }
}
