/*
 * Decides which menu items or child views are visible from a running count of active entries. Each
 * ToggleItem counts how many of those entries listed it, and is visible only when that count
 * equals the group's count and is above zero; with flag bit 1 it also needs exactly one active
 * entry. Calls go in order: setActive, then refreshItem or refreshItems for that entry's ids, then
 * refreshIfDirty, then applyToMenu or applyToViews.
 */
package app.storage;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Hashtable;

public class ToggleGroup {
	public static class ToggleItem {
		public ToggleItem(int id, int flags) {
			this.id = id;
			this.flags = flags;
		}
		public int id;
		public int flags;
		private int count;
		private boolean visible;
	}

	private int count;
	private boolean changed;
	private Boolean pendingValue;
	private boolean dirty;

	private Hashtable<Integer, ToggleItem> items = new Hashtable<Integer, ToggleItem>();

	public void refreshItem(int id) {
		ToggleItem item = items.get(id);
		if (item == null) return;

		// Unboxes pendingValue, so this must follow setActive and come before refreshIfDirty,
		// which sets it to null and would make the unboxing throw NullPointerException.
		boolean pendingValue = (boolean) this.pendingValue;
		item.count += pendingValue ? 1 : -1;
		boolean prevVisible = item.visible;
		// Example: setActive(true) twice, each followed by refreshItem(7): count is 2 and the
		// item's count is 2, so it is visible; with flag 1 it is hidden because count is not 1.
		item.visible = count > 0 && count == item.count;
		if ((item.flags & 1) == 1) {
			item.visible = item.visible && count == 1;
		}
		changed = changed || (prevVisible != item.visible);
	}

	public boolean refreshIfDirty() {
		if (dirty) {
			pendingValue = null;
			dirty = false;
			// Every item is recomputed, including ones not refreshed for the latest entry, so
			// those drop out once count moves past their own count.
			for (Integer id: items.keySet()) {
				ToggleItem item = items.get(id);
				boolean prevVisible = item.visible;
				item.visible = count > 0 && count == item.count;
				if ((item.flags & 1) == 1) {
					item.visible = item.visible && count == 1;
				}
				changed = changed || (prevVisible != item.visible);
			}
		}
		// Reports whether any item's visibility changed since the last setActive.
		return changed;
	}

	public int getCount() {
		return count;
	}

	public void applyToMenu(Menu menu) {
		for (Integer id: items.keySet()) {
			MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setVisible(isItemVisible(id));
			}
		}
	}

	/**
	 * Only direct children are matched, by view id against the item ids.
	 */
	public void applyToViews(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); ++i) {
			View child = group.getChildAt(i);
			ToggleItem item = items.get(child.getId());
			if (item != null) {
				child.setVisibility(item.visible ? View.VISIBLE: View.GONE);
			}
		}
	}

	public void setActive(boolean active) {
		pendingValue = active;
		count += (active ? 1 : -1);
		// Clamped so deactivating more than was activated cannot make count negative; item counts
		// are not clamped.
		if (count < 0) {
			count = 0;
		}
		// Restarting changed makes refreshIfDirty report only what this entry changed.
		changed = false;
		dirty = true;
	}

	public void refreshItems(int... ids) {
		for (int id: ids) {
			refreshItem(id);
		}
	}

	public boolean isItemVisible(int id) {
		ToggleItem item = items.get(id);
		if (item == null) return false;
		return item.visible;
	}

	public void reset() {
		for (Integer id: items.keySet()) {
			ToggleItem item = items.get(id);
			item.count = 0;
			item.visible = false;
		}
		count = 0;
		// pendingValue becomes false rather than null, so a refreshItem right after reset
		// decrements the item's count.
		pendingValue = false;
		changed = false;
		dirty = false;
	}

	public ToggleGroup(ToggleItem[] items) {
		for (ToggleItem item : items) {
			this.items.put(item.id, item);
		}
	}
}
