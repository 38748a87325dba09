/*
 * RecyclerView adapter for collapsible sections of file-system locations, backed by a SectionList
 * saved in the "FileExplorerSections" shared preferences. SectionList maps each flat position to a
 * header row or an entry row. The view type is a layout id, which onCreateViewHolder inflates and
 * SectionViewHolder uses to decide which child views to look up. At most one flat position is
 * marked as expanded (expandedPosition, -1 for none), and toggleSection shifts or clears it as
 * rows are inserted or removed. buildSections fills a file-system section with a root entry and
 * storage-volume entries, depending on the Android version.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;
import app.storage.BitmapScaler;
import app.storage.ThemeAttrCache;
import app.sectionlist.SectionList;

public class FileSectionAdapter extends RecyclerView.Adapter<FileSectionAdapter.SectionViewHolder>
{
    /**
     * Tinted arrow shown in header rows. It stays null until loadExpandIcon is called, so headers
     * bound earlier get a null bitmap.
     */
    private Bitmap expandIcon;
    private ThemeAttrCache iconProvider;
    private SectionList sections;
    private FileListAdapter.Listener clickListener;
    private Single host;
    /**
     * Flat position of the single marked entry row, or -1 when none is marked.
     */
    private int expandedPosition = -1;
    
    public FileSectionAdapter(Single single, ThemeAttrCache iconProvider)
    {
        this.host = single;
        this.iconProvider = iconProvider;
        sections = new SectionList(single.context.getSharedPreferences("FileExplorerSections", Context.MODE_PRIVATE));
    }
    
    /**
     * Returning layout ids as view types lets onCreateViewHolder inflate the type it receives
     * directly.
     */
    @Override
    public int getItemViewType(int position)
    {
        // item type 0 marks a section header
        if (sections.getItemType(position) == 0)
            {return R.layout.cell_closeable_section;}
        else
            {return R.layout.cell_collection_list_medium;}
    }
    
    @Override
    public int getItemCount()
    {
        return sections.getTotalCount();
    }
    
    @Override
    public long getItemId(int position)
    {
        // All headers share the id Integer.MAX_VALUE. Entries use RecyclerView's default id.
        if (sections.getItemType(position) == 0)
            {return Integer.MAX_VALUE;}
        else
            {return super.getItemId(position);}
    }
    
    public void setClickListener(FileListAdapter.Listener clickListener)
    {
        this.clickListener = clickListener;
    }
    
    @NonNull @Override
    public SectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layout)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        SectionViewHolder holder = new SectionViewHolder(view, layout);
        holder.setClickListener(clickListener);
        return holder;
    }
    
    @Override
    public void onBindViewHolder(@NonNull SectionViewHolder holder, int position)
    {
        // A non-negative section.position is the index of an entry within the section, and a
        // negative one marks the header row. Positions with no matching section are left unbound.
        SectionList.Section section = sections.findEntry(position);
        if (section != null)
        {
            if (section.position >= 0)
            {
                boolean checked = expandedPosition == position;
                SectionList.Entry entry = section.entries.get(section.position);
                holder.bindCell(iconProvider, entry, checked);
            }
            else
            {
                holder.bindSectionHeader(section, expandIcon);
            }
        }
    }
    
    public void loadExpandIcon(int color)
    {
        BitmapScaler scaler = new BitmapScaler(host.context);
        scaler.setIcon(R.drawable.ic_action_expand_more);
        scaler.setColor(color);
        this.expandIcon = scaler.build();
    }
    
    public boolean isExpanded(int position)
    {
        return expandedPosition == position;
    }
    
    /**
     * Notifies both the previously marked row and the new one, so the old mark is redrawn away.
     */
    public void setExpandedPosition(int position)
    {
        int oldPosition = expandedPosition;
        if (oldPosition != -1) {notifyItemChanged(oldPosition);}
        expandedPosition = position;
        notifyItemChanged(position);
    }
    
    /**
     * SectionList.toggleSection returns the signed number of rows inserted (positive) or removed
     * (negative) after the header. Example: the header at 3 collapses 4 entries, giving adjust -4;
     * a mark at 6 is at most 3+4=7, so it is cleared, while a mark at 10 moves to 6. Marks above
     * the header never move.
     */
    public void toggleSection(int position)
    {
        int adjust = sections.toggleSection(position);
        if (expandedPosition > position)
        {
            if (adjust < 0 && expandedPosition <= position - adjust) {expandedPosition = -1;}
            else {expandedPosition += adjust;}
        }
        // Rebinds the header first so its arrow rotation updates, then reports the rows that
        // appeared or disappeared after it.
        notifyItemChanged(position);
        if (adjust < 0) {notifyItemRangeRemoved(position + 1, -adjust);}
        else if (adjust > 0) {notifyItemRangeInserted(position + 1, adjust);}
    }
    
    /**
     * Marks the flat position that SectionList.getFlatPosition computes from the two arguments.
     */
    public void moveSection(int fromPos, int toIndex)
    {
        int newPos = sections.getFlatPosition(fromPos, toIndex);
        setExpandedPosition(newPos);
    }
    
    public SectionList getSections()
    {
        return sections;
    }
    
    /**
     * Returns the index of the new section. Each call adds another section, and checkAll sets the
     * checked state of every entry it creates.
     */
    public int buildSections(boolean checkAll)
    {
        int section = sections.addSection(host.getString(R.string.ALUtilities_FileBrowserFragment_Section_FileSystem));
        // A root "/" entry is added only below API 24.
        if (Build.VERSION.SDK_INT < 24)
        {
            SectionList.Entry entry = sections.addEntry(section);
            entry.setSubtitle(host.getString(R.string.ALUtilities_FileBrowserFragment_Root));
            entry.setIconRes(R.attr.ic_folder_root);
            entry.setTag("/");
            entry.setChecked(checkAll);
        }
        // Storage volumes are listed only below API 29. Example: two volumes on API 21 get the
        // filePermissions title for volume 0 and readOnly for volume 1.
        if (Build.VERSION.SDK_INT < 29)
        {
            int volumeCount = host.storageManager.getStorageCount();
            for (int i = 0; i < volumeCount; i++)
            {
                String title = host.getString(R.string.FileShortcut_filePermissions);
                if (i > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {title = host.getString(R.string.FileShortcut_readOnly);}
                SectionList.Entry entry = sections.addEntry(section);
                entry.setSubtitle(host.storageManager.getLabel(i));
                entry.setIconRes(R.attr.ic_folder_sdcard);
                entry.setTag(host.storageManager.getStoragePath(i));
                entry.setChecked(checkAll);
                entry.setTitle(title);
            }
        }
        return section;
    }
    
    /**
     * Views that the other layout lacks stay null, so bindCell must only be used on entry rows and
     * bindSectionHeader only on header rows.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView expandView;
        private FileListAdapter.Listener clickListener;
        
        public SectionViewHolder(@NonNull View itemView, int layoutId)
        {
            super(itemView);
            if (layoutId == R.layout.cell_closeable_section)
            {
                titleView = itemView.findViewById(R.id.text_title);
                expandView = itemView.findViewById(R.id.button_expand);
                itemView.setOnClickListener(this);
            }
            else if (layoutId == R.layout.cell_collection_list_medium)
            {
                iconView = itemView.findViewById(R.id.icon_main);
                titleView = itemView.findViewById(R.id.text_main);
                subtitleView = itemView.findViewById(R.id.text_second);
                expandView = itemView.findViewById(R.id.mark_checked);
                itemView.setOnClickListener(this);
            }
        }
        
        @Override
        public void onClick(View v)
        {
            // The mark view gets this listener only in bindCell. A tap on the mark calls
            // onSelected, and a tap anywhere else on the row calls onRangeChanged(0, position).
            if (v.getId() == R.id.mark_checked)
                {clickListener.onSelected(getAdapterPosition());}
            else
                {clickListener.onRangeChanged(0, getAdapterPosition());}
        }
        
        public void setClickListener(FileListAdapter.Listener clickListener)
        {
            this.clickListener = clickListener;
        }
        
        public void bindCell(ThemeAttrCache iconProvider, SectionList.Entry data, boolean checked)
        {
            if (data.image != null) {iconView.setImageBitmap(data.image);}
            else {iconView.setImageResource(iconProvider.getResourceId(iconView.getContext(), data.iconRes));}
            titleView.setText(data.title);
            subtitleView.setText(data.subtitle);
            subtitleView.setVisibility(data.subtitle == null ? View.GONE : View.VISIBLE);
            subtitleView.setTextColor(iconProvider.getColor(itemView.getContext(), R.attr.secondaryThemeColor));
            // The mark shows when the entry is checked or the row is expanded. An expanded row
            // gets the selection icon, and a checked-only row gets the activation icon.
            if (data.checked || checked)
            {
                expandView.setVisibility(View.VISIBLE);
                expandView.setImageResource(iconProvider.getResourceId(expandView.getContext(), checked ? R.attr.ic_mark_selection : R.attr.ic_mark_activation));
                expandView.setOnClickListener(this);
            }
            else {expandView.setVisibility(View.GONE);}
        }
        
        public void bindSectionHeader(SectionList.Section section, Bitmap expandIcon)
        {
            titleView.setText(section.title);
            expandView.setImageBitmap(expandIcon);
            // Rotates the arrow by -90 degrees for an expanded section and leaves it unrotated for
            // a collapsed one.
            expandView.setRotation(section.expanded ? -90 : 0);
        }
    }
}
