/*
 * Adapts an AsyncDataList to the ListView-style BaseAdapter, reading count and items from the list
 * and refreshing the whole view whenever the selection changes.
 */
package app.sectionlist;

import android.widget.BaseAdapter;

import com.zensavan.utilities.single.Single;

public abstract class SelectionAdapter<T extends AsyncDataList.KeyedItem> extends BaseAdapter implements AsyncDataList.StateListener {

    protected Single host;
    protected AsyncDataList<T> selection;

    public SelectionAdapter(Single host) {
        this.host = host;
        selection = new AsyncDataList<>(this);
    }

    @Override
    public int getCount() {
        return selection.size();
    }

    @Override
    public Object getItem(int position) {
        return selection.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when items are inserted or removed.
        return position;
    }

    public AsyncDataList<T> getSelection(){
        return selection;
    }

    @Override
    public void onSelectionChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onEmptyChanged(boolean empty) {

    }
}
