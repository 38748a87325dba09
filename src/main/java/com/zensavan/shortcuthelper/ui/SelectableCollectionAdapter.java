/*
 * Base RecyclerView adapter for keyed section items that adds a selection mode and switchable cell
 * layouts. A ViewTypePopup callback picks a layout resource and column width for list, card, grid
 * or icon cells in three sizes, applies the width to an AutoFitRecyclerView and swaps in a divider
 * decoration that only the list layout creates. Per-item selection state is held by subclasses
 * through isSelected and setItemSelected. This class counts selected items, leaves selection mode
 * when that count reaches zero, and reports changes to a SelectionListener. The attached recycler
 * is kept so that a single visible cell can be rebound directly.
 */
package com.zensavan.shortcuthelper.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import app.sectionlist.AsyncDataList;
import app.sectionlist.BaseSectionAdapter;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.view.AutoFitRecyclerView;
import com.zensavan.shortcuthelper.view.ViewTypePopup;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.Utils;

import java.util.ArrayList;

//
//  B A S E / T Y P E
//

public abstract class SelectableCollectionAdapter<VH extends RecyclerView.ViewHolder,
  T extends AsyncDataList.KeyedItem> extends BaseSectionAdapter<VH, T>
  implements ViewTypePopup.ViewTypeListener {

//  H E L P E R / T Y P E

  public interface SelectionListener {
    void onSelectionModeChanged(boolean selectionMode);
    void onSelectionChanged(int position, boolean selected);
  }

  public interface ExtendedSelectionListener extends BaseSectionAdapter.RangeListener {

    void onModeChanged(boolean selectionMode);
    void onItemToggled(int position);
  }

//  F I E L D S

  protected ExtendedSelectionListener extendedListener;
  /**
   * Receives mode and per-item selection changes; set through onSortChanged(SelectionListener).
   */
  protected SelectionListener listener;

//  Common

  protected boolean selectionMode;
  /**
   * Kept in step by setSelected and reset to zero when selection mode is left.
   */
  protected int selectedCount;
  protected Integer anchorPosition;
  protected int theme;

//  Recycler View

  protected RecyclerView recyclerView;
  protected RecyclerView.ItemDecoration itemDecoration;

  /**
   * Doubles as the view type for every position, so the initial value is the medium list cell.
   */
  protected int layoutRes = R.layout.cell_collection_list_medium;
  /**
   * A dimension resource id, or -1 for no column width, as the list layouts use.
   */
  protected int columnWidth = -1;

  public SelectableCollectionAdapter(Single host) {
    super(host);
  }

//  P R I V A T E

  private Drawable getDividerDrawable() {

    // A white theme colour gets the black divider, and any other colour gets the white one.
    int color1 = host.utils.pickColor(theme, Utils.defaultColors);

    int drawableRes = color1 == Color.WHITE? R.drawable.util_divider_list_black :
      R.drawable.util_divider_list_white;

    return host.utils.getDrawable(drawableRes);
  }

  private void updateColumnWidth(AutoFitRecyclerView recyclerView) {

    // The resource id is resolved to pixels here. With -1 there is nothing to resolve, so
    // Integer.MAX_VALUE is passed instead.
    recyclerView.setColumnWidth(columnWidth == -1? Integer.MAX_VALUE :
      host.context.getResources().getDimensionPixelSize(columnWidth));
  }

//  O V E R R I D E

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {

    super.onAttachedToRecyclerView(recyclerView);
    this.recyclerView = recyclerView;

    // Column width and the stored decoration are applied only to an AutoFitRecyclerView; other
    // recyclers are just remembered.
    if (recyclerView instanceof AutoFitRecyclerView) {

      AutoFitRecyclerView aFRV = (AutoFitRecyclerView) recyclerView;
      updateColumnWidth(aFRV);

      if (itemDecoration != null) this.recyclerView.addItemDecoration(itemDecoration);
    }
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

    super.onDetachedFromRecyclerView(recyclerView);
    this.recyclerView = null;
  }

  @Override
  public int getItemViewType(int position) {

    // Each layout resource id acts as its own view type, so after a layout switch the recycler
    // does not reuse holders inflated from the old layout.
    return layoutRes;
  }

  @Override
  public void onViewTypeChanged(ViewTypePopup viewTypePopup) {

    // view type: 0 list, 1 cards, 2 grid, 3 icons; size mode: 0 small, 1 medium, 2 large
    int layoutRes = R.layout.cell_segment_collection_editor_grid;
    // These defaults, the medium grid cell and width, stay in place for an unrecognised view type
    // or size mode.
    int columnWidth = R.dimen.collection_itemWidth_grid_medium;
    RecyclerView.ItemDecoration itemDecoration = null;

    if (viewTypePopup.getViewType() == 2) {

      switch (viewTypePopup.getSizeMode()) {

        case 0:

          layoutRes = R.layout.cell_collection_grid_small;
          columnWidth = R.dimen.collection_itemWidth_grid_small;
          break;

        case 2:

          layoutRes = R.layout.cell_collection_grid_large;
          columnWidth = R.dimen.collection_itemWidth_grid_large;
          break;

        default:

          layoutRes = R.layout.cell_segment_collection_editor_grid;
          columnWidth = R.dimen.collection_itemWidth_grid_medium;
          break;
      }

    } else if (viewTypePopup.getViewType() == 3) {

      switch (viewTypePopup.getSizeMode()) {

        case 0:

          layoutRes = R.layout.cell_collection_icons_small;
          columnWidth = R.dimen.collection_itemWidth_icons_small;
          break;

        case 2:

          layoutRes = R.layout.cell_collection_icons_large;
          columnWidth = R.dimen.collection_itemWidth_icons_large;
          break;

        case 1:

          layoutRes = R.layout.cell_collection_icons_medium;
          columnWidth = R.dimen.collection_itemWidth_icons_medium;
          break;
      }

    } else if (viewTypePopup.getViewType() == 1) {

      switch (viewTypePopup.getSizeMode()) {

        case 0:

          layoutRes = R.layout.cell_collection_cards_small;
          columnWidth = R.dimen.collection_itemWidth_cards_small;
          break;

        case 2:

          layoutRes = R.layout.cell_collection_cards_large;
          columnWidth = R.dimen.collection_itemWidth_cards_large;
          break;

        case 1:

          layoutRes = R.layout.cell_collection_cards_medium;
          columnWidth = R.dimen.collection_itemWidth_cards_medium;
          break;
      }

    } else if (viewTypePopup.getViewType() == 0) {

      // Only the list type builds a divider decoration, and list cells have no column width. For
      // the other types the null decoration means any existing divider is removed on a switch.
      itemDecoration = new BaseSectionAdapter.DividerDecoration(getDividerDrawable(),
        RecyclerView.VERTICAL, 5);
      columnWidth = -1;

      switch (viewTypePopup.getSizeMode()) {

        case 0:

          layoutRes = R.layout.cell_collection_list_small;
          break;

        case 2:

          layoutRes = R.layout.cell_collection_list_large;
          break;

        case 1:

          layoutRes = R.layout.cell_collection_list_medium;
          break;
      }
    }

    // Width and decoration are applied only when the layout actually changes. For example,
    // choosing list medium while list medium is already shown takes the else branch.
    if (layoutRes != this.layoutRes) {

      this.layoutRes = layoutRes;
      this.columnWidth = columnWidth;

      // When the adapter is detached, recyclerView is null, so the instanceof check and the null
      // check skip the recycler work while the new values are still stored.
      if (recyclerView instanceof AutoFitRecyclerView) {

        AutoFitRecyclerView aFRV = (AutoFitRecyclerView) recyclerView;
        updateColumnWidth(aFRV);
      }

      if (recyclerView != null) {
        if (this.itemDecoration != null)
          recyclerView.removeItemDecoration(this.itemDecoration);
        if (itemDecoration != null)
          recyclerView.addItemDecoration(itemDecoration);
      }

      // Stored only after the recycler calls, so the old decoration is still reachable when it is
      // passed to removeItemDecoration above.
      this.itemDecoration = itemDecoration;
      notifyDataSetChanged();

    } else {

      // When the layout is unchanged, a new decoration is stored only if none was kept yet, so it
      // is available when the adapter is later attached.
      if (itemDecoration != null && this.itemDecoration == null)
        this.itemDecoration = itemDecoration;
    }
  }

  @Override
  public void onEmptyChanged(boolean hasItems) {

    // The hasItems flag is passed on as the mode argument.
    if (extendedListener != null) extendedListener.onModeChanged(hasItems);
  }

//  P U B L I C

  public boolean isSelectionMode() {

    return selectionMode;
  }

  public ArrayList<T> getSelectedItems() {

    ArrayList<T> items = new ArrayList<>();

    // Outside selection mode the returned list is empty; inside it, items come in position order.
    if (selectionMode) {

      for (int index = 0; index < selection.size(); index++) {

        if (isSelected(index)) items.add(selection.getItem(index));
      }
    }

    return items;
  }

  public void setTheme(int color) { this.theme = color; }

  public void setAnchorPosition(int position) { anchorPosition = position; }

  public void toggleSelection(int position) {

    // Has no effect unless selection mode is on.
    if (selectionMode) setSelected(position, !isSelected(position));
  }

//  P R O T E C T E D

  protected void setItemSelected(int position, boolean selected) {

  }

  /**
   * Returns false here; subclasses that track selection override it together with setItemSelected.
   */
  protected boolean isSelected(int position) {

    return false;
  }

  public void setSelectionMode(boolean selectionMode) {

    if (this.selectionMode != selectionMode) {

      this.selectionMode = selectionMode;
      // When leaving the mode, every position is cleared through setItemSelected and the count is
      // reset before the listener hears of the change.
      notifyDataSetChanged();

      if (!selectionMode) {

        for (int index = 0; index < selection.size(); index++) {

          setItemSelected(index, false);
        }

        selectedCount = 0;
      }

      if (listener != null) listener.onSelectionModeChanged(selectionMode);
    }
  }

  /**
   * Returns -1 when selection mode is off or no position is selected.
   */
  public int getFirstSelectedPosition() {

    if (selectionMode) {

      for (int index = 0; index < selection.size(); index++) {

        if (isSelected(index)) return index;
      }
    }

    return -1;
  }

  public T getFirstSelected() {

    if (selectionMode) {

      for (int index = 0; index < selection.size(); index++) {

        if (isSelected(index)) return selection.getItem(index);
      }
    }

    return null;
  }

  public void setSelected(int position, boolean selected) {

    // The state comparison keeps selectedCount accurate when the same position is set twice to the
    // same value. The adapter must be attached, because recyclerView is dereferenced below.
    if (selectionMode && isSelected(position) != selected) {

      setItemSelected(position, selected);
      RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
      // A visible holder is rebound in place. A position off screen is marked changed so it binds
      // when it scrolls in.
      if (viewHolder != null) {

        onBindViewHolder((VH) viewHolder, position);

      } else notifyItemChanged(position);

      selectedCount += (selected) ? 1 : -1;

      if (listener != null) listener.onSelectionChanged(position, selected);
      // For example, with one item selected, deselecting it brings the count to 0, which turns
      // selection mode off and clears every position.
      if (selectedCount == 0) setSelectionMode(false);
    }
  }

  public void setExtendedListener(ExtendedSelectionListener listener) {

    extendedListener = listener;
    // The cast selects the onSortChanged overload that accepts a RangeListener, not the
    // SelectionListener overload below.
    onSortChanged((RangeListener) listener);
  }

  public void onSortChanged(SelectionListener listener) {

    // Stores the listener that setSelectionMode and setSelected notify.
    this.listener = listener;
  }
}
