package com.zensavan.shortcuthelper.mpq.collection;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionTag;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;

import app.sectionlist.AsyncDataList;
import app.segment.BackgroundTaskDialog;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * copy task for collection items
 * clone items recursively by walking the items tree
 */
public class CopyCollectionTask extends BackgroundTaskDialog implements AsyncDataList.DataListener
{
    /** list of items to copy */
    private ArrayList<CollectionItem> sourceItems;
    
    /** identifier of target basket */
    private long targetId;
    
    /** temporal list of pending items, the list preserve the order of items 
     * in the source basket
     */
    private ArrayList<CollectionItem> pendingItems;
    
    /** number of source items seen so far */
    private int totalCount;
    
    /** number of source items already copied */
    private int processedCount;
    
    /** temporal set of identifiers translation, map from source parent id to the
     * parent id in the target basket
     */
    private Hashtable<Long, Long> idMap;
    
    /** cache of tags per each identifier */
    private Hashtable<Long, ArrayList<CollectionTag>> tagsById;
    

    /**
     * Progress runs in 100 units per selected item. Half of each item's share covers tag loading
     * and finding children, half covers saving. Three items give a maximum of 300.
     */
    public CopyCollectionTask(ArrayList<CollectionItem> items, long targetId)
    {
        super(false, items.size() * 100);
        
        sourceItems = items;
        this.targetId = targetId;
        pendingItems = new ArrayList<CollectionItem>();
        idMap = new Hashtable<Long, Long>();
    }

    
    @Override
    protected void onAttached()
    {
        super.onAttached();
        setTitle( getString(R.string.ALUtilities_gen_Copy) );
        
        tagsById = new Hashtable<Long, ArrayList<CollectionTag>>();
    }

    @Override
    protected void execute()
    {
        // The list must not be empty, since get(0) throws otherwise. Consecutive items with the
        // same parent form one group; a parent that shows up again after a different one starts a
        // new group.
        long parentId = sourceItems.get(0).parentId;
        
        for (CollectionItem it : sourceItems)
        {
            totalCount++;
            
            long it_parentId = it.parentId;
            if(it_parentId != parentId)
            {
                copyGroup(parentId);
                parentId = it_parentId;
            }
            
            pendingItems.add(it);
        }
        
        // do not forget last group
        copyGroup(parentId);
    }

    /**
     * copy items for selected parent
     * @param parentId parent of the pending items in the source basket
     */
    private void copyGroup(long parentId)
    {
        CollectionAccess col = GlobalDbHelper.fromServices(host).collections;
        // Items of this group go straight into the target basket.
        idMap.put(parentId, targetId);
        
        // load all tags into cache
        int base = processedCount * 100;
        // Example: with processedCount 2 and totalCount 5, base is 200 and altTotalCount is 150.
        // Loading moves progress from 200 to 350 and saving from 350 to 500.
        int altTotalCount = 50 * (totalCount - processedCount);
        
        // The size is read again on each pass because onDataChanged appends children during this
        // loop, so descendants are visited too. An iterator would fail on that change.
        for(int i = 0; i < pendingItems.size(); i++)
        {
            CollectionItem it = pendingItems.get(i);            
            if(!tagsById.containsKey(it.id))
            {
                ArrayList<CollectionTag> lst = col.getItemTags(it.id);
                tagsById.put(it.id, lst);
            }
            
            // groups append their children to the pending items
            if(it.intent == null)
            {
                col.queryChildren(it.id, this, false);
            }
            
            // Progress is relative to the list size at this moment, which may still grow.
            setProgress(base + altTotalCount * i / pendingItems.size());
        }

        base += altTotalCount;
        
        // then copy
        // Each copy is a new item with its own id and global key. All copies share this creation
        // and change time.
        long now = System.currentTimeMillis();

        for(int i = 0; i < pendingItems.size(); i++)
        {
            CollectionItem orig = pendingItems.get(i);
            CollectionItem clone = new CollectionItem();
            clone.timeCreate = clone.timeChange = now;
            // Children are appended after their group, so the group's new id is already in idMap
            // here. A missing entry would fail on unboxing.
            clone.parentId = idMap.get(orig.parentId);
            clone.intent = orig.intent;
            clone.description = orig.description;
            clone.icon = orig.icon;
            clone.name = orig.name;
            clone.userOrder = System.currentTimeMillis();
            col.saveItem(clone, tagsById.get(orig.id), true);
            if(orig.intent == null)
            {
                // children of this group go to the newly created one
                idMap.put(orig.id, clone.id);
            }
            
            setProgress(base + altTotalCount * (i + 1) / pendingItems.size());
        }

        
        pendingItems.clear();
        idMap.clear();
        // The next group's progress starts after this group's share. Descendants never add to
        // totalCount.
        processedCount = totalCount;
    }

    @Override
    public void onDataChanged(Object options)
    {
        // populate pending items
        pendingItems.add((CollectionItem)options);
    }
    

}
