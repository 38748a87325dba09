/*
 * Lets the user sort every collection tag into an "or" group, an "and" group or the unselected
 * group, shown as chips under headers, and reports the result to a CollectionCallback. A tag's
 * group lives in its iconResId field (0 or, 1 and, 2 unselected). The GroupedSortedList reads that
 * field through getGroup, asks for header items with id -2, and orders entries by name. Loading
 * runs in two passes through accept: onCreate starts it with null, the tags are read and grouped
 * from the argument id lists, and the list is posted back with postOnMain and added. setCallback
 * must be called before onCreate, otherwise the dialog closes at once.
 */
package com.zensavan.shortcuthelper.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.Styleables;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionTag;
import com.zensavan.shortcuthelper.mpq.collection.CollectionCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.pchmn.materialchips.ChipView;
import com.pchmn.materialchips.util.ViewUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.storage.BitmapScaler;
import app.storage.GroupedSortedList;
import app.storage.ThemeAttrCache;

public class TagsSelectorDialog extends DialogFragment implements
    View.OnClickListener, TaskExecutor.Callback<ArrayList<CollectionTag>> {

  /**
   * Scratch output of buildSelection; applySelection copies it right after each call because the
   * next call overwrites it.
   */
  private String tagIds;
  private String tagNames;
  /**
   * Not kept in the arguments or saved state, so it is gone after recreation unless setCallback
   * runs again.
   */
  private CollectionCallback callback;
  private TagsAdapter adapter;
  private Single app;
  /**
   * From the "hierarchy" argument; it decides whether the hierarchy button is shown.
   */
  private boolean showHierarchy;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = Single.instance;
    showHierarchy = getArguments().getBoolean("hierarchy");
    adapter = new TagsAdapter(app);
    setStyle(STYLE_NO_TITLE, 0);
    // Without a callback there is nowhere to report a result, so the dialog closes instead of
    // loading.
    if (callback == null) {
      dismiss();
    } else {
      // The null value tells accept to run its loading pass.
      TaskExecutor.INSTANCE.executeCallback(this, null);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
    View view = layoutInflater.inflate(R.layout.view_dialog_tags_selector, container, false);
    view.findViewById(R.id.button_cancel).setOnClickListener(this);
    view.findViewById(R.id.button_apply).setOnClickListener(this);
    ImageView hierarchyBtn = view.findViewById(R.id.button_hierarchy);
    if (showHierarchy) {
      hierarchyBtn.setOnClickListener(this);
      ThemeAttrCache cache = new ThemeAttrCache();
      // The hierarchy icon is tinted with the theme's main color before it is shown.
      int colorTint = cache.getColor(getActivity(), R.attr.mainThemeColor);
      BitmapScaler scaler = new BitmapScaler(getActivity());
      scaler.setIcon(R.drawable.ic_action_hierarchy);
      scaler.setColor(colorTint);
      hierarchyBtn.setImageBitmap(scaler.build());
    } else {
      hierarchyBtn.setVisibility(View.GONE);
    }
    RecyclerView chipList = view.findViewById(R.id.recycler_view);
    ChipsLayoutManager.Builder builder = ChipsLayoutManager.newBuilder(getActivity());
    builder.setOrientation(ChipsLayoutManager.HORIZONTAL);
    chipList.setLayoutManager(builder.build());
    chipList.setAdapter(adapter);
    return view;
  }

  /**
   * getView is null before the view exists or after it is gone, so the check avoids touching a
   * missing button.
   */
  private void updateApplyButton() {
    if (getView() != null) {
      // Apply is enabled only while the sorted list reports more than one group.
      getView().findViewById(R.id.button_apply).setEnabled(adapter.tagList.getGroupCount() > 1);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_cancel: dismiss(); break;
      case R.id.button_hierarchy: {
        callback.onEntryUpdated(0, 19, null, null);
        dismiss();
      } break;
      // The last case, so the missing break changes nothing.
      case R.id.button_apply: {
        applySelection();
        dismiss();
      }
    }
  }

  public void setCallback(CollectionCallback callback) {
    this.callback = callback;
  }

  /**
   * Ids are always joined with commas, and names with the given delimiter. For example, tags 3 "a"
   * and 7 "b" with '&' give "3,7" and "a&b". A null or empty list sets both fields to null.
   */
  private void buildSelection(List<CollectionTag> tags, char delimiter) {
    if ((tags != null) && (tags.size() > 0)) {
      StringBuilder idsList = new StringBuilder();
      StringBuilder namesList = new StringBuilder();
      for (CollectionTag tag : tags) {
        if (idsList.length() > 0) { idsList.append(","); }
        idsList.append(Long.toString(tag.id));
        if (namesList.length() > 0) { namesList.append(delimiter); }
        namesList.append(tag.name);
      }
      tagIds = idsList.toString();
      tagNames = namesList.toString();
    } else {
      tagIds = null;
      tagNames = null;
    }
  }

  private void applySelection() {
    // Group 1 is the and set and group 0 the or set; each result is copied before the next call
    // overwrites the fields.
    buildSelection(adapter.tagList.getItemsInGroup(1), '&');
    String andIds = tagIds;
    String andNames = tagNames;
    buildSelection(adapter.tagList.getItemsInGroup(0), '|');
    String orIds = tagIds;
    String orNames = tagNames;
    callback.onEntryRenamed(andNames, orNames);
    callback.onEntryUpdated(4, 19, andIds, orIds);
  }

  /**
   * The reverse of buildSelection's id format: "3,7" gives [3, 7] and null gives an empty list.
   * Every comma-separated piece must parse as a long.
   */
  private ArrayList<Long> parseIds(String ids) {
    ArrayList<Long> idList = new ArrayList<>();
    if (ids != null) {
      String[] idsArray = ids.split(",");
      for (String id : idsArray) {
        idList.add(Long.parseLong(id));
      }
    }
    return idList;
  }

  // Called first with null to load the tags, then again with the loaded list.
  @Override
  public void accept(ArrayList<CollectionTag> value) {
    // A null value marks the loading pass; a non-null value is the loaded list arriving back.
    if (value == null) {
      Bundle args = getArguments();
      ArrayList<Long> andIds = parseIds(args.getString("and_ids"));
      ArrayList<Long> orIds = parseIds(args.getString("or_ids"));
      ArrayList<CollectionTag> allTags = GlobalDbHelper.fromServices(app).
          collections.getAllTags();
      // Each tag starts in group 1 if listed in the and ids, else group 0 if in the or ids, else
      // group 2; a tag in both lists ends up in and.
      for (CollectionTag tag : allTags) {
        if (andIds.contains(tag.id)) {
          tag.iconResId = 1;
        } else if (orIds.contains(tag.id)) {
          tag.iconResId = 0;
        } else {
          tag.iconResId = 2;
        }
      }
      TaskExecutor.INSTANCE.postOnMain(this, allTags);
    } else {
      // Adding to the grouped list sorts the tags and places them under their headers; Apply is
      // then re-checked.
      adapter.tagList.addAll(value);
      updateApplyButton();
    }
  }

  /**
   * Hands itself to the GroupedSortedList as both the comparator and the grouper, so the list's
   * order and grouping come from this class.
   */
  private class TagsAdapter extends RecyclerView.Adapter
      <TagsAdapter.TagViewHolder> implements
      Comparator<CollectionTag>, GroupedSortedList.Grouper<CollectionTag> {

    private GroupedSortedList<CollectionTag> tagList;
    private ColorStateList chipTextColors;
    private ColorStateList chipBackgroundColors;
    private Single app;

    private TagsAdapter(Single app) {
      this.app = app;
      tagList = new GroupedSortedList<>(this, this);
    }

    /**
     * The chip colors are read once from the ChipsInput styleable and kept in fields, so later
     * chips skip the lookup; recycle runs in finally even if a read throws.
     */
    private ChipView createChip(Context context) {
      int d = ViewUtil.dpToPx(4);
      if (chipTextColors == null) {
        TypedArray values = context.obtainStyledAttributes(Styleables.ChipsInput);
        try {
          chipTextColors = values.getColorStateList(8);
          chipBackgroundColors = values.getColorStateList(0);
        } finally {
          values.recycle();
        }
      }
      ChipView.Builder builder = new ChipView.Builder(context);
      builder.labelColor(chipTextColors);
      builder.hasAvatarIcon(true);
      builder.deleteIconColor(ColorStateList.valueOf(Color.argb(255, 82, 60, 227)));
      builder.backgroundColor(chipBackgroundColors);
      ChipView chip = builder.build();
      chip.setPadding(d, d, d, d);
      return chip;
    }

    /**
     * Tapping a chip cycles its group 2 → 0 → 1 → 2 (unselected → or → and → unselected). The
     * field is changed before the list calls, so the old group is passed separately because
     * getGroup now returns the new one.
     */
    private void cycleTagState(int position) {
      CollectionTag tag = tagList.get(position);
      int oldGroup = tag.iconResId;
      switch (oldGroup) {
        case 2: {
          oldGroup = 2;
          tag.iconResId = 0;
        } break;
        case 0: {
          oldGroup = 0;
          tag.iconResId = 1;
        } break;
        case 1: {
          oldGroup = 1;
          tag.iconResId = 2;
        } break;
      }
      tagList.removeItem(tag, oldGroup);
      tagList.remove(tag);
      updateApplyButton();
    }

    /**
     * The delete icon sends an or or and tag straight back to the unselected group.
     */
    private void clearTagAt(int position) {
      CollectionTag tag = tagList.get(position);
      int oldGroup = tag.iconResId;
      tag.iconResId = 2;
      tagList.removeItem(tag, oldGroup);
      tagList.remove(tag);
      updateApplyButton();
    }

    // Group headers use id -2
    @Override
    public int getItemViewType(int position) {
      // View type 1 is a header row and 0 is a chip.
      return (tagList.get(position).id == -2) ? 1 : 0;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == 0) {
        return new TagViewHolder(createChip(parent.getContext()), false);
      } else {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.util_sections_adapter_section_cell, parent, false);
        return new TagViewHolder(view, true);
      }
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
      CollectionTag tag = tagList.get(position);
      if (tag.id != -2) {
        holder.chipView.setChip(tag);
        // Only tags in or or and get a delete icon; the holder listens for both the chip and its
        // delete icon.
        holder.chipView.setDeletable((tag.iconResId != 2));
        holder.chipView.setOnChipClicked(holder);
        holder.chipView.setOnDeleteClicked(holder);
      } else {
        holder.titleView.setText(tag.name);
        // The first row's top margin is hidden so the list does not open with a gap.
        holder.topMargin.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
      }
    }

    @Override
    public int getItemCount() {
      return tagList.size();
    }

    // Grouper

    @Override
    public boolean isPinned(CollectionTag object) {
      return (object.id == -2L);
    }

    /**
     * A header gets its own group number in iconResId so getGroup files it with its group, and id
     * -2 lets isPinned and getItemViewType recognise it.
     */
    @Override
    public CollectionTag getGroupItem(int group) {
      CollectionTag item = new CollectionTag();
      item.iconResId = group;
      item.id = -2L;
      switch (group) {
        case 0: item.name = app.getString(R.string.CollectionEditor_tagsDialogOrHeader); break;
        case 1: item.name = app.getString(R.string.CollectionEditor_tagsDialogAndHeader); break;
        case 2: item.name = app.getString(R.string.CollectionEditor_tagsDialogAllHeader); break;
      }
      return item;
    }

    @Override
    public int getGroup(CollectionTag object) {
      return object.iconResId;
    }

    // Comparator

    @Override
    public int compare(CollectionTag o1, CollectionTag o2) {
      // Orders by name, headers included, so every item needs a non-null name.
      return o1.name.compareTo(o2.name);
    }

    public class TagViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

      private ChipView chipView;
      private TextView titleView;
      private View topMargin;

      /**
       * isText selects a header holder that binds the title and margin views; otherwise the item
       * view is the chip.
       */
      TagViewHolder(View itemView, boolean isText) {
        super(itemView);
        if (isText) {
          titleView = (TextView)itemView.findViewById(R.id.text_title);
          topMargin = itemView.findViewById(R.id.top_margin);
        } else {
          chipView = (ChipView)itemView;
        }
      }

      @Override
      public void onClick(View v) {
        // A tap on the chip's delete icon clears the tag; any other tap on the chip cycles its
        // group.
        if (v.getId() == R.id.delete_button) {
          clearTagAt(getAdapterPosition());
        } else {
          cycleTagState(getAdapterPosition());
        }
      }
    }
  }
}
