/*
 * Holds the child views of one collection cell and binds a FileEntry into them. The constructor
 * uses the layout ID the cell was inflated from to decide which of the title, subtitle and icon
 * views exist, and it leaves the absent ones null, so every later method null-checks them first.
 * bind puts the entry's path in the title and its MIME type in the subtitle, and shows the check
 * mark only when an icon is supplied. Taps and long presses on the cell, and taps on the check
 * mark, are forwarded to the listener set by setClickListener, and nothing is reported while that
 * listener is unset.
 */
package com.zensavan.shortcuthelper.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.FileListAdapter;
import com.zensavan.shortcuthelper.ui.SelectableCollectionAdapter;

import app.sectionlist.FileEntry;

public class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private FileListAdapter.Listener clickListener;
    private ImageView checkMarkView;
    /**
     * Time of the most recent long press, in milliseconds, which onClick compares against to
     * decide whether a tap should be ignored.
     */
    private long lastClickTime;

    public CollectionViewHolder(View itemView, int viewTypeID) {
        super(itemView);

        // Layout IDs act as view types. The list and cards layouts have all three views, the grid
        // and editor-grid layouts have no subtitle, and the icons layouts have only an icon. A
        // layout ID not listed here leaves all three fields null.
        switch (viewTypeID) {
            case R.layout.cell_collection_list_large:
            case R.layout.cell_collection_list_medium:
            case R.layout.cell_collection_list_small:
            case R.layout.cell_collection_cards_large:
            case R.layout.cell_collection_cards_medium:
            case R.layout.cell_collection_cards_small:
                titleView = (TextView) itemView.findViewById(R.id.text_main);
                subtitleView = (TextView) itemView.findViewById(R.id.text_second);
                iconView = (ImageView) itemView.findViewById(R.id.icon_main);
                break;
            case R.layout.cell_collection_grid_large:
            case R.layout.cell_collection_grid_small:
                titleView = (TextView) itemView.findViewById(R.id.text_main);
                subtitleView = null;
                iconView = (ImageView) itemView.findViewById(R.id.icon_main);
                break;
            case R.layout.cell_collection_icons_large:
            case R.layout.cell_collection_icons_medium:
            case R.layout.cell_collection_icons_small:
                titleView = null;
                subtitleView = null;
                iconView = (ImageView) itemView.findViewById(R.id.icon_main);
                break;
            case R.layout.cell_segment_collection_editor_grid:
                titleView = (TextView) itemView.findViewById(R.id.text_main);
                subtitleView = null;
                iconView = (ImageView) itemView.findViewById(R.id.icon_main);
                break;
        }
        // Looked up for every layout type. It is null when the layout has no check mark, and bind
        // tests for that.
        checkMarkView = (ImageView)itemView.findViewById(R.id.mark_checked);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        // The folder badge is hidden whenever the layout has one, and nothing in this class shows
        // it again.
        View folderMark = itemView.findViewById(R.id.icon_folder_mark);
        if (null != folderMark) {
            folderMark.setVisibility(View.GONE);
        }
    }

    public void hideSubtitle() {
        if (null != subtitleView) {
            subtitleView.setVisibility(View.GONE);
        }
    }

    public void onSelectionChanged(int selectionMode) {

    }

    public ImageView getIconView() {
        return iconView;
    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {
        // bind also registers this object on the check mark, so a tap there is recognised by its
        // view ID and reported as a selection instead of a range change.
        if (v.getId() == R.id.mark_checked) {
            if (null != clickListener) {
                clickListener.onSelected(getAdapterPosition());
            }
            return;
        }
        if (null != clickListener) {
            long currentTime = System.currentTimeMillis();
            // This skips a tap that arrives within one second of a long press. For example, a long
            // press stamped at t=5000 followed by a release click at t=5400 gives 400, which is
            // not over 1000, so the tap is dropped, while a later tap at t=6200 passes.
            if (currentTime - lastClickTime > 1000) {
                // Reports a range running from position 0 to this cell's current adapter position.
                clickListener.onRangeChanged(0, getAdapterPosition());
            }
        }
    }

    // View.OnLongClickListener
    @Override
    public boolean onLongClick(View v) {
        lastClickTime = System.currentTimeMillis();
        SelectableCollectionAdapter.ExtendedSelectionListener listener = clickListener;
        if (null != listener) {
            listener.onItemToggled(getAdapterPosition());
        }
        // Returning false leaves the long press unconsumed, so the platform still delivers a click
        // on release; the timestamp set above is what lets onClick ignore that click.
        return false;
    }

    public void setClickListener(FileListAdapter.Listener listener) {
        this.clickListener = listener;
    }

    public void bind(FileEntry entry, int icoCheckResID, Bitmap icoCheckBitmap) {
        if (null != titleView) {
            titleView.setText(entry.path);
        }

        if (null != subtitleView) {
            // A null or empty MIME type hides the subtitle, so a recycled cell never keeps the
            // text of the entry it showed before.
            if (null != entry.mimeType && entry.mimeType.length()!=0 ) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(entry.mimeType);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }

        if (null != checkMarkView) {
            // A resource ID of 0 together with a null bitmap means there is no mark. When both are
            // given, the bitmap takes precedence.
            if (icoCheckResID==0 && null==icoCheckBitmap ) {
                checkMarkView.setVisibility(View.GONE);
            } else {
                checkMarkView.setVisibility(View.VISIBLE);
                checkMarkView.setOnClickListener(this);
                if (null != icoCheckBitmap) {
                    checkMarkView.setImageBitmap(icoCheckBitmap);
                } else {
                    checkMarkView.setImageResource(icoCheckResID);
                }
            }
        }
    }

    public void setSubtitleColor(int textSecondaryColor) {
        if (null != subtitleView) {
            subtitleView.setTextColor(textSecondaryColor);
        }
    }
}
