/*
 * A RecyclerView holder for one collection cell. The constructor finds the title, subtitle, icon
 * and folder-mark views according to the layout resource the cell was inflated from, and leaves
 * title and subtitle null for layouts that lack them. It then registers itself for clicks and long
 * clicks. bind copies an item's name, description and icon into whichever views exist. Clicks and
 * long clicks go to the selection listener given to setListener, and a long click suppresses the
 * clicks of the next second.
 */
package com.zensavan.shortcuthelper.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.ui.SelectableCollectionAdapter.ExtendedSelectionListener;

public class CollectionCellHolder
		extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * bind uses iconView without a null check, so cellLayout must be one of the cases below. If it
	 * matches none of them, every view field stays null.
	 */
	public CollectionCellHolder(View view, int cellLayout) {
		super(view);
		switch (cellLayout) {
			case R.layout.cell_collection_cards_small: {
				titleView = view.findViewById(R.id.text_main);
				subtitleView = view.findViewById(R.id.text_second);
				iconView = view.findViewById(R.id.icon_main);
				folderMark = view.findViewById(R.id.icon_folder_mark);
				break;
			}
			case R.layout.cell_collection_cards_medium: {
				titleView = view.findViewById(R.id.text_main);
				subtitleView = view.findViewById(R.id.text_second);
				iconView = view.findViewById(R.id.icon_main);
				folderMark = view.findViewById(R.id.icon_folder_mark);
				break;
			}
			case R.layout.cell_collection_cards_large: {
				titleView = view.findViewById(R.id.text_main);
				subtitleView = view.findViewById(R.id.text_second);
				iconView = view.findViewById(R.id.icon_main);
				folderMark = view.findViewById(R.id.icon_folder_mark);
				break;
			}
			case R.layout.cell_collection_list_small: {
				titleView = view.findViewById(R.id.text_main);
				subtitleView = view.findViewById(R.id.text_second);
				iconView = view.findViewById(R.id.icon_main);
				folderMark = view.findViewById(R.id.icon_folder_mark);
				break;
			}
			case R.layout.cell_collection_list_medium: {
				titleView = view.findViewById(R.id.text_main);
				subtitleView = view.findViewById(R.id.text_second);
				iconView = view.findViewById(R.id.icon_main);
				folderMark = view.findViewById(R.id.icon_folder_mark);
				break;
			}
			case R.layout.cell_collection_list_large: {
				titleView = view.findViewById(R.id.text_main);
				subtitleView = view.findViewById(R.id.text_second);
				iconView = view.findViewById(R.id.icon_main);
				folderMark = view.findViewById(R.id.icon_folder_mark);
				break;
			}
			// Grid layouts have no subtitle; the null subtitleView makes bind skip it.
			case R.layout.cell_collection_grid_large:
			case R.layout.cell_collection_grid_small:
			case R.layout.cell_segment_collection_editor_grid: {
				titleView = view.findViewById(R.id.text_main);
				subtitleView = null;
				iconView = view.findViewById(R.id.icon_main);
				folderMark = view.findViewById(R.id.icon_folder_mark);
				break;
			}
			// Icon layouts show only the icon and the folder mark, so bind sets no text.
			case R.layout.cell_collection_icons_large:
			case R.layout.cell_collection_icons_medium:
			case R.layout.cell_collection_icons_small: {
				titleView = null;
				subtitleView = null;
				iconView = view.findViewById(R.id.icon_main);
				folderMark = view.findViewById(R.id.icon_folder_mark);
				break;
			}
		}
		// The holder handles both gestures on the whole cell itself.
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
	}


	/**
	 * Forwards a tap only when more than 1000 ms have passed since the last long click. For
	 * example, a long click at t=5000 and a tap at t=5400 give 400, so the tap is dropped.
	 * lastLongClickTime starts at 0, so taps before any long click pass.
	 */
	@Override
	public void onClick(View v) {
		// ignore the click that directly follows a long click
		if (listener != null && System.currentTimeMillis() - lastLongClickTime > 1000) {
			// The position is read when the click happens, so it follows moves. It can be
			// RecyclerView.NO_POSITION (-1) while a layout is pending.
			listener.onRangeChanged(0, getAdapterPosition());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The time is stored before the listener runs so that the click check sees it.
		lastLongClickTime = System.currentTimeMillis();
		if (listener != null) {
			listener.onItemToggled(getAdapterPosition());
		}
		// Returning false leaves the long press unconsumed, so Android still delivers a click when
		// the finger lifts; the 1000 ms check in onClick exists to drop that click.
		return false;
	}

	public void setListener(ExtendedSelectionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Hides the subtitle when the description is null or empty. Shows the folder mark only for
	 * items whose intent is null.
	 */
	public void bind(CollectionItem item)
	{
		if (titleView != null) {
			titleView.setText(item.name);
		}
		if (subtitleView != null) {
			if (item.description == null || item.description.length() == 0) {
				subtitleView.setVisibility(View.GONE);
			}
			else {
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(item.description);
			}
		}

		iconView.setImageBitmap(item.icon);
		if (folderMark != null) {
			folderMark.setVisibility(item.intent != null ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Does nothing for layouts without a folder mark.
	 */
	public void setFolderColor(int color)
	{
		if (folderMark != null)
			folderMark.setColor(color);
	}
	private TextView titleView;
	private TextView subtitleView;
	private ImageView iconView;
	private ViewFolderMark folderMark;
	private ExtendedSelectionListener listener;
	/**
	 * Time in milliseconds of the last long click, from System.currentTimeMillis.
	 */
	private long lastLongClickTime;
}
