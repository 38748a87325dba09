/*
 * Thin list adapter over an AppActivityList, which owns the entries, their view types and their
 * view holders. Count, items, view types and view building are all forwarded to that list. The
 * adapter is registered as the list's state listener and redraws when the selection changes.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zensavan.utilities.single.Single;
import app.sectionlist.AsyncDataList;

public class MultiTypeAdapter extends BaseAdapter implements
        AsyncDataList.StateListener {

    private AppActivityList manager;

    public MultiTypeAdapter(Single host) {
        super();

        manager = new AppActivityList(host, this);
    }

    /**
     * Package query flags: MATCH_ALL on Android M (API 23) and later, 0 below that.
     */
    public static int getDefaultFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PackageManager.MATCH_ALL;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return manager.size();
    }

    @Override
    public Object getItem(int i) {
        return manager.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return manager.getItemTypeAt(position);
    }

    @Override
    public boolean isEmpty() {
        // Reports empty when an entry keyed 2 is present, as well as when there are no entries at
        // all.
        return manager.getByKey(2) != null || super.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        // Entries of kind 2 cannot be clicked; every other kind can.
        return ((AppActivityList.ListEntry)getItem(position)).kind != 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return manager.isFooterAbsent();
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The list supplies a holder, reusing the old view when it can, and fills it for this
        // position; the holder's root view is returned.
        AppActivityList.ViewHolder holder = manager.obtainViewHolder(i, view, viewGroup);
        manager.bindViewHolder(holder, i);

        return holder.rootView;
    }

    public AppActivityList getManager() {
        return manager;
    }

    @Override
    public void onSelectionChanged() {
        notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean value) {
        manager.select(position, value);
    }

    @Override
    public void onEmptyChanged(boolean active) {}

}
