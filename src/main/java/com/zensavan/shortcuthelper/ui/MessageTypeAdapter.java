/*
 * Keeps an editable list of up to three message parameters, typed 0 (e-mail), 1 (subject) and 2
 * (phone), each with its text. A trailing add row stays at the end while any type is missing.
 * putValue inserts or updates an entry, the delete button's perform removes one, and
 * getMissingTypes reports the types not yet present. The add button and editItem only report to
 * listener, which decides what to edit and calls back into putValue.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import app.storage.StateButton;
import app.storage.ThemeAttrCache;

import java.util.ArrayList;

public class MessageTypeAdapter extends BaseAdapter
        implements View.OnClickListener, StateButton.ClickAction {
    /**
     * Type used for the add row, and also passed to listener to ask for a new entry.
     */
    private static final int ADD_ENTRY_KIND = -1;

    private static class Entry {
        private int type;
        private String text;

        public Entry(int type) {
            this.type = type;
        }
    }

    private StateButton deleteControl;
    private ThemeAttrCache themeHelper;
    private ArrayList<Entry> entries;

    /**
     * Must be set before the add button is pressed or editItem is called, since both call it
     * directly.
     */
    public TypeChangeListener listener;

    public interface TypeChangeListener {
        void onTypeChanged(int type, String text);
    }

    private int getTypeLabelRes(int type) {
        switch(type) {
            case 0:
                return R.string.MessageShortcut_EmailType;
            case 1:
                return R.string.MessageShortcut_SubjectType;
            case 2:
                return R.string.MessageShortcut_PhoneType;
            default:
                return 0;
        }
    }

    /**
     * Starts with only the add row, so every type is missing.
     */
    public MessageTypeAdapter() {
        super();
        deleteControl = new StateButton(R.drawable.ic_statebutton_delete, R.string.ALUtilities_gen_Delete, this);
        themeHelper = new ThemeAttrCache();
        entries = new ArrayList<>();
        entries.add(new Entry(ADD_ENTRY_KIND));
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return entries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Each type appears at most once, so the type itself serves as the id; the add row gets
        // -1.
        return entries.get(i).type;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for the add row and 1 for parameter rows, within the 2 that getViewTypeCount declares,
        // so recycled views always match their layout.
        return entries.get(position).type == ADD_ENTRY_KIND ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return entries.get(position).type != ADD_ENTRY_KIND;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Entry entry = entries.get(i);
        if (entry.type == ADD_ENTRY_KIND) {
            if (null == view) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.cell_segment_shortcut_message_add, viewGroup, false);
            }
            // The listener is attached on every bind because recycled views may come back without
            // it.
            view.findViewById(R.id.button_add).setOnClickListener(this);
        } else {
            if (null == view) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.cell_adapter_intent_parameters, viewGroup, false);
                // bindView runs only when a view is inflated, while setupTag runs on every bind
                // and tags the view with the entry type that perform later receives.
                deleteControl.bindView(view);
            }

            ImageView icon = view.findViewById(R.id.icon_main);
            icon.setImageResource(themeHelper.getResourceId(viewGroup.getContext(), R.attr.ic_plugin));

            final TextView label = view.findViewById(R.id.text_main);
            label.setText(getTypeLabelRes(entry.type));

            final TextView content = view.findViewById(R.id.text_second);
            content.setText(entry.text);

            deleteControl.setupTag(view, entry.type);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_add) {
            listener.onTypeChanged(ADD_ENTRY_KIND, null);
        }
    }

    public String getTextForType(int type) {
        Entry entry = null;

        for(Entry candidate : entries) {
            if (candidate.type == type) {
                entry = candidate;
                break;
            }
        }
        return entry != null? entry.text : null;
    }

    /**
     * Updates the matching entry, or inserts a new one just before the last element, which is the
     * add row whenever a type is missing. For example, [0, add] plus type 2 becomes [0, 2, add];
     * adding type 1 gives four entries, so the add row is dropped, leaving [0, 2, 1].
     */
    public void putValue(int type, String value) {
        Entry entry = null;
        for(Entry candidate : entries) {
            if (candidate.type == type) {
                entry = candidate;
            }
        }
        if (entry == null) {
            entry = new Entry(type);
            entries.add(entries.size() - 1, entry);

            // all three types present: drop the trailing add entry
            if (entries.size() > 3) {
                entries.remove(entries.size() - 1);
            }
        }
        entry.text = value;

        notifyDataSetChanged();
    }

    public void editItem(int position) {
        Entry entry = entries.get(position);
        listener.onTypeChanged(entry.type, entry.text);
    }

    /**
     * Delete action; itemKey is the boxed type stored by setupTag. If the add row is gone, it is
     * appended before the removal, so the list keeps exactly one add row at the end. For example,
     * [0, 2, 1] with type 2 deleted becomes [0, 1, add].
     */
    @Override
    public void perform(Context context, Object itemKey) {
        int position = -1;
        int currentType = (int) itemKey;
        for (int i = 0; i < entries.size(); ++i) {
            if (entries.get(i).type == currentType) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            if (entries.get(entries.size() - 1).type != ADD_ENTRY_KIND) {
                entries.add(new Entry(ADD_ENTRY_KIND));
            }
            entries.remove(position);

            notifyDataSetChanged();
        }
    }

    /**
     * The Integer cast makes remove match by value rather than by index. The add row's -1 matches
     * nothing, and the remaining types come back in ascending order.
     */
    public int[] getMissingTypes() {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(0);
        list.add(1);
        list.add(2);

        for (Entry entry : entries) {
            list.remove((Integer) entry.type);
        }
        int array[] = new int[list.size()];
        for(int i = 0; i < array.length; ++i) {
            array[i] = list.get(i);
        }
        return array;
    }
}
