/*
 * Feeds a sectioned, sorted list of execution modes to the UI in one of two forms: a picker split
 * into a selected and an unselected section, or a flat list of switchable modes plus a switcher
 * entry. Both loadItems and loadSwitchableEntries fill the shared selection list through a fill
 * task, adding header rows as needed. The comparator set in the constructor orders rows by type,
 * so each header lands directly above its own rows. toggleItem moves one mode between the two
 * sections and keeps the caller's id list and the selectedCount and unselectedCount counters in
 * step. It relies on loadItems having set those counters first.
 */
package com.zensavan.shortcuthelper.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.ExecutorConnection;
import com.zensavan.shortcuthelper.mpq.actions.ExModeEditor;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;
import app.sectionlist.SelectionAdapter;
import app.storage.ThemeAttrCache;
import app.storage.ViewHolder;

import java.util.ArrayList;
import java.util.Comparator;

public class ExModeAdapter extends SelectionAdapter<ExModeAdapter.ExModeItem> {
    /**
     * One row of the list, either a header or a mode; id holds the base mode id, and extra holds
     * the parameter taken from the high 16 bits of a packed id.
     */
    public static class ExModeItem implements AsyncDataList.KeyedItem {
        public int iconRes;
        public int id;
        public String label;
        public int extra;
        // 1 and 3 are section headers, 2 and 4 selected and unselected modes, 0 the switcher entry
        public int type;

        public ExModeItem() {}

        /**
         * Header constructor: the id is the negated type, so the two headers get keys -1 and -3,
         * which are the values toggleItem removes them by.
         */
        public ExModeItem(int type, String text) {
            this.type = type;
            label = text;
            id = -type;
        }

        /**
         * Used by toggleItem so the flipped row reaches the list as a new object that keeps the
         * same key.
         */
        public ExModeItem(ExModeItem source) {
            iconRes = source.iconRes;
            label = source.label;
            id = source.id;
            extra = source.extra;
            type = source.type;
        }

        @Override
        public void prepare() {}

        @Override
        public Object getKey() {
            // Packs extra back into the high 16 bits, e.g. id 11 with extra 2 gives 11 + 131072 =
            // 131083, so rows for the same mode with different extras stay distinct.
            return id + (extra << 16);
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Same value as getKey but typed Integer, so ids.remove in toggleItem picks
         * ArrayList.remove(Object) and removes by value rather than by index.
         */
        public Integer getId() {
            return id + (extra << 16);
        }
    }

    private ThemeAttrCache themeResolver;

    public ExModeAdapter(Single context, ThemeAttrCache themeResolver) {
        super(context);

        this.themeResolver = themeResolver;

        // Ordering by type puts the switcher (0) first, then the selected header (1), selected
        // modes (2), the unselected header (3) and unselected modes (4); within one type, rows
        // with the same extra group together and then sort by label.
        AsyncDataList<ExModeItem>.Sorter sorter = selection.sorter();
        sorter.add(new Comparator<ExModeItem>() {
            @Override
            public int compare(ExModeItem x, ExModeItem y) {
                if (x.type != y.type) return x.type - y.type;
                if (x.extra != y.extra) return x.extra - y.extra;
                return x.label.compareTo(y.label);
            }
        });
        sorter.apply();
    }

    private int selectedCount;
    private int unselectedCount;

    private int[] basicIds() {
        int[] ids = {
                10,
                11,
                20,
                21,
                1001,
                1000,
                22,
                1002,
        };
        return ids;
    }

    // The high 16 bits of an id carry an extra parameter of the mode
    private int[] extendedIds() {
        int[] ids = {
                10, 20,
                21, 1001,
                1000, 22,
                1002, 11 + (1 << 16),
                11 + (2 << 16),
                11 + (3 << 16),
                11 + (4 << 16),
                2001 + (1 << 16),
        };

        return ids;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers are disabled through isEnabled, so the list must not treat every row as enabled.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        ExModeItem item = selection.getItem(position);
        if (item.type == 1 || item.type == 3) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExModeItem item = selection.getItem(position);

        View view;

        if (item.type == 1
                || item.type == 3) {
            view = convertView;

            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_sections_adapter_section_cell, parent, false);
            }

            ((TextView) view.findViewById(R.id.text_title)).setText(item.label);
            // The top margin is hidden only for a header at position 0, so the list does not start
            // with a gap.
            view.findViewById(R.id.top_margin).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        } else {
            view = convertView;

            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_cell_two_lines, parent, false);
            }
            ViewHolder $ = ViewHolder.obtain(view);
            // iconRes is a theme attribute, resolved here to a drawable id for the current theme.
            $.setImageResource(R.id.icon_main, themeResolver.getResourceId(parent.getContext(), item.iconRes));
            $.setText(R.id.text_main, item.label);

            // Only mode 11 with a nonzero extra gets a second line, showing the stream name built
            // from extra.
            if (item.id == 11 && item.extra > 0) {
                $.setVisibility(R.id.text_second, View.VISIBLE);
                $.setText(R.id.text_second, ExModeEditor.formatStreamName(item.extra, host, true));
            } else {
                $.setVisibility(R.id.text_second, View.GONE);
            }
            $.setImageOrHide(selection.isSelectedAt(position), R.id.image_selection, themeResolver.getResourceId(parent.getContext(), R.attr.ic_mark_selection));
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        ExModeItem item = selection.getItem(position);
        if (item.type == 1
                || item.type == 3) {
            return false;
        }
        return true;
    }

    /**
     * Flips the row at index between selected (2) and unselected (4) when the executor grants
     * permission for its mode; otherwise nothing changes. The caller's ids list gets the packed id
     * added or removed to match. The counters decide whether a header must be added (count rose to
     * 1) or dropped (count fell to 0). Example: with one selected mode left, toggling it makes
     * selectedCount 0, so the header keyed -1 is removed, and the unselected header is added if
     * unselectedCount went from 0 to 1.
     */
    public void toggleItem(final int index, final ArrayList<Integer> ids, Activity activity) {
        ExModeItem original = selection.getItem(index);

        final ExModeItem updated = new ExModeItem(original);

        boolean isAvailable = ExecutorConnection.from(host).checkPermission(updated.id, activity);
        if (isAvailable) {
            updated.type = updated.type == 2 ? 4 : 2;
        }

        if (isAvailable) {
            selection.fill(new AsyncDataList.FillTask<ExModeItem>() {
                @Override
                protected void load() {
                    if (updated.type == 2) {
                        selectedCount++;
                        unselectedCount--;
                        ids.add(updated.getId());
                        if (selectedCount == 1) {
                            update(new ExModeItem(1, host.getString(R.string.ExModeTapForRemove)));
                        }
                    } else {
                        selectedCount--;
                        unselectedCount++;
                        ids.remove(updated.getId());
                        if (unselectedCount == 1) {
                            update(new ExModeItem(3, host.getString(R.string.ExModeTapForAdd)));
                        }
                    }
                    if (selectedCount == 0) {
                        remove(-1);
                    }
                    if (unselectedCount == 0) {
                        remove(-3);
                    }
                    // Written last and under the unchanged key, so the existing row is replaced
                    // and the sorter moves it into its new section.
                    update(updated);
                }
            });
        }
    }

    /**
     * Rebuilds the picker from extendedIds. Each mode the executor supports becomes a selected row
     * when the caller's ids contain its full packed value, and an unselected row otherwise. Each
     * section header is added before that section's first row.
     */
    public void loadItems(final ArrayList<Integer> ids) {
        selection.fill(new AsyncDataList.FillTask<ExModeItem>() {
            @Override
            protected void load() {
                boolean hasSelectedSection = false;
                boolean hasUnselectedSection = false;

                // Counters restart here because toggleItem later changes them one step at a time.
                selectedCount = unselectedCount = 0;

                for (int idWithExtra : extendedIds()) {
                    // Strips the extra for the capability check, e.g. 11 + (2 << 16) = 131083
                    // becomes 131083 & 65535 = 11.
                    int id = idWithExtra < 65535 ? idWithExtra : idWithExtra & 65535;

                    if (ExecutorConnection.from(host).hasMethod(id)) {
                        int type = ids.contains(idWithExtra) ? 2 : 4;

                        if (type == 2) {
                            ++selectedCount;
                            if (!hasSelectedSection) {
                                update(new ExModeItem(1, host.getString(R.string.ExModeTapForRemove)));
                                hasSelectedSection = true;
                            }
                        } else {
                            ++unselectedCount;
                            if (!hasUnselectedSection) {
                                update(new ExModeItem(3, host.getString(R.string.ExModeTapForAdd)));
                                hasUnselectedSection = true;
                            }
                        }

                        ExModeItem item = new ExModeItem();
                        item.type = type;
                        item.id = idWithExtra & 65535;
                        item.extra = idWithExtra >> 16;
                        // Title and icon lookups take the packed value, so they can differ per
                        // extra.
                        item.label = host.getString(ExModeEditor.getTitleRes(idWithExtra));
                        item.iconRes = ExModeEditor.getIconRes(idWithExtra);
                        update(item);
                    }
                }
            }
        });
    }

    /**
     * Returns the base mode id without extra; a header row yields its negative id, -1 or -3, so -1
     * alone does not mean the position holds no item.
     */
    public int getModeId(int position) {
        ExModeItem item = selection.getItem(position);
        return item != null ? item.id : -1;
    }

    /**
     * Fills a flat list: one header, a type 2 row for every supported id from basicIds, and the
     * switcher row with id 2000. The switcher has type 0, so it sorts above the header. This path
     * leaves selectedCount and unselectedCount untouched.
     */
    public void loadSwitchableEntries() {
        selection.fill(new AsyncDataList.FillTask<ExModeItem>() {
            @Override
            protected void load() {
                update(new ExModeItem(1, host.getString(R.string.ExModes)));

                for (int id : basicIds()) {
                    if (ExecutorConnection.from(host).hasMethod(id)) {
                        ExModeItem item = new ExModeItem();
                        item.type = 2;
                        item.id = id;
                        item.label = host.getString(ExModeEditor.getTitleRes(id));
                        item.iconRes = ExModeEditor.getIconRes(id);
                        update(item);
                    }
                }

                ExModeItem item = new ExModeItem();
                item.type = 0;
                item.id = 2000;
                item.label = host.getString(R.string.ExModeSwitch);
                item.iconRes = R.attr.ic_ex_switcher;
                update(item);
            }
        });
    }
}
