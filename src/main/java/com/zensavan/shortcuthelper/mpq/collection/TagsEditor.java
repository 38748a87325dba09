/*
 * Manages the tag chips of an item editor as a child segment registered under tags_manager.
 * requestLoad runs step 0, which reads all tags and the starting selection. That selection is the
 * item's stored tags, or for a new item (collectionId -2) the tag with initialTagId plus any
 * pending tags. Step 1, posted to the main thread, moves the selection into selectedTags and shows
 * it once the view exists. readSelectedChips copies the chips back into selectedTags when the tags
 * are read or the segment stops, and createChip turns typed names into tags.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionTag;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.utilities.single.TaskExecutor;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import app.segment.Segment;

import java.util.ArrayList;
import java.util.List;

public class TagsEditor extends Segment implements TaskExecutor.Callback<Integer>, ChipsInput.ChipFactory {
    /**
     * Created in onAttached; holds the tags to show as chips and, after readSelectedChips,
     * whatever the user left selected.
     */
    private ArrayList<CollectionTag> selectedTags;
    /**
     * Starts empty so createChip and refreshChips can iterate it before the load finishes.
     */
    private ArrayList<CollectionTag> allTags = new ArrayList<>();
    /**
     * Handed from load step 0 to step 1.
     */
    private ArrayList<CollectionTag> loadedTags;
    private ArrayList<CollectionTag> pendingTags;
    private Bitmap defaultIcon;
    /**
     * -2 marks a new item: no stored tags are read, and the initial and pending tags are used
     * instead.
     */
    private long collectionId = -2;
    /**
     * 0 means no initial tag.
     */
    private int initialTagId;
    /**
     * Set by load step 1; refreshChips waits for it.
     */
    private boolean loaded;

    public static TagsEditor attachTagsManager(Segment parentSegment, int layoutId) {
        TagsEditor manager = new TagsEditor();
        // The fixed child name lets findTagsManager look the editor up again from the parent.
        parentSegment.addChildSegment(manager, "tags_manager", layoutId);

        return manager;
    }

    public static TagsEditor findTagsManager(Segment parentSegment) {
        return (TagsEditor) parentSegment.getChild("tags_manager");
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        selectedTags = new ArrayList<>();
    }

    public void setInitialTagId(int tagId) {
        initialTagId = tagId;
    }

    public ArrayList<CollectionTag> getSelectedTags() {
        readSelectedChips();

        return selectedTags;
    }

    @Override
    public void onStop() {
        super.onStop();

        readSelectedChips();
    }

    public void requestLoad() {
        TaskExecutor.INSTANCE.executeCallback(this, 0);
    }

    /**
     * Replaces selectedTags with the chips in the view; the cast holds because the chips this
     * class supplies are CollectionTag objects.
     */
    private void readSelectedChips() {
        @SuppressWarnings("unchecked")
        List<ChipInterface> selected = ((ChipsInput) findView(R.id.chips_input)).getSelectedChipList();

        selectedTags.clear();

        for (ChipInterface chip : selected) {
            selectedTags.add((CollectionTag) chip);
        }
    }

    /**
     * return null if the name is empty or already selected,
     * otherwise the known tag with this name or a new CollectionTag
     * @param name a user entered tag name
     * @return a tag
     */
    @Override
    public ChipInterface createChip(String name) {
        String trimmedName = name.trim();
        int length = trimmedName.length();

        if (length == 0) {
            return null;
        }

        // This check and the lookup below compare names exactly, so "work" and "Work" are
        // different tags here, while pending tags in load step 0 are matched ignoring case.
        for (CollectionTag tag : selectedTags) {
            if (tag.name.equals(trimmedName)) {
                return null;
            }
        }

        CollectionTag existing = null;
        for (CollectionTag tag : allTags) {
            if (tag.name.equals(trimmedName)) {
                existing = tag;
                break;
            }
        }

        if (existing == null) {
            // A name not found in allTags becomes an unsaved tag showing the default icon.
            existing = new CollectionTag();
            existing.name = trimmedName;
            existing.icon = new BitmapDrawable(defaultIcon);
        }

        return existing;
    }

    public void setDefaultIcon(Bitmap defaultIcon) {
        this.defaultIcon = defaultIcon;

        // Without a view the icon is applied later, from setRootView.
        if (rootView != null) {
            applyDefaultIcon();
        }
    }

    private void applyDefaultIcon() {
        ChipsInput input = findView(R.id.chips_input);
        // Done only once defaultIcon is known, so createChip never wraps a null bitmap.
        if (defaultIcon != null) {
            input.setChipFactory(this);
        }
    }

    public TagsEditor setCollectionId(long collectionId) {
        this.collectionId = collectionId;

        return this;
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);

        applyDefaultIcon();
        refreshChips();
    }

    /**
     * Only used for a new item, and only if added before load step 0 runs.
     */
    public void addPendingTag(CollectionTag tag) {
        if (pendingTags == null) {
            pendingTags = new ArrayList<>();
        }

        pendingTags.add(tag);
    }

    private void refreshChips() {
        // Runs from setRootView and load step 1; the chips are filled by whichever of the two
        // comes last.
        if (rootView == null || !loaded) {
            return;
        }

        ChipsInput input = findView(R.id.chips_input);
        input.setFilterableList(allTags);
        for (CollectionTag tag : selectedTags) {
            input.addChip(tag);
        }
    }

    @Override
    public void accept(Integer id) {
        switch (id) {
            case 0: {
                allTags = GlobalDbHelper.fromServices(host).collections.getAllTags();
                // An existing item id reads its stored tags; -2 builds the selection from
                // initialTagId and the pending tags.
                if (collectionId != -(2)) {
                    loadedTags = GlobalDbHelper.fromServices(host).collections.getItemTags(collectionId);
                } else {
                    loadedTags = new ArrayList<>();
                    if (initialTagId != 0) {
                        CollectionTag selectedTag = null;
                        for (CollectionTag tag : allTags) {
                            if (tag.id == initialTagId) {
                                selectedTag = tag;
                                break;
                            }
                        }

                        if (selectedTag != null) {
                            loadedTags.add(selectedTag);
                        }
                    }

                    if (pendingTags != null) {
                        for (CollectionTag pendingTag : pendingTags) {
                            CollectionTag selectedTag = null;
                            for (CollectionTag tag : allTags) {
                                if (pendingTag.name.equalsIgnoreCase(tag.name)) {
                                    selectedTag = tag;
                                    break;
                                }
                            }

                            // A pending tag whose name matches an existing tag, ignoring case, is
                            // replaced by it, e.g. pending "Work" picks the stored "work";
                            // otherwise the pending object itself is selected.
                            loadedTags.add(selectedTag == null ? pendingTag : selectedTag);
                        }
                    }
                }

                TaskExecutor.INSTANCE.postOnMain(this, 1);
                break;
            }
            case 1:
                // Set on the main thread, so a view bound before this step is filled here only once.
                if (collectionId != -(2)) {
                    // Only a stored item's selection is replaced; for a new item the loaded tags
                    // are added to what selectedTags already holds.
                    selectedTags.clear();
                }
                selectedTags.addAll(loadedTags);
                loaded = true;
                refreshChips();
        }
    }
}
