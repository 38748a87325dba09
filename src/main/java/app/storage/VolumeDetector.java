/*
 * Builds the list of storage volumes, each a path and a display label, exposed through
 * StorageManager. Every onDataChanged call runs refresh, which clears state, gathers candidate
 * paths in readMountPoints, narrows them against the live mount table in findMountPaths, and
 * labels them in assignLabels. readMountPoints may set forceInternal, which the label strategies
 * read afterwards, so that order must hold. All file-system and platform access goes through
 * StorageFiles, with DefaultEnvironment as the device-backed implementation.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StorageManager;
import com.zensavan.utilities.single.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

/**
 * Helper class for detect external removeable storages.
 * For API 19+ use system predefined functionality,
 * for lower API use mount point information in system
 * files, trying to detect start of the removable part of
 * the storage.
 *
 */
public class VolumeDetector implements StorageManager {

    private StorageFiles env;
    private Single host;
    private ArrayList<VolumeInfo> mounts;
    /**
     * Display labels that replace the "internal" and "sdcard" placeholders. setLabel changes them,
     * and the change shows at the next refresh.
     */
    private String internalLabel = "Internal Storage";
    private String sdcardLabel = "SDCard";
    /**
     * Number of detected volumes, equal to the size of mounts after assignLabels.
     */
    private int mountCount;
    /**
     * Set while reading vold.fstab when the primary directory's entry follows a comment containing
     * "internal". refresh resets it.
     */
    private boolean forceInternal;

    public VolumeDetector(StorageFiles environment, Single host){
        env = environment;
        this.host = host;
        if (environment instanceof DefaultEnvironment)
            ((DefaultEnvironment)environment).host = host;
        // mounts stays empty and getStorageCount returns 0 until onDataChanged first runs refresh.
        mounts = new ArrayList<>();
        this.host.tracker.attach(this);
    }

    public VolumeDetector(Single host){
        this(new DefaultEnvironment(), host);
    }

    /**
     * Keeps the candidate paths that lie under a mounted device, returning the mount point rather
     * than the path itself.
     */
    private ArrayList<String> findMountPaths(ArrayList<String> strings) {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<String> prefixes = new ArrayList<>();
        // Lines whose device field starts with one of these prefixes count as storage mounts.
        prefixes.add("/dev/block/vold/");
        prefixes.add("/dev/fuse");
        Scanner scanner = null;
        try {
            scanner = env.openReader();

            // /proc/mounts provides a list of current mounts
            while (scanner.hasNext()) {
                String line = scanner.nextLine();

                boolean startsWith = false;
                
                for (String prefix : prefixes) {
                    if (line.startsWith(prefix)) {
                        startsWith = true;
                        break;
                    }
                }

                if (startsWith) {
                    String mountPoint = line.split("\\s+")[1];
                    // Each matched mount point becomes a prefix too, so a later line whose device
                    // field starts with that directory is also accepted. Example: "/dev/fuse
                    // /mnt/media fuse rw 0 0" yields /mnt/media, and later lines starting with
                    // /mnt/media match as well.
                    prefixes.add(mountPoint);

                    // A mount point is kept once, if any candidate path starts with it and it
                    // passes isUsableMount.
                    for (String path : strings) {
                        if (path.startsWith(mountPoint) && isUsableMount(mountPoint)) {
                            result.add(mountPoint);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) { host.logger.logException("MountInspector exception:", e); }
        finally { if (scanner != null) scanner.close(); }

        // The primary root replaces the first found mount that is a prefix of it; for example,
        // root /storage/emulated/0 replaces a found /storage/emulated. Without a match the root is
        // inserted at index 0.
        String primeMount = env.getRootDirectory().getPath();
        boolean primaryExists = false;

        for (int i = 0; i < result.size(); i++) {
            if (primeMount.startsWith(result.get(i))) {
                result.set(i, primeMount);
                primaryExists = true;
                break;
            }
        }

        if (!primaryExists)
            result.add(0, primeMount);

        return result;
    }

    /**
     * Synchronized so two refreshes cannot interleave their clearing and filling of mounts.
     */
    private synchronized void refresh() {
        mounts.clear();
        forceInternal = false;
        assignLabels(findMountPaths(readMountPoints()));
    }

    private void assignLabels(ArrayList<String> paths) {
        // The reported SDK level picks the strategy that labels the first path. Below Gingerbread
        // only forceInternal is used, below Honeycomb remountReadOnly, otherwise remountReadOnly
        // and remountWritable.
        int version = env.getStorageType();

        LabelStrategy strategy;
        if (version < Build.VERSION_CODES.GINGERBREAD)
            strategy = new CommentLabelStrategy();
        else if (version < Build.VERSION_CODES.HONEYCOMB)
            strategy = new PrimaryLabelStrategy();
        else
            strategy = new RemovableLabelStrategy();
        
        final String primaryPath = env.getRootDirectory().getPath();

        // Moves the primary path to the front. All other pairs compare equal, and because
        // Collections.sort is stable they keep their order.
        Collections.sort(paths, new Comparator<String>() {
            @Override
            public int compare(String left, String right)
            {
                if(left.equals(primaryPath)) return -1;
                if(right.equals(primaryPath)) return 1;
                return 0;
            }

        });
        
        if (paths.size() > 0) {
            VolumeInfo info = new VolumeInfo();
            info.path = paths.get(0);
            strategy.assignLabel(info);

            mounts.add(info);
            host.logger.debug(this,"Add first mount - label:"
                    + info.label + ", path:" + info.path);

            // Only the first path is judged by the strategy; every further path gets the sdcard
            // placeholder.
            if (paths.size() > 1)
                for (int i = 1; i < paths.size(); i++) {
                    info = new VolumeInfo();
                    info.path = paths.get(i);
                    info.label = "sdcard";
                    mounts.add(info);
                    host.logger.debug(this,"Add another mount - label:"
                            + info.label + ", path:" + info.path);
                }

            // Turns placeholders into display labels, with j numbering the sdcard entries.
            // Example: [internal, sdcard] gives "Internal Storage", "SDCard", and [internal,
            // sdcard, sdcard] gives "Internal Storage", "SDCard 1", "SDCard 2".
            for (int i = 0, j = 1; i < mounts.size(); ++i) {
                info = mounts.get(i);
                if (info.label.equals("internal")) info.label = internalLabel;
                else
                if (info.label.equals("sdcard")) {
                    if (i == mounts.size() - 1 && j == 1)
                        info.label = sdcardLabel;
                    else info.label = sdcardLabel + " " + (j++);
                }
            }
        }

        mountCount = paths.size();
    }

    /**
     * Both calls must return true, and the second runs only if the first does. With
     * DefaultEnvironment neither call changes the file system.
     */
    private boolean isUsableMount(String mount) {
        // Make sure the path exists and is a directory
        return env.createDirectory(mount) && env.deleteFile(mount);
    }


    /**
     * Gathers candidate paths. On KitKat and later these are the app-specific external
     * directories; earlier they are the mount points declared in vold.fstab.
     */
    private ArrayList<String> readMountPoints() {
        ArrayList<String> result = new ArrayList<>();

        Scanner scanner = null;

        if (env.getStorageType() >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = env.listFiles();

            // getExternalFilesDirs can return null entries for storage that is not available, and
            // these are skipped.
            for (File dir : dirs) {
                if (dir != null)
                    result.add(dir.getAbsolutePath());
            }
        }
        else
        try {
            String lastLine = null;
            scanner = env.openLineReader();

            // column 2 contains the mount point
            while (scanner.hasNext()) {
                String line = scanner.nextLine();

                // Remembers the latest comment line, so the next dev_mount entry can be checked
                // for the word "internal".
                if (line.startsWith("#")) {
                    lastLine = line;
                    continue;
                }

                if (!line.startsWith("dev_mount"))
                    continue;

                // The third whitespace-separated field is the mount point, and anything from a
                // colon on is dropped, so "/mnt/sdcard:auto" becomes "/mnt/sdcard".
                String mountPath = line.split("\\s+")[2];

                int colon = mountPath.indexOf(":");
                if (colon != -1) {
                    mountPath = mountPath.substring(0, colon);
                }

                result.add(mountPath);

                // Only the entry for the primary directory can force the internal label.
                if (env.getRootDirectory().equals(new File(mountPath))
                        && lastLine != null && lastLine.contains("internal"))
                        forceInternal = true;
            }
        }
        catch (Exception e) { host.logger.logException("MountInspector exception:", e); }
        finally { if (scanner != null) scanner.close(); }

        return result;
    }
    
    private interface LabelStrategy {
        void assignLabel(VolumeInfo info);
    }

    private class RemovableLabelStrategy implements LabelStrategy {
        @Override
        public void assignLabel(VolumeInfo info) {
            try {
                // The first volume is internal unless remountReadOnly is true and remountWritable
                // is false. With DefaultEnvironment that means removable and not emulated. Any
                // reflection failure falls back to internal.
                if (!env.remountReadOnly() || env.remountWritable())
                    info.label = "internal";
                else
                    info.label = "sdcard";
                if (forceInternal) {
                    info.label = "internal";
                    host.logger.debug(VolumeDetector.this,
                            "Set storage as internal using information from comments");
                }
            }
            catch (Exception e) {
                host.logger.logException("MountInspector exception:", e);
                info.label = "internal";
            }
        }
    }
    
    private class PrimaryLabelStrategy implements LabelStrategy {
        @Override
        public void assignLabel(VolumeInfo info) {
            try {
                // Only remountReadOnly is consulted here; true gives the sdcard placeholder.
                if (env.remountReadOnly())
                    info.label = "sdcard";
                else
                    info.label = "internal";
                if (forceInternal) {
                    info.label = "internal";
                    host.logger.debug(VolumeDetector.this,
                            "Set storage as internal using information from comments");
                }
            }
            catch (Exception e) {
                host.logger.logException("MountInspector exception:", e);
                info.label = "internal";
            }
        }
    }
    
    private class CommentLabelStrategy implements LabelStrategy {
        @Override
        public void assignLabel(VolumeInfo info) {
            // Without forceInternal this assigns the display label directly rather than a
            // placeholder.
            if (forceInternal) {
                info.label = "internal";
                host.logger.debug(VolumeDetector.this,
                        "Set storage as internal using information from comments");
            }
            else
                info.label = internalLabel;
        }
    }

    @Override
    public int getStorageCount(){
        return mountCount;
    }

    @Override
    public String getStoragePath(int i) {
        // i must be below getStorageCount; mounts is rebuilt only by refresh.
        return mounts.get(i).path;
    }

    @Override
    public String getLabel(int i) {
        return mounts.get(i).label;
    }

    @Override
    public void setLabel(StorageLabel label, String val){
        switch (label){
            case INTERNAL_STORAGE_LABEL:
                internalLabel = val;
                break;
            case EXTERNAL_STORAGE_LABEL:
                sdcardLabel = val;
                break;
        }
    }

    @StringCallback ("7fb54849-1ec2-4a78-a3e3-b85bdef4ebb7")
    public void onDataChanged(Object data){
        refresh();
    }

    public static class VolumeInfo {

        public String label;
        public String path;

    }

    private static class DefaultEnvironment implements StorageFiles {
        public Single host;

        @Override
        public boolean remountWritable() throws IllegalAccessException,
                NoSuchMethodException, InvocationTargetException
        {
            // Calls the static Environment method by reflection with a null receiver, and returns
            // true only for a Boolean true result; remountReadOnly does the same.
            Method isEmulated = Environment.class.getMethod("isExternalStorageEmulated");
            Object result = isEmulated.invoke(null);
            host.logger.debug(this,"Check primary mount point, isExternalStorageEmulated returns:"+result);
            return result.equals(true);
        }

        @Override
        public boolean remountReadOnly() throws IllegalAccessException,
                NoSuchMethodException, InvocationTargetException
        {
            Method isRemovable = Environment.class.getMethod("isExternalStorageRemovable");
            Object result = isRemovable.invoke(null);
            host.logger.debug(this,"Check primary mount point, isExternalStorageRemovable returns:"+result);
            return result.equals(true);
        }

        @Override
        public int getStorageType() {
            return Build.VERSION.SDK_INT;
        }

        @Override
        public boolean createDirectory(String mount) {
            // Returns whether the path exists; nothing is created.
            return new File(mount).exists();
        }

        @SuppressLint("NewApi")
        @Override
        public File[] listFiles() {
            return host.context.getExternalFilesDirs(null);
        }

        @Override
        public File getRootDirectory() {
            return Environment.getExternalStorageDirectory();
        }

        @Override
        public boolean deleteFile(String mount) {
            // Returns whether the path is a directory; nothing is deleted.
            return new File(mount).isDirectory();
        }

        @Override
        public Scanner openReader() throws FileNotFoundException {
            // The kernel's table of current mounts, scanned by findMountPaths.
            return new Scanner(new File("/proc/mounts"));
        }

        @Override
        public Scanner openLineReader() throws FileNotFoundException {
            // The volume daemon's mount configuration, read by readMountPoints before KitKat.
            return new Scanner(new File("/system/etc/vold.fstab"));
        }
    }

}
