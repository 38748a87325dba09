/*
 * Recycler adapter that shows the collection items of the inherited selection list in
 * CollectionCellHolder cells.
 */
package com.zensavan.shortcuthelper.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.view.CollectionCellHolder;
import com.zensavan.utilities.single.Single;

public class CollectionAdapter extends SelectableCollectionAdapter<CollectionCellHolder, CollectionAccess.CollectionItem> {

    public CollectionAdapter(Single single) {
        super(single);
    }

    @Override
    public CollectionCellHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // viewType serves as the layout resource to inflate and is also handed to the holder.
        View view  = inflater.inflate(viewType, viewGroup, false);
        CollectionCellHolder cell = new CollectionCellHolder(view, viewType);

        // anchorPosition is read once into a local; when set, each new cell passes it to
        // setFolderColor. Every cell gets the shared extendedListener.
        Integer anchorPosition = this.anchorPosition;
        if (anchorPosition != null) {
            cell.setFolderColor(anchorPosition);
        }
        cell.setListener(extendedListener);

        return cell;
    }

    @Override
    public void onBindViewHolder(CollectionCellHolder cellViewHolder, int i) {
        CollectionAccess.CollectionItem item = selection.getItem(i);
        cellViewHolder.bind(item);
    }

}
