/*
 * Keeps a RecyclerView adapter's rows as one flat list in which each group present is headed by a
 * pinned header item from the Grouper, followed by that group's items. The class is its own
 * comparator: rows order by group number, then pinned before unpinned, then by the Grouper's
 * order, so binary search can find insertion points. groupCounts tracks how many non-header items
 * each group holds and decides when headers are added or dropped. Each change is reported to the
 * adapter with the matching notify call.
 */
package app.storage;

import android.util.SparseIntArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * Class for sort and store items considering their belonging to groups
 */
public class GroupedSortedList<T> implements Comparator<T> {

    private RecyclerView.Adapter adapter;
    private ArrayList<T> items;
    private SparseIntArray groupCounts;
    private GroupedSortedList.Grouper<T> grouper;
    
    public interface Grouper<T> extends Comparator<T> {
        int getGroup(T item);
        T getGroupItem(int group);
        boolean isPinned(T item);
    }

    public GroupedSortedList(RecyclerView.Adapter adapter, GroupedSortedList.Grouper<T> grouper) {
        this.adapter = adapter;
        this.grouper = grouper;
        groupCounts = new SparseIntArray();
        items = new ArrayList<>();
    }

    /**
     * Linear scan for the group's pinned row; returns -1 when the group has no header.
     */
    private int findHeaderIndex(int group) {
        for (int i = 0; i < items.size(); i++) {
            T t = items.get(i);

            if (grouper.getGroup(t) == group && grouper.isPinned(t))
                return i;
        }
        return -1;
    }

    /**
     * Requires items to be sorted by compare. A miss returns -(insertion point)-1, so -4 becomes
     * index 3.
     */
    private int insertionPoint(T item) {
        int pos = Collections.binarySearch(items, item, this);

        if (pos < 0) pos = -(pos + 1);

        return pos;
    }

    /**
     * Example: an item of group 1 sorts before any row of group 2. Within group 2 the pinned
     * header comes first, then items in the Grouper's own order.
     */
    @Override
    public int compare(T lhs, T rhs) {
        int lhsGroup = grouper.getGroup(lhs), rhsGroup = grouper.getGroup(rhs);

        if (lhsGroup != rhsGroup)
            return lhsGroup - rhsGroup;

        boolean lhsPinned = grouper.isPinned(lhs), rhsPinned = grouper.isPinned(rhs);

        if (lhsPinned && !rhsPinned)
            return -1;
        else
        if (!lhsPinned && rhsPinned)
            return 1;

        return grouper.compare(lhs, rhs);
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns a new list of the group's non-header items, in list order.
     */
    public java.util.List<T> getItemsInGroup(int group) {
        ArrayList<T> groupItems = new ArrayList<>();

        for (T item : items) {
            if (grouper.getGroup(item) == group && !grouper.isPinned(item))
                groupItems.add(item);
        }

        return groupItems;
    }

    /**
     * Groups whose count dropped to zero stay in groupCounts, so only positive counts are counted.
     */
    public int getGroupCount() {
        int count = 0;
        for (int i = 0; i < groupCounts.size(); i++) {
            if (groupCounts.valueAt(i) > 0)
                count++;
        }

        return count;
    }

    public T get(int position) {
        return items.get(position);
    }

    public void remove(T item) {
        int index = items.indexOf(item);

        if (index != -1) {
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Moves an item whose group has already changed. grouper.getGroup(item) must return the new
     * group while the item still sits at its old position under oldGroup.
     */
    public void removeItem(T item, int oldGroup) {
        // Remove group header if necessary
        int oldCount = groupCounts.get(oldGroup) - 1;

        groupCounts.put(oldGroup, oldCount);

        if (oldCount == 0) {
            int headerIndex = findHeaderIndex(oldGroup);

            items.remove(headerIndex);

            adapter.notifyItemRemoved(headerIndex);
        }

        // Looked up after any header removal, so oldIndex matches the current list.
        int oldIndex = items.indexOf(item);

        items.remove(oldIndex);

        // Add group header if necessary
        int newGroup = grouper.getGroup(item);
        int newCount = groupCounts.get(newGroup) + 1;

        groupCounts.put(newGroup, newCount);

        if (newCount == 1) {
            T groupHeader = grouper.getGroupItem(newGroup);

            int insertGroupAt = insertionPoint(groupHeader);

            items.add(insertGroupAt, groupHeader);

            adapter.notifyItemInserted(insertGroupAt);

            // A header inserted at or before the old position shifts it down by one, so old index
            // 4 with a header added at 2 becomes 5.
            if (oldIndex >= insertGroupAt)
                oldIndex++;
        }

        int insertAt = insertionPoint(item);

        items.add(insertAt, item);

        adapter.notifyItemMoved(oldIndex, insertAt);

        // Re-bind pinned neighbours
        if (oldIndex == 0 && grouper.isPinned(items.get(0)))
            adapter.notifyItemChanged(0);

        if (insertAt < items.size() - 1 && grouper.isPinned(items.get(insertAt + 1))) {
            adapter.notifyItemChanged(insertAt + 1);
        }
    }

    /**
     * A header is appended when a group's count first reaches one. The whole list is then sorted
     * once and the adapter is told everything changed.
     */
    public void addAll(List<T> newItems) {
        for (T item : newItems) {
            int group = grouper.getGroup(item);
            int count = groupCounts.get(group, 0) + 1;

            groupCounts.put(group, count);

            if (count == 1) {
                items.add(grouper.getGroupItem(group));
            }

            items.add(item);
        }

        Collections.sort(items, this);

        adapter.notifyDataSetChanged();
    }

}
