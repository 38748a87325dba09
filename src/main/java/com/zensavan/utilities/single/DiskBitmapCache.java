/*
 * Caches bitmaps as image files on disk, one subdirectory per tracker UUID under an external or
 * internal cache directory, and keeps a running byte total of them. getOrLoad decodes a cached
 * file or calls the supplied creator and writes its result, adding the new length to the total.
 * The first write also schedules a background walk that sums existing files. Any total above
 * maxBytes queues a background prune that deletes the oldest files until the total drops to
 * trimTargetBytes. The two scheduling flags are read and set under this object's lock, so at most
 * one size walk ever runs and at most one prune is queued at a time.
 */
package com.zensavan.utilities.single;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Also acts as the comparator that orders cached files newest first for pruning.
 */
public class DiskBitmapCache implements ImageCache, Comparator<File>
{
    private Single app;
    private File cacheDir;
    /**
     * Running byte total, changed both from callers' threads and from background tasks, hence
     * atomic.
     */
    private AtomicLong currentSize = new AtomicLong();
    private boolean sizeScheduled = false;
    private boolean pruneScheduled = false;
    /**
     * Pruning stops once the total is at or below 10 MiB, but only starts above 20 MiB, so a prune
     * is not triggered by every write near the limit.
     */
    private long trimTargetBytes = 10 * 1024 * 1024;
    private long maxBytes = 20 * 1024 * 1024;

    public DiskBitmapCache(Single app)
    {
        this.app = app;
    }

    /**
     * Sums only files exactly one level down, inside tracker subdirectories, adds that to the
     * existing total rather than replacing it, and then checks whether a prune is due.
     */
    private void computeSize()
    {
        ensureCacheDir();

        final File[] files = cacheDir.listFiles();

        for(File dir : files)
        {
            if(dir.isDirectory())
            {
                for(File file : dir.listFiles())
                {
                    if(!file.isDirectory())
                    {
                        currentSize.addAndGet(file.length());
                    }
                }
            }
        }
        schedulePruneIfNeeded();
    }

    private void pruneToTarget()
    {
        ensureCacheDir();

        final ArrayList<File> files = new ArrayList<File>();
        for(File dir : cacheDir.listFiles())
        {
            if(dir.isDirectory())
            {
                for(File file : dir.listFiles())
                {
                    if(!file.isDirectory())
                    {
                        files.add(file);
                    }
                }
            }
        }
        // The comparator puts the newest files first, so the loop below, walking from the end,
        // removes the oldest first.
        Collections.sort(files, this);

        // Example: a total of 21 MiB whose two oldest files are 6 MiB and 5 MiB deletes both,
        // reaching 10 MiB, and then stops.
        for(int i = files.size() - 1; i >= 0 && currentSize.get() > trimTargetBytes; i--)
        {
            File file = files.get(i);
            currentSize.addAndGet(-file.length());
            app.utils.deleteFile(file, false);
        }

        // Cleared only after the deletions, so no second prune is queued while this one is still
        // running.
        synchronized (this)
        {
            pruneScheduled = false;
        }
    }

    /**
     * On the first call schedules a full size calculation and returns 0,
     * afterwards returns the given estimation.
     */
    private synchronized long scheduleSizeCalculation(long lengthAsEstimation)
    {
        long result;
        if(!sizeScheduled)
        {
            sizeScheduled = true;
            // The write that starts the walk adds 0, because its file is already on disk and the
            // walk will count it.
            result = 0;
            TaskExecutor.INSTANCE.execute(new Runnable() {
                @Override
                public void run()
                {
                    computeSize();
                }
            });
        }
        else
        {
            result = lengthAsEstimation;
        }
        return result;
    }

    private void schedulePruneIfNeeded()
    {
        synchronized (this)
        {
            // Uses the same lock as scheduleSizeCalculation, so the check and the flag set cannot
            // interleave between threads.
            if(!pruneScheduled && currentSize.get() > maxBytes)
            {
                pruneScheduled = true;

                TaskExecutor.INSTANCE.execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        pruneToTarget();
                    }
                });
            }
        }
    }

    /**
     * Re-resolves the directory whenever it is unset or has been deleted. The external cache is
     * used only if the external storage root exists and the directory exists or can be created;
     * otherwise the internal cache is tried. If both fail, cacheDir keeps its previous value.
     */
    private synchronized void ensureCacheDir()
    {
        if(cacheDir == null || !cacheDir.exists())
        {
            File dir = Environment.getExternalStorageDirectory();

            if(!dir.exists())
            {
                dir = null;
            }
            else
            {
                dir = app.context.getExternalCacheDir();

                if(dir != null && (dir.exists() || dir.mkdirs()))
                {
                    cacheDir = dir;
                }
                else
                {
                    dir = null;
                }
            }
            if(dir == null)
            {
                dir = app.context.getCacheDir();
                if(!dir.exists() && !dir.mkdirs())
                {
                    app.logger.warn(this, "Fail to obtain cache directory");
                }
                else
                {
                    cacheDir = dir;
                }
            }
        }
    }

    /**
     * A newer lastModified sorts earlier; equal times compare as 0.
     */
    @Override
    public int compare(File lhs, File rhs)
    {
        long left = lhs.lastModified();
        long right = rhs.lastModified();

        if(left > right)
        {
            return -1;
        }
        else if(right > left)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Bitmap getOrLoad(UUID tracker, String name, Callable<Bitmap> creator)
    {
        ensureCacheDir();
        // Files are laid out as cacheDir/<tracker>/<name>, so evict can drop a whole tracker by
        // deleting one directory.
        File dir = new File(cacheDir, tracker.toString());

        File file = new File(dir, name);
        Bitmap bitmap = null;
        if(file.exists())
        {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        // Reached when the file is missing or decoding returned null; exceptions from the creator
        // are logged and leave bitmap null, so null is returned and nothing is written.
        if(bitmap == null)
        {
            try
            {
                bitmap = creator.call();
            }
            catch (Exception e)
            {
                app.logger.logException("Fail to obtain the bitmap", e);
            }

            if(bitmap != null)
            {
                file.getParentFile().mkdirs();
                FileOutputStream out = null;

                try
                {
                    out = new FileOutputStream(file);
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

                    // Both sides must exceed 500 for JPEG, so a 600x400 bitmap stays PNG. Quality
                    // 100 matters only for JPEG, since PNG is lossless.
                    if(bitmap.getWidth() > 500 && bitmap.getHeight() > 500)
                    {
                        compressFormat = Bitmap.CompressFormat.JPEG;
                    }

                    bitmap.compress(compressFormat, 100, out);
                    // The length is read after compress has written the image to the file.
                    long size = scheduleSizeCalculation(file.length());
                    currentSize.addAndGet(size);
                    schedulePruneIfNeeded();
                }
                catch (FileNotFoundException e)
                {
                    app.logger.logException("Fail to save bitmap", e);
                }
                finally
                {
                    app.utils.closeQuietly(out);
                }
            }
        }

        return bitmap;
    }

    @Override
    public String getCachePath(UUID tracker, String name)
    {
        ensureCacheDir();
        File dir = new File(cacheDir, tracker.toString());

        File file = new File(dir, name);
        // Returns null for an image that is not cached, without creating any directory.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    @Override
    public void evict(UUID tracker)
    {
        ensureCacheDir();
        File dir = new File(cacheDir, tracker.toString());

        // listFiles gives null when the tracker directory does not exist, in which case nothing is
        // deleted and the total is unchanged. Only plain files directly inside are subtracted.
        File[] files = dir.listFiles();
        if(files != null)
        {
            long size = 0;
            for(File file : files)
            {
                if(!file.isDirectory())
                    size += file.length();
            }
            app.utils.deleteFile(dir, false);
            currentSize.addAndGet(-size);
        }
    }
}
