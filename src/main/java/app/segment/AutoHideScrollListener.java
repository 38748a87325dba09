/*
 * Turns scroll movement of a ListView, GridView or ScrollView into show and hide calls on a
 * VisibilityListener. setRootView records which kind of view it got. It then registers this object
 * as the list's scroll listener or as a tree-observer scroll-changed listener. onScroll and
 * onScrollChanged compare the current position with a stored reference: moving toward later
 * content requests a hide, moving back toward the start requests a show. Every request passes
 * through notifyVisibility, which keeps a three-value state so each transition reaches the
 * listener once, and which blocks shows while suppressed.
 */
package app.segment;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.zensavan.utilities.single.TaskExecutor;

/**
 * Tells a listener to show or hide on scrolling of the root view.
 *
 * Supports GridView, ListView, ScrollView.
 */
public class AutoHideScrollListener
    extends Segment
    implements AbsListView.OnScrollListener, ViewTreeObserver.OnScrollChangedListener
{

    /**
     * Receives only real transitions, because repeated requests for the state already reported are
     * dropped before reaching it.
     */
    public interface VisibilityListener {
        /**
         *
         * @param initial true for the hide sent when the root view is set
         */
        void onShow(boolean initial);
        void onHide(boolean initial);
    }

    /**
     * If set, setting the root view sends a hide followed by a delayed show.
     */
    public boolean showOnStart = true;

    public VisibilityListener listener;

    /**
     * First visible position from the previous onScroll, compared with the new one to tell the
     * direction in whole items.
     */
    private int lastFirstVisible = 0;
    /**
     * Reference offset for the threshold checks: the first child's top for lists, scrollY for a
     * ScrollView; it moves only when a check fires, so small moves add up until they cross the
     * band.
     */
    private int lastScrollPos = 0;

    /**
     * While true, show requests are dropped but hides still go through.
     */
    private boolean suppressed;

    /**
     * 0 means nothing reported yet, 1 shown, 2 hidden; resetting to 0 forces the next request
     * through.
     */
    private int state = 0;

    /**
     * 0 for ListView, 1 for GridView, 2 for ScrollView, chosen in setRootView.
     */
    private int scrollViewType;

    /**
     * Pixel top of the first attached child, which goes negative as it scrolls off; 0 for a
     * ScrollView or a list with no children.
     */
    private int getFirstChildTop() {
        int top = 0;
        if( scrollViewType == 1 ||
            scrollViewType == 0) {
            View view = ((AbsListView)rootView).getChildAt(0);
            if( view != null ) {
                top = view.getTop();
            }
        }
        return top;
    }

    private void notifyVisibility(boolean show, boolean initial) {
        boolean notify = true;
        if( suppressed && show ) {
            notify = false;
        }
        if(notify) {
            if( show && state != 1 ) {
                state = 1;
                if( listener != null ) {
                    listener.onShow( initial );
                }
            } else if( !show && state != 2 ) {
                state = 2;
                if( listener != null ) {
                    listener.onHide( initial );
                }
            }
        }
    }

    /**
     * Resetting state first makes the follow-up call always reach the listener: true sends onHide,
     * false sends onShow, even if that state was already reported.
     */
    public void setSuppressed( boolean suppressed ) {
        this.suppressed = suppressed;
        state = 0;
        notifyVisibility( !suppressed, false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if( rootView != null ) {
            // A larger first index means content moved toward later items, so hide, then re-base
            // the offset on the new first child.
            if( firstVisibleItem > lastFirstVisible ) {
                notifyVisibility(false, false);
                lastScrollPos = getFirstChildTop();
            } else if( firstVisibleItem < lastFirstVisible ) {
                notifyVisibility(true, false);
                lastScrollPos = getFirstChildTop();
            } else {
                // Same first item: its top is compared against a 10-pixel band, e.g. last -5 and
                // now -20 gives -20 < -15, so hide (or show if no items are visible); a top of +10
                // would show instead.
                int scrollPos = getFirstChildTop();
                if( scrollPos < lastScrollPos - 10 ) {
                    notifyVisibility(visibleItemCount == 0, false);
                    lastScrollPos = scrollPos;
                } else if( scrollPos > lastScrollPos + 10 ) {
                    notifyVisibility(true, false);
                    lastScrollPos = scrollPos;
                }
            }
        }
        // Stored on every call, even when no root view is set.
        lastFirstVisible = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScrollChanged() {
        if( rootView != null &&
            scrollViewType == 2 ) {
            // Uses a 30-pixel band, e.g. last 100 and scrollY 140 exceeds 130, so hide and re-base
            // to 140.
            int scrollPos = rootView.getScrollY(); // for ScrollView
            if( scrollPos < lastScrollPos - 30 ) {
                notifyVisibility(true, false);
                lastScrollPos = scrollPos;
            } else if( scrollPos > lastScrollPos + 30) {
                notifyVisibility(false, false);
                lastScrollPos = scrollPos;
            }
        }
    }

    @Override
    protected void setRootView(View v) {
        super.setRootView(v);

        // The first hide carries initial=true; the show is queued through TaskExecutor with a
        // delay of 300 and still drops if suppressed by then.
        if( showOnStart ) {
            notifyVisibility(false, true);
            TaskExecutor.INSTANCE.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyVisibility(true, false);
                }
            }, 300L);
        }
        // Lists report through onScroll, a ScrollView through onScrollChanged; any other view gets
        // no listener.
        if( v instanceof ListView) {
            scrollViewType = 0;
            ((ListView)v).setOnScrollListener(this);
        } else if( v instanceof GridView) {
            scrollViewType = 1;
            ((GridView)v).setOnScrollListener(this);
        } else if( v instanceof ScrollView) {
            scrollViewType = 2;
            ((ScrollView)v).getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the state and the item index lets a later root view start unreported.
        state = 0;
        lastFirstVisible = 0;
    }
}
