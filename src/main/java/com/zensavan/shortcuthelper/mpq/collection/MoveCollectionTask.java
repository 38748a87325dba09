package com.zensavan.shortcuthelper.mpq.collection;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;

import app.segment.BackgroundTaskDialog;

import java.util.ArrayList;

/**
 * move task for collection items
 * walk to items selected and ask to move they one by one
 */
public class MoveCollectionTask extends BackgroundTaskDialog
{

    /** list of items to move */
    private ArrayList<CollectionItem> items;
    
    /** identifier of target basket */
    private long targetId;
    
    public MoveCollectionTask(ArrayList<CollectionItem> items, long targetId)
    {
        // One progress step per item. An empty list moves nothing.
        super(false, items.size());
        this.items = items;
        this.targetId = targetId;
    }

    @Override
    protected void onAttached()
    {
        super.onAttached();
        setTitle( getString(R.string.ALUtilities_gen_Move) );
    }
    
    @Override
    protected void execute()
    {
        CollectionAccess col = GlobalDbHelper.fromServices(host).collections;

        int i = 0;
        // Items are moved one at a time in list order, and progress advances after each move.
        for (CollectionItem it : items)
        {
            col.moveItem(it.id, targetId);
            i++;
            
            setProgress(i);
        }
    }
}
