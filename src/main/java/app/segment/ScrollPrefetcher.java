/*
 * Loads the items currently visible in a list once scrolling or adapter changes settle, then
 * refreshes the adapter. Each request goes through a four-state machine. A check runs 100 ms after
 * a request, collects source items for the visible range into pending, hands them to the executor
 * to consume, and then posts an adapter notify. Requests that arrive while a cycle is running are
 * merged into one follow-up cycle.
 */
package app.segment;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.sectionlist.AsyncDataList;
import com.zensavan.utilities.single.TaskExecutor;

public class ScrollPrefetcher<T extends AsyncDataList.KeyedItem> extends Segment
        implements TaskExecutor.Callback<Integer>, AbsListView.OnScrollListener {
    private final static int CB_CHECK_ITEMS = 0;
    private final static int CB_ADD_ITEMS = 1;
    private final static int CB_NOTIFY = 2;

    private final static int ST_NOUPDATE = 0;
    private final static int ST_WANTS_UPDATE = 1;
    private final static int ST_PROCESSING = 2;
    private final static int ST_PROCESSING_REQUEST = 3;

    public interface ItemSource<T> {
        T get(int pos);
        public void consume(T item);
    }

    /**
     * NOUPDATE means idle and WANTS_UPDATE means a request waits for a view. PROCESSING means a
     * cycle is running, and PROCESSING_REQUEST means a cycle is running with another one already
     * requested.
     */
    private int state = ST_NOUPDATE;
    private final ArrayList<T> pending;
    private final ItemSource<T> source;
    private final BaseAdapter adapter;
    private int lastFirst = -1, lastCount = -1;
    private boolean suppressNotify;

    public ScrollPrefetcher(ItemSource<T> source, BaseAdapter adapter)
    {
        this.source = source;
        this.adapter = adapter;
        pending = new ArrayList<>();
    }

    private void flushPending()
    {
        ArrayList<T> items = pending;

        for(T item : items)
            source.consume(item);
        items.clear();

        TaskExecutor.INSTANCE.postOnMain(this, CB_NOTIFY);
    }

    /**
     * Without a root view the state stays WANTS_UPDATE until setRootView calls this again and
     * starts the cycle.
     */
    private void scheduleUpdate()
    {
        synchronized(this)
        {
            if(state == ST_NOUPDATE)
                state = ST_WANTS_UPDATE;
            else if(state == ST_PROCESSING)
                state = ST_PROCESSING_REQUEST;

            if(rootView != null && state == ST_WANTS_UPDATE)
            {
                state = ST_PROCESSING;
                TaskExecutor.INSTANCE.postDelayedCallback(this, CB_CHECK_ITEMS, 100);
            }
        }
    }

    private void collectVisible()
    {
        if(rootView == null)
        {
            resetState();
            return;
        }

        int first, last;

        if(rootView instanceof ListView)
        {
            ListView list = (ListView)rootView;
            first = list.getFirstVisiblePosition();
            last = list.getLastVisiblePosition();
        }
        else
        {
            // An empty range (1 to 0), so a view that is not a ListView never collects items and
            // goes straight to resetState.
            first = 1;
            last = 0;
        }

        for(int i = first; i <= last; i++)
        {
            T item = source.get(i);
            // Null items from the source are skipped, so only items it returns are consumed.
            if(item != null)
                pending.add(item);
        }

        if(pending.size() > 0)
            TaskExecutor.INSTANCE.executeCallback(this, CB_ADD_ITEMS);
        else
            resetState();
    }

    /**
     * Ends a cycle. Example: a scroll during PROCESSING set PROCESSING_REQUEST, so this moves to
     * WANTS_UPDATE, then to PROCESSING, and posts a new check.
     */
    private synchronized void resetState()
    {
        if(state == ST_PROCESSING)
            state = ST_NOUPDATE;
        else if(state == ST_PROCESSING_REQUEST)
            state = ST_WANTS_UPDATE;

        if(rootView != null && state == ST_WANTS_UPDATE)
        {
            state = ST_PROCESSING;
            TaskExecutor.INSTANCE.postDelayedCallback(this, CB_CHECK_ITEMS, 100);
        }
    }

    private void notifyNow()
    {
        // Without this flag the observer below would treat our own notify as a data change and
        // start an endless chain of cycles.
        suppressNotify = true;
        adapter.notifyDataSetChanged();
        suppressNotify = false;

        resetState();
    }

    /**
     * Must be called for adapter changes to trigger updates, and each call adds another observer.
     */
    public void observeData()
    {
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if(!suppressNotify)
                    scheduleUpdate();
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll callbacks are frequent, so only a new first position or a new visible count asks
        // for an update.
        if(lastFirst != firstVisibleItem || lastCount != visibleItemCount)
        {
            lastFirst = firstVisibleItem;
            lastCount = visibleItemCount;
            scheduleUpdate();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    protected void setRootView(View v) {
        super.setRootView(v);
        scheduleUpdate();

        if(rootView instanceof ListView)
            ((ListView)rootView).setOnScrollListener( this );
    }

    @Override
    public void accept(Integer msgId) {
        switch(msgId)
        {
            case CB_CHECK_ITEMS:
                collectVisible();
                break;
            case CB_ADD_ITEMS:
                flushPending();
                break;
            case CB_NOTIFY:
                notifyNow();
                break;
        }
    }
}
