/*
 * Downloads a web site's candidate icons and shows them as a row of clickable images; a click
 * passes a scaled copy of the chosen bitmap to the callback. On attach it queues a fetch of the
 * site-root favicon.ico, then a task that downloads the page and queues one fetch per icon-like
 * link in its head. Tasks go through TaskExecutor and return through accept, which ends every run
 * with onTaskDone. Decoded bitmaps are posted to the main thread by addIcon, which keeps bitmaps,
 * indexByUrl and the container's children in step. pendingTasks counts queued work so the progress
 * view hides when it reaches zero, and onPause stops further work.
 */
package com.zensavan.shortcuthelper.ui.xor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.segment.Segment;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class FavIconDownloader extends Segment implements View.OnClickListener, TaskExecutor.Callback<FavIconDownloader.Task> {

    /**
     * Task type codes dispatched by accept; TASK_END does not finish anything itself but runs the
     * HTML head scan, which can queue more tasks.
     */
    private static final int TASK_GET_ICO = 1;
    private static final int TASK_END     = 2;
    private static final int TASK_GET_IMG = 3;
    /**
     * Tag of the root favicon; tags key indexByUrl, so every icon with the same tag competes for
     * one slot.
     */
    private static final String TAG_ROOT = "root";

    private final IconCallback callback;
    private Uri baseUri;
    /**
     * Maps a tag (TAG_ROOT or a link's rel value) to its position in bitmaps, which is also the
     * child index and view tag in iconContainer.
     */
    private HashMap<String, Integer> indexByUrl;
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private LinearLayout iconContainer;
    private int iconSize;
    /**
     * Incremented in scheduleTask and decremented in onTaskDone; the head scan queues its
     * follow-up tasks before its own decrement, so the scan alone cannot bring the count to zero.
     */
    private AtomicInteger pendingTasks;
    /**
     * Remembers the progress state so setRootView can apply it when the view is created after
     * tasks have finished.
     */
    private boolean loadingVisible;
    private View progressView;
    /**
     * Cleared in onPause; scheduleTask then queues nothing and accept skips tasks already queued.
     */
    private boolean running;

    public FavIconDownloader(String url, IconCallback callback) {
        this.callback = callback;
        baseUri = Uri.parse(url);
        indexByUrl = new HashMap<>();
        loadingVisible = true;
        running = true;

        pendingTasks = new AtomicInteger(0);
    }

    @Override
    public void onPause() {
        // Cleared before super so any task that runs afterwards returns at once.
        running = false;
        super.onPause();
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        // Read before any task is scheduled because isBetterSize and createIconView depend on it.
        iconSize = host.utils.getIconSize(0);

        // Keeps only the scheme and authority of the page address, so a page in a subfolder still
        // asks the site root for favicon.ico.
        scheduleTask(TASK_GET_ICO, baseUri.getScheme() + "://" + baseUri.getEncodedAuthority() + "/favicon.ico", TAG_ROOT);
        scheduleTask(TASK_END, null, null);
    }

    @Override
    public void onClick(View v) {
        // The tag is the list position set in createIconView; it stays valid because bitmaps only
        // appends or replaces in place.
        Integer position = (Integer) v.getTag();
        Bitmap bitmap = bitmaps.get(position);

        callback.onIconLoaded(host.utils.transformBitmap(new Matrix(), bitmap, iconSize, iconSize, true));
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);

        // Fails fast because the icons are added as children of this layout.
        if (!(view instanceof LinearLayout)) throw new AssertionError("The root view for FavIconDownloader should be linear layout");

        iconContainer = (LinearLayout) view;
        iconContainer.getLayoutParams().height = iconSize;

        progressView = findView(R.id.progressBar_favicons);
        // Restores the progress state, which may already have been cleared by onTaskDone while
        // there was no view.
        progressView.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);

        // Adds views for bitmaps that arrived while iconContainer was null, since addIcon skips
        // view work in that case.
        addAllViews();
    }

    @Override
    public void accept(final Task task) {
        // Returns before onTaskDone, so after a pause the counter is no longer decremented.
        if (!running) return;

        try {
            switch (task.type) {
                case TASK_GET_ICO:
                    downloadIco(task);
                    break;

                case TASK_END:
                    parseHeadIcons();
                    break;

                case TASK_GET_IMG:
                    downloadBitmap(task);
                    break;

                default:
                    break;
            }
        }
        catch (Throwable t) {
            host.logger.logException("Fail to execute task in FavIconDownloader", t);
        }

        onTaskDone();
    }

    private void addAllViews() {
        for (int i = 0; i < bitmaps.size(); ++i) {
            ImageView view = createIconView(bitmaps.get(i), i);
            iconContainer.addView(view, i);
        }
    }

    private void onTaskDone() {
        // Only the call that takes the count to zero hides the progress; the change is posted to
        // the main thread and progressView may still be null, which loadingVisible covers.
        if (pendingTasks.decrementAndGet() == 0) {
            TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                @Override
                public void run() {
                    loadingVisible = false;
                    if (progressView != null) progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void parseHeadIcons() {
        try {
            // Using Jsoup
            Connection doc = Jsoup.connect(baseUri.toString());
            doc.timeout(3000);
            // Caps the downloaded body at 200 KiB (204800 bytes), so icon links on a huge page can
            // be cut off.
            doc.maxBodySize(200 * 1024);

            for (Element link : doc.get().head().select("link")) {
                {
                    String rel = link.attr("rel");
                    // Accepts rel exactly "icon" or "shortcut icon", or starting with
                    // "apple-touch-icon" (e.g. "apple-touch-icon-precomposed") or
                    // "msapplication-square"; the match is case-sensitive and anything else is
                    // skipped.
                    if (!rel.equals("icon") && !rel.equals("shortcut icon") && !rel.startsWith("apple-touch-icon") && !rel.startsWith("msapplication-square")) {
                        rel = null;
                    }

                    if (rel != null) {
                        String href = link.attr("href");
                        // .ico files go through the multi-image ICO decoder, everything else
                        // through BitmapFactory; the rel value becomes the tag, so two links with
                        // the same rel keep only the better-sized icon.
                        if (href.endsWith(".ico")) {
                            scheduleTask(TASK_GET_ICO, href, rel);
                        }
                        else {
                            scheduleTask(TASK_GET_IMG, href, rel);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            host.logger.logException("Fail to parse html head", ex);
        }
    }



    private void downloadIco(final Task task) {
        try {
            String url = resolveUrl(task.url);
            InputStream input = new URL(url).openStream();
            // This local list shadows the field; only the chosen bitmap reaches the shared list
            // through addIcon.
            List<Bitmap> bitmaps = ico.IcoDecoder.decode(input);
            input.close();

            // Starting at width 0 makes the first non-zero width win. With iconSize 48 and widths
            // 16, 32, 48, 64: 32 beats 16 by size, 48 beats 32 as a multiple, and 64 loses since
            // 64 % 48 is 16, so index 2 is kept.
            int bestWidth = 0;
            int index = 0;
            for (int i = 0; i < bitmaps.size(); ++i) {
                int width = bitmaps.get(i).getWidth();
                if (isBetterSize(bestWidth, width)) {
                    index = i;
                    bestWidth = width;
                }
            }

            // If the decoded list is empty, get(0) throws an unchecked exception that accept
            // catches and logs.
            addIcon(bitmaps.get(index), task.tag);
        }
        catch (IOException ex) {
            host.logger.logException("Fail to download ico file", ex);
        }
    }

    private void downloadBitmap(Task task) {
        try {
            String url = resolveUrl(task.url);
            InputStream input = new URL(url).openStream();

            // decodeStream returns null for data it cannot decode, in which case nothing is added.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap != null) {
                addIcon(bitmap, task.tag);
            }

            input.close();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String resolveUrl(String url) {
        String result;
        // Absolute addresses (http or https) pass through unchanged.
        if (url.startsWith("http")) {
            result = url;
        }
        else if (url.startsWith("//")) {
            // A protocol-relative href takes the page's scheme.
            result = baseUri.getScheme() + ":" + url;
        }
        else {
            String path = url;
            if (!url.startsWith("/")) {
                String basePath = baseUri.getEncodedPath();
                int slash = basePath == null ? -1 : basePath.lastIndexOf('/');
                // A relative href is joined to the page's directory: base path /blog/post.html
                // with img/i.png gives /blog/img/i.png; a null path or one with no slash falls
                // back to "/".
                path = (slash < 0 ? "/" : basePath.substring(0, slash + 1)) + url;
            }
            result = baseUri.getScheme() + "://" + baseUri.getEncodedAuthority() + path;
        }

        return result;
    }

    private void scheduleTask(int type, String url, String tag) {
        if (running) {
            // Counted before the hand-off so a task finishing quickly cannot drive the count to
            // zero early; when not running, nothing is queued and the count is unchanged.
            pendingTasks.incrementAndGet();
            TaskExecutor.INSTANCE.executeCallback(this, new Task(type, url, tag));
        }
    }

    /**
     * Checks if the new width should replace the current one.
     * A non-zero width always replaces a zero current width. Widths that are
     * multiples of the icon size win over others, otherwise the bigger width wins.
     * @param current current width
     * @param newSize candidate width
     * @return true if the current width should be replaced by the new one
     */
    private boolean isBetterSize(int current, int newSize) {
        boolean targetComparePossible = false;

        if (current == 0 && newSize != 0) return true;

        if (current != 0) {
            // Zero is excluded first, since 0 % iconSize would otherwise mark an empty width as a
            // match.
            if (current == iconSize || current % iconSize == 0) targetComparePossible = true;
        }

        boolean targetOther = false;
        if (newSize != 0) {
            if (newSize == iconSize || newSize % iconSize == 0) targetOther = true;
        }

        // A match on one side only decides alone: with iconSize 48, current 64 and new 96, only 96
        // is a multiple, so true; if both or neither match, the wider one wins and equal widths
        // keep the current one.
        if (targetOther != targetComparePossible) return targetOther;
        return newSize > current;
    }

    private void addIcon(final Bitmap bitmap, final String tag) {
        TaskExecutor.INSTANCE.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where every read and write of bitmaps and indexByUrl
                // happens.
                Integer index = indexByUrl.get(tag);

                boolean existingUpdated = false;

                if (index == null) {
                    bitmaps.add(bitmap);
                    indexByUrl.put(tag, bitmaps.size() - 1);
                }
                else {
                    Bitmap existing = bitmaps.get(index);
                    // A later icon for an existing tag replaces the stored one only when
                    // isBetterSize prefers it.
                    if (isBetterSize(existing.getWidth(), bitmap.getWidth())) {
                        existingUpdated = true;
                        bitmaps.set(index, bitmap);
                    }
                }

                if (iconContainer != null) {
                    if (index == null) {
                        // New icons are always appended, so the new list index equals the child
                        // index.
                        int position = bitmaps.size() - 1;
                        ImageView view = createIconView(bitmap, position);
                        iconContainer.addView(view, position);
                    }
                    else if (existingUpdated) {
                        // The existing view is updated in place so its position tag stays correct.
                        ImageView toUpdate = (ImageView) iconContainer.getChildAt(index);
                        toUpdate.setImageBitmap(bitmap);
                    }
                }
            }
        });
    }

    private ImageView createIconView(Bitmap bitmap, int position) {
        ImageView view = new ImageView(iconContainer.getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
        // Each side gets an eighth of the icon size, e.g. 6 px on each side for 48 px icons.
        params.setMargins(iconSize / 8, 0, iconSize / 8, 0);

        view.setLayoutParams(params);
        view.setImageBitmap(bitmap);
        view.setTag(Integer.valueOf(position));
        view.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so addIcon and onTaskDone stop touching detached views; bitmaps are kept and
        // re-added by addAllViews on the next setRootView.
        iconContainer = null;
        progressView = null;

        super.onDestroyView();
    }

    /**
     * Holds one unit of work; url and tag are null for TASK_END.
     */
    public static class Task {
        public int type;
        public String url;
        public String tag;

        public Task(int type, String url, String tag) {
            this.type = type;
            this.url = url;
            this.tag = tag;
        }
    }

    public interface IconCallback {
        void onIconLoaded(Bitmap bitmap);
    }
}
