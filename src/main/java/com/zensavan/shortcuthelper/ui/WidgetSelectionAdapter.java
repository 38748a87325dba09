/*
 * Shows the widgets stored in the database that are still allocated to the WidgetHandler provider,
 * sorted by name ignoring case, and lets the user select several. WidgetFillTask reads the
 * allocated widget ids from AppWidgetManager, then walks all stored widgets and passes on only
 * those whose ids are allocated. Selection is kept as a set of item keys, which getSelectedItems
 * turns back into entries. ViewHolder forwards clicks and long clicks to the adapter's range
 * listener.
 */
package com.zensavan.shortcuthelper.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.WidgetStore.WidgetEntry;
import com.zensavan.shortcuthelper.engine.ShortcutSettings;
import com.zensavan.shortcuthelper.engine.WidgetHandler;
import com.zensavan.shortcuthelper.gallery.SegmentWidgetAppearanceConfig;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;
import app.sectionlist.BaseSectionAdapter;
import app.storage.BitmapScaler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

public class WidgetSelectionAdapter extends BaseSectionAdapter<WidgetSelectionAdapter.ViewHolder, WidgetEntry> {

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private BaseSectionAdapter.ItemListener listener;
        private View selectionBackground;
        private ImageView iconView;
        private TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon_main);
            titleView = (TextView) itemView.findViewById(R.id.text_main);
            selectionBackground = itemView.findViewById(R.id.view_background);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A click reports a range from 0 to this row's position to the listener.
            listener.onRangeChanged(0, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // A long click reports the row position and returns true so the event is consumed.
            listener.onItemEvent(getAdapterPosition());
            return true;
        }
    }

    private class WidgetFillTask extends AsyncDataList.FillTask<WidgetEntry> {

        HashSet<Integer> widgetIds;

        @Override
        public void onDataChanged(Object data) {
            WidgetEntry widget = (WidgetEntry) data;
            // Stored widgets whose id is no longer allocated are skipped, so removed widgets do
            // not show.
            if (widgetIds.contains(widget.widgetId)) {
                update(widget);
            }
        }

        @Override
        protected void load() {
            int [] allocatedWidgets = AppWidgetManager.getInstance(host.context)
                    .getAppWidgetIds(new ComponentName(host.context, WidgetHandler.class));

            widgetIds = new HashSet<>();
            for(int widgetId: allocatedWidgets) widgetIds.add(widgetId);

            GlobalDbHelper.fromServices(host)
                    .widgets.forEachWidget(this);
        }
    }

    /**
     * Holds keys rather than positions, so a row stays selected when the list re-sorts.
     */
    private HashSet<Object> selectedKeys;
    /**
     * Opaque white until setHighlightColor is called.
     */
    private int highlightColor = 0xFFFFFFFF;
    private View emptyView;

    public WidgetSelectionAdapter(Single single) {
        super(single);
        selectedKeys = new HashSet<>();

        AsyncDataList<WidgetEntry>.Sorter sorter = selection.sorter();
        sorter.add(new Comparator<WidgetEntry>() {
            @Override
            public int compare(WidgetEntry widgetEntry, WidgetEntry t1) {
                return widgetEntry.name.compareToIgnoreCase(t1.name);
            }
        });

        sorter.apply();
        selection.fill(new WidgetFillTask());
    }

    /**
     * Flips the selection of the entry at pos, redraws that row, and returns true if the entry is
     * now selected.
     */
    public boolean toggleSelection(int pos) {
        boolean result;
        Object key = selection.getItem(pos).getKey();
        if (selectedKeys.contains(key)) {
            result = false;
            selectedKeys.remove(key);
        } else {
            result = true;
            selectedKeys.add(key);
        }

        onItemChanged(pos);
        return result;
    }

    public boolean isSelectionEmpty() {
        return selectedKeys.isEmpty();
    }

    @Override
    public WidgetSelectionAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View cellView = inflater.inflate(R.layout.cell_segment_pinned_items, viewGroup, false);

        ViewHolder newHolder = new ViewHolder(cellView);
        // Holders call back through the adapter's rangeListener, which must be an ItemListener for
        // this cast to succeed.
        newHolder.listener = (BaseSectionAdapter.ItemListener) rangeListener;

        return newHolder;
    }

    public void setEmptyView(View view) {
        emptyView = view;
        if (view != null) {
            // Reflects the current list at once; later changes arrive through onEmptyChanged.
            view.setVisibility(selection.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public ArrayList<WidgetEntry> getSelectedItems() {
        // Entries come in the key set's iteration order, not in list order.
        ArrayList<WidgetEntry> result = new ArrayList<>(selectedKeys.size());
        for (Object key: selectedKeys) {
            WidgetEntry widgetInfo = selection.getByKey(key);
            result.add(widgetInfo);
        }

        return result;
    }

    @Override
    public void onBindViewHolder(WidgetSelectionAdapter.ViewHolder viewHolder, int i) {
        WidgetEntry widget = selection.getItem(i);
        BitmapScaler scaler = new BitmapScaler(viewHolder.iconView.getContext());

        ImageView iconView = viewHolder.iconView;
        scaler.setBitmap(widget.icon);
        // The stored icon is rebuilt through BitmapScaler at scale 2.0 on each bind.
        scaler.setScale(2.0F);
        iconView.setImageBitmap(scaler.build());

        viewHolder.titleView.setText(widget.name);

        // Selected rows show the background in highlightColor.
        if (selectedKeys.contains(widget.getKey())) {
            viewHolder.selectionBackground.setVisibility(View.VISIBLE);
            viewHolder.selectionBackground.setBackgroundColor(highlightColor);
        } else {
            viewHolder.selectionBackground.setVisibility(View.GONE);
        }

        // The widget's saved appearance settings are read from its stored intent and applied to
        // the icon and title.
        ShortcutSettings widgetConfig = ShortcutSettings.fromIntent(widget.appearance);
        SegmentWidgetAppearanceConfig.applyAppearance(viewHolder.iconView, viewHolder.titleView, widgetConfig);
    }

    @Override
    public void onEmptyChanged(boolean isEmpty) {
        if (emptyView != null) {
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebinds every row so that visible selected rows take the new color.
     */
    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row because any visible row may have been selected.
     */
    public void clearSelection() {
        selectedKeys.clear();
        notifyDataSetChanged();
    }
}
