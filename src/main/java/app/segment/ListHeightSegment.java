/*
 * Sets a ListView's height to the sum of its items' heights plus dividers, so the list needs no
 * scrolling of its own. When the root view is missing or has MATCH_PARENT height, rootView is
 * cleared and nothing is measured. With remeasureOnChange set, a DataSetObserver on the adapter
 * calls requestMeasure on every data change, and onDestroyView unregisters it.
 */
package app.segment;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helper segment, resizes listView to fit its children height.
 * If root view height is defined as MATCH_PARENT - resize is disabled.
 */
public class ListHeightSegment extends Segment {
	private boolean needsMeasure;
	private DataSetObserver observer;

	public boolean remeasureOnChange = true;

	private boolean fillsParent() {
		return rootView == null || rootView.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT;
	}

	private ListAdapter getListAdapter() {
		return(((ListView)rootView).getAdapter());
	}

	private void measureListHeight() {
		ListView list = (ListView) rootView;
		ListAdapter adapter = list.getAdapter();

		if (adapter == null) {
			host.logger.debug(this, "Adapter is not set for expandable list");
			return;
		}

		int count = adapter.getCount();
		int totalHeight = 0;
		// Each item is built anew through getView; a positive layout height is used as is, and
		// anything else is measured.
		for (int i = 0; i < count; i++) {
			View listView = adapter.getView(i, null, list);
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			if (params == null) {
				// A measure spec of 0 is UNSPECIFIED with size 0, so the item reports its natural
				// height.
				listView.measure(0, 0);
				totalHeight += listView.getMeasuredHeight();

			} else {
				if (params.height > 0) {
					totalHeight += params.height;
				}
				else {
					listView.measure(0, 0);
					totalHeight += listView.getMeasuredHeight();
				}
			}
		}

		// an empty list has no dividers
		int alldividers = list.getDividerHeight() * Math.max(count - 1, 0);

		// Example: three items of 40 px with a 2 px divider give 120 + 2 × 2 = 124 px.
		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = totalHeight + alldividers;

		list.setLayoutParams(params);
		list.requestLayout();
	}

	public void requestMeasure() {
		// The flag keeps the request when no root view exists yet, so setRootView measures once it
		// arrives.
		needsMeasure = true;

		if (rootView != null)
			measureListHeight();
	}

	@Override
	protected void setRootView(View rootView) {
		super.setRootView(rootView);

		if (fillsParent()) {
			this.rootView = null;
			return;
		}

		if (needsMeasure || remeasureOnChange) {
			measureListHeight();
		}

		// Setting needsMeasure alone gives a single measure; only remeasureOnChange also tracks
		// later adapter changes.
		if (remeasureOnChange) {
			ListAdapter adapter = getListAdapter();

			if (adapter != null) {
				observer = new DataSetObserver() {
					@Override
					public void onChanged() {
						requestMeasure();
					}
				};

				adapter.registerDataSetObserver(observer);
			}

		}
	}

	@Override
	public void onDestroyView() {
		if (remeasureOnChange && rootView != null) {
			ListAdapter adapter = getListAdapter();
			if (adapter != null && observer != null)
				adapter.unregisterDataSetObserver(observer);
			observer = null;
		}

		super.onDestroyView();
	}
}
