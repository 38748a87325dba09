/*
 * Binds collection items from the selection's data list into either list cells or grid cells, and
 * also serves as that list's sort comparator and filter. The constructor registers compare() with
 * the sorter. refresh() installs accepts() as the filter, and getView() reads items by position
 * from the same selection. Grid cells also show a folder mark, plus a checked mark driven by the
 * array handed to setChecked(). Emptiness changes reported through onEmptyChanged are passed on to
 * the Runnable set with setOnDataChangedListener.
 */
package com.zensavan.shortcuthelper.ui;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;
import app.sectionlist.SelectionAdapter;
import app.storage.ThemeAttrCache;
import app.storage.ViewHolder;

import java.util.Comparator;

/**
 * Lists collection items and also acts as their comparator and filter, so sort order and
 * visibility are set by the methods below.
 */
public class CollectionItemAdapter
        extends SelectionAdapter<CollectionAccess.CollectionItem>
        implements Comparator<CollectionAccess.CollectionItem>,
        AsyncDataList.Filter<CollectionAccess.CollectionItem> {

    /**
     * False by default, so getView draws grid cells until setListMode() is called. convertView is
     * reused without checking which layout inflated it, so set the mode before any cells are
     * created.
     */
    private boolean listMode;
    private ThemeAttrCache iconResolver;
    /**
     * Not created here: this is the caller's array, and setChecked writes into it. While it is
     * null, every grid cell hides mark_checked.
     */
    private SparseBooleanArray checkedPositions;
    private Runnable dataListener;

    public CollectionItemAdapter(Single host, ThemeAttrCache iconResolver) {
        super(host);
        this.iconResolver = iconResolver;

        // The comparator is installed and applied at construction, so items sort with folders
        // first, then by name ignoring case.
        AsyncDataList<CollectionAccess.CollectionItem>.Sorter sorter = selection.sorter();
        sorter.add(this);
        sorter.apply();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which is how the -3
        // entries are made unclickable.
        return false;
    }

    /**
     * Installing this adapter as the filter keeps only items that pass accepts(), which means
     * items without an intent.
     */
    public void refresh() {
        selection.setFilter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionAccess.CollectionItem item = selection.getItem(position);

        // id -4 marks the "go up" entry
        boolean isUpFolder = item.id == -4L;
        // Chooses between the list cell and the grid cell; only setListMode() changes it, and it
        // never switches back.
        if (listMode) {
            // A recycled view is only rebound; a layout is inflated only when the list has no view
            // to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.util_files_adapter_cell, parent, false);
            }
            ViewHolder viewHolder = ViewHolder.obtain(convertView);
            if (isUpFolder) {
                viewHolder.setImageResource(R.id.icon_main,
                        iconResolver.getResourceId(parent.getContext(), R.attr.ic_action_go_up));
            } else {
                viewHolder.setImageBitmap(R.id.icon_main, item.icon);
            }
            viewHolder.setText(R.id.text_title, item.name);
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.cell_segment_collection_editor_grid, parent, false);
            }
            ViewHolder viewHolder = ViewHolder.obtain(convertView);
            if (isUpFolder) {
                viewHolder.setImageResource(R.id.icon_main,
                        iconResolver.getResourceId(parent.getContext(), R.attr.ic_action_go_up));
            } else {
                viewHolder.setImageBitmap(R.id.icon_main, item.icon);
            }
            viewHolder.setText(R.id.text_main, item.name);
            // Items without an intent get the folder mark.
            viewHolder.setVisibility(R.id.icon_folder_mark, item.intent != null ? View.GONE : View.VISIBLE);
            // Reads the array last passed to setChecked(); with no array, no cell shows the
            // checked mark.
            viewHolder.setVisibility(R.id.mark_checked, checkedPositions != null && checkedPositions.get(position)
                    ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        CollectionAccess.CollectionItem item = selection.getItem(position);
        // items with id -3 are not selectable
        return item.id != -3L;
    }

    @Override
    public int compare(CollectionAccess.CollectionItem lhs, CollectionAccess.CollectionItem rhs) {
        // Items with a null intent sort before items with one, and ties compare by name ignoring
        // case, e.g. folder "b" comes before item "A".
        if (lhs.intent == null && rhs.intent != null)
            return -1;

        if (lhs.intent != null && rhs.intent == null)
            return 1;

        return lhs.name.compareToIgnoreCase(rhs.name);
    }

    /**
     * Adopts whatever array the caller passes, including null, and records the position in it.
     * With null nothing is stored, but the view still redraws.
     */
    public void setChecked(SparseBooleanArray checkedPositions, int position, boolean checked) {
        // The reference comparison means a different array replaces the old one without merging.
        // Positions checked in the old array stop showing once a new array is passed.
        if (this.checkedPositions != checkedPositions) {
            this.checkedPositions = checkedPositions;
        }
        if (this.checkedPositions != null) {
            this.checkedPositions.put(position, checked);
        }
        // Redraws even when nothing was stored, so every visible cell re-reads mark_checked.
        this.notifyDataSetChanged();
    }

    public void setOnDataChangedListener(Runnable listener) {
        dataListener = listener;
    }

    @Override
    public void onEmptyChanged(boolean empty) {
        // The listener is not told the new emptiness state; it only learns that it changed.
        if (dataListener != null) {
            dataListener.run();
        }
    }

    @Override
    public boolean accepts(CollectionAccess.CollectionItem item) {
        // Only entries without an intent pass the filter.
        return item.intent == null;
    }

    public void setListMode() {
        // One-way switch with no matching setter; getView reads the flag on every call.
        this.listMode = true;
    }
}
