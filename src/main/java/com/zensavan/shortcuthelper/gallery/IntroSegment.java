/*
 * Shows an intro screen: a header text followed by a grid of playlist videos, with a loading or
 * error row while the list is filled. The inner adapter sorts its items with its own comparator
 * and fills them through a fill task. That task adds the header, then reads a cached playlist from
 * a private file. It fetches the playlist again when the cache is missing, belongs to another
 * playlist, or its last check is older than two days, and a successful fetch rewrites the cache.
 * Tapping a video row opens its youtu.be link, and the help menu item opens a help page.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.YoutubePlaylist;
import com.zensavan.shortcuthelper.view.AutoFitRecyclerView;
import com.zensavan.utilities.single.Single;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;

import app.sectionlist.AsyncDataList;
import app.sectionlist.BaseSectionAdapter;
import app.segment.FragmentBuilder;
import app.segment.Segment;

public class IntroSegment extends Segment implements BaseSectionAdapter.RangeListener
{
    /**
     * Created in onAttached, so setRootView relies on onAttached having run first.
     */
    private IntroAdapter adapter;
    private int mainTextId;

    public static FragmentBuilder createSegment(Single manager)
    {
        FragmentBuilder fragment = new FragmentBuilder();
        fragment.setTag("SegmentIntro");
        fragment.setSegmentClass(IntroSegment.class);
        fragment.setMainSegmentName("SegmentIntro");
        fragment.setTitle(manager.getString(R.string.app_name));
        fragment.setRootLayoutId(R.layout.fragment_intro);

        // The value is stored as a long under "main_text" and narrowed back to int in onAttached,
        // where load uses it as the string id for the header text.
        fragment.putLong("main_text", 2131558969L);

        return fragment;
    }

    @Override
    protected void onAttached()
    {
        super.onAttached();
        mainTextId = (int) arguments.getLong("main_text");

        adapter = new IntroAdapter(host);
        // Hands this segment to the adapter as its RangeListener; video row clicks call
        // rangeListener.onRangeChanged with the tapped position as end.
        adapter.onSortChanged(this);
    }

    @Override
    public void onRangeChanged(int start, int end)
    {
        String videoId = adapter.getSelection().getItem(end).videoId;
        String path = "https://youtu.be/" + videoId;

        try
        {
            manager.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
        } catch (ActivityNotFoundException ex)
        {
            // When no installed app can handle the view intent, a status toast reports it and the
            // exception goes no further.
            MainActivity.showStatusToast(host, false, "Could not find application for show video!");
        }
    }

    private SharedPreferences getPreferences()
    {
        // Preferences file named after the segment tag; it holds last_check_date, which decides
        // whether the playlist is fetched again.
        return host.context.getSharedPreferences("SegmentIntro", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The help item is added in code rather than from a menu resource and is always shown in
        // the action bar with its text.
        menu.add(Menu.NONE, R.id.action_help, Menu.NONE, getString(R.string.ALUtilities_gen_Help)).setIcon(R.drawable.util_action_help).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    protected void setRootView(View rootView)
    {
        super.setRootView(rootView);

        AutoFitRecyclerView recyclerView = findView(R.id.recycleView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setSpanProvider(adapter);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_help)
        {
            IntroHelpPage.buildFirstHelpSegment(host).addTo(manager.getFragmentManager());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class IntroAdapter extends BaseSectionAdapter<IntroAdapter.IntroViewHolder, YoutubePlaylist.YoutubeVideo>
            implements Comparator<YoutubePlaylist.YoutubeVideo>, AutoFitRecyclerView.SpanProvider
    {
        /**
         * Set inside load before loadCache and loadVideos run, since the cache check and the fetch
         * both use it.
         */
        private String playlistId;

        IntroAdapter(Single manager)
        {
            super(manager);

            // The comparator is added and applied before the fill task starts, so items added
            // through update are ordered by compare.
            AsyncDataList.Sorter sorter = selection.sorter();
            sorter.add(this);
            sorter.apply();

            selection.fill(new AsyncDataList.FillTask<YoutubePlaylist.YoutubeVideo>()
            {
                @Override
                protected void load()
                {
                    YoutubePlaylist.YoutubeVideo intro = new YoutubePlaylist.YoutubeVideo();
                    // Row types: 0 header, 1 video, 2 loading placeholder, 3 error;
                    // getItemViewType maps them to layouts and compare sorts by them, which keeps
                    // the header first.
                    intro.type = 0;
                    intro.title = Html.fromHtml(getString(mainTextId));
                    update(intro);

                    SharedPreferences preferences = getPreferences();
                    playlistId = getString(R.string.IntroActivity_playlistId);

                    // The playlist is fetched again when the last check is older than two days
                    long lastCheck = preferences.getLong("last_check_date", 0);
                    long current = System.currentTimeMillis();
                    // The limit is 172,800,000 ms: a last check three days ago gives checkNow
                    // true, one day ago gives false; 0 means no check was ever recorded.
                    boolean checkNow = lastCheck == 0 || (current - lastCheck > 2 * 24 * 60 * 60 * 1000);
                    // The && skips loadCache entirely when no check was recorded, so a cache file
                    // alone is never trusted.
                    boolean cacheLoaded = lastCheck != 0 && loadCache();

                    if (!cacheLoaded)
                    {
                        // The placeholder uses the key "stub" so loadVideos can later remove it or
                        // replace it with the error row under the same key.
                        YoutubePlaylist.YoutubeVideo loadPlaceholder = new YoutubePlaylist.YoutubeVideo();
                        loadPlaceholder.type = 2;
                        loadPlaceholder.videoId = "stub";
                        update(loadPlaceholder);
                    }

                    // Fresh cache: nothing is fetched; stale cache: cached rows show first and are
                    // then refreshed; no cache: the placeholder shows until the fetch ends.
                    if (checkNow || !cacheLoaded) {
                        loadVideos(cacheLoaded);
                    }
                }

                // Reads the layout saveCache writes: UTF playlist id, int count, then that many
                // serialized videos. Returns true only when the stored id equals playlistId; a
                // missing file, another id or a read error returns false.
                private boolean loadCache()
                {
                    File cacheFile = new File(host.context.getFilesDir(), "intro_cache");
                    if (cacheFile.exists())
                    {
                        try
                        {
                            FileInputStream fileIn = new FileInputStream(cacheFile);
                            ObjectInputStream in = new ObjectInputStream(fileIn);

                            String cachedId = in.readUTF();
                            if (playlistId.equals(cachedId))
                            {
                                int size = in.readInt();
                                for (int i = 0; i < size; i++)
                                {
                                    YoutubePlaylist.YoutubeVideo video = (YoutubePlaylist.YoutubeVideo) in.readObject();
                                    update(video);
                                }

                                in.close();
                                fileIn.close();
                                return true;
                            }
                        } catch (IOException ex)
                        {
                            // Errors are logged and the method falls through to false; videos read
                            // before the failure stay in the list, because update already added
                            // them.
                            host.logger.logException("Fail to load intro cache", ex);
                        } catch (ClassNotFoundException ex)
                        {
                            host.logger.logException("Fail to load intro cache", ex);
                        }
                    }

                    return false;
                }
            });
        }

        /**
         * cacheLoaded matters only when the fetch fails: it decides whether the error row replaces
         * the placeholder.
         */
        private void loadVideos(boolean cacheLoaded)
        {
            // loopj 1.4.11 handlers need a Looper on the thread that creates them; the sync client calls them in place
            if (Looper.myLooper() == null)
                Looper.prepare();
            YoutubePlaylist youtubePlaylist = new YoutubePlaylist(host);
            String exclude = getString(R.string.IntroActivity_excludePart);
            if (youtubePlaylist.loadPlaylist(playlistId))
            {
                ArrayList<YoutubePlaylist.YoutubeVideo> videos = youtubePlaylist.getVideos();
                long current = System.currentTimeMillis();
                for (YoutubePlaylist.YoutubeVideo video : videos)
                {
                    // Each thumbnail is loaded before its video is added to the list.
                    video.thumbnail = youtubePlaylist.loadBitmap(video.thumbnailUrl);
                    // A video stays marked as new unless it was already listed and is at least two weeks old
                    boolean isOld = selection.getByKey(video.videoId) != null && current - video.publishedAt >= 14 * 24 * 60 * 60 * 1000;
                    video.selected = !isOld;
                    // replaceFirst treats exclude as a regular expression and removes only its
                    // first match from the title.
                    if (exclude != null)
                    {
                       video.title = video.title.toString().replaceFirst(exclude, "");
                    }
                    selection.update(video);
                }

                // Drops the loading placeholder once the real rows are in.
                selection.remove("stub");
                // The cache and last_check_date are written only after a successful fetch, so a
                // failed fetch is tried again on the next load.
                saveCache(videos);
            } else if (!cacheLoaded) {
                YoutubePlaylist.YoutubeVideo failVideo = new YoutubePlaylist.YoutubeVideo();
                failVideo.type = 3;
                failVideo.videoId = "stub";
                selection.update(failVideo);
            }
        }

        private void saveCache(ArrayList<YoutubePlaylist.YoutubeVideo> videos)
        {
            File cacheFile = new File(host.context.getFilesDir(), "intro_cache");
            try
            {
                FileOutputStream fileOut = new FileOutputStream(cacheFile);
                ObjectOutputStream out = new ObjectOutputStream(fileOut);

                out.writeUTF(playlistId);
                out.writeInt(videos.size());
                for (YoutubePlaylist.YoutubeVideo video : videos)
                {
                    out.writeObject(video);
                }

                out.close();
                fileOut.close();
            } catch (IOException ex)
            {
                host.logger.logException("Fail to write to intro cache", ex);
            }

            // last_check_date is stored after the try block, so it is updated even when writing
            // the file failed.
            getPreferences().edit().putLong("last_check_date", System.currentTimeMillis()).apply();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The view type is the layout id itself, so onCreateViewHolder inflates it directly;
            // an unknown type returns 0.
            YoutubePlaylist.YoutubeVideo video = selection.getItem(position);
            switch (video.type)
            {
                case 0: return R.layout.cell_segment_intro_header;
                case 1: return R.layout.cell_segment_intro_videos;
                case 3: return R.layout.cell_segment_intro_videos_error;
                case 2: return R.layout.cell_segment_intro_videos_load;
            }

            return 0;
        }

        @Override
        public IntroAdapter.IntroViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(viewType, parent, false);
            return new IntroViewHolder(view, viewType);
        }

        @Override
        public int compare(YoutubePlaylist.YoutubeVideo left, YoutubePlaylist.YoutubeVideo right)
        {
            // Rows sort by type first (header 0, videos 1, loading 2, error 3); only two videos go
            // on to the tie-breakers.
            int compareResult = left.type - right.type;
            if (compareResult != 0 || left.type != 1)
            {
                return compareResult;
            }

            // New videos come first, then more views, more likes, then title ignoring case; e.g.
            // 500 against 1200 views gives 1200 - 500 = 700, so the 1200-view video is placed
            // first.
            if (left.selected && !right.selected)
            {
                return -1;
            } else if (!left.selected && right.selected) {
                return 1;
            }

            if (left.viewCount != right.viewCount)
            {
                return right.viewCount - left.viewCount;
            } else if (left.likeCount != right.likeCount)
            {
                return right.likeCount - left.likeCount;
            }

            return left.title.toString().compareToIgnoreCase(right.title.toString());
        }

        @Override
        public void onBindViewHolder(IntroViewHolder holder, int position)
        {
            YoutubePlaylist.YoutubeVideo video = selection.getItem(position);
            // Only header and video rows bind data; loading and error rows show their layouts
            // unchanged.
            switch (video.type)
            {
                case 0:
                {
                    holder.textView.setText(video.title);
                }
                break;

                case 1:
                {
                    holder.iconView.setImageBitmap(video.thumbnail);
                    holder.newBadgeView.setVisibility(video.selected ? View.VISIBLE : View.GONE);
                    holder.textView.setText(video.title);
                    holder.showCountView.setText(host.utils.formatCount(video.viewCount, true, ""));
                    holder.likeCountView.setText(host.utils.formatCount(video.likeCount, true, ""));
                    holder.commentCountView.setText(host.utils.formatCount(video.commentCount, true, ""));
                }
                break;
            }
        }

        @Override
        public boolean isNotVideo(int position)
        {
            YoutubePlaylist.YoutubeVideo video = selection.getItem(position);
            // Tells the recycler view's span provider that every row of a type other than 1 is not
            // a video.
            return video.type != 1;
        }

        class IntroViewHolder extends RecyclerView.ViewHolder
        {
            TextView textView;
            ImageView iconView;
            View newBadgeView;
            TextView showCountView;
            TextView likeCountView;
            TextView commentCountView;

            IntroViewHolder(View view, int viewType)
            {
                super(view);
                // Each field is looked up only for its own layout and stays null otherwise,
                // matching onBindViewHolder, which touches views only for types 0 and 1.
                if (viewType == R.layout.cell_segment_intro_header)
                {
                    textView = (TextView) view.findViewById(R.id.text_helpMessage);
                    // LinkMovementMethod lets the links inside the HTML header text respond to
                    // taps.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                } else if (viewType == R.layout.cell_segment_intro_videos)
                {
                    iconView = (ImageView) view.findViewById(R.id.icon_main);

                    newBadgeView = view.findViewById(R.id.icon_new);
                    textView = (TextView) view.findViewById(R.id.text_main);

                    showCountView = (TextView) view.findViewById(R.id.text_showCount);
                    likeCountView = (TextView) view.findViewById(R.id.text_likeCount);
                    commentCountView = (TextView) view.findViewById(R.id.text_commentCount);

                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The start argument is 0 and unused; onRangeChanged reads only the
                            // adapter position passed as end.
                            rangeListener.onRangeChanged(0, getAdapterPosition());
                        }
                    });

                    BaseSectionAdapter.setSelectableBackground(view.findViewById(R.id.group_main));
                }
            }
        }
    }
}
