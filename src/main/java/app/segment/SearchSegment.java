/*
 * Drives a search UI in one of two forms: an action-bar SearchView from a proxy menu, or, after
 * setViewIds, an EditText plus a menu view in the segment's own layout that are swapped in and
 * out. Typed text reaches the QueryListener through dispatchQuery, but only while the segment is
 * started and the search is visible. Optional named modes appear as overflow items (id 5000 +
 * index) only while the search is visible, and picking one re-sends the current query. The last
 * dispatched query is kept and restored when the menu or root view is rebuilt.
 */
package app.segment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import java.util.ArrayList;

import app.resources.SegmentIds;
import app.resources.ViewIds;
import com.zensavan.utilities.single.TaskExecutor;

/**
 * Help to deal with search
 */
public class SearchSegment extends Segment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, TextWatcher {

	public interface QueryListener {
		void onQueryChanged(SearchSegment sender, String query);
	}

	private MenuItem searchMenuItem;
	private SearchView searchView;

	private int toolbarId;
	private int menuViewId, searchViewId;

	private boolean inflated;
	private CharSequence queryHint;
	private ArrayList<String> modes;
	private int currentMode;

	private QueryListener queryListener;

	private String query;
	private boolean expanded;
	private boolean visible;
	private boolean started;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	private void setViewsVisible(boolean animate) {
		// With animate false and the search hidden, the views keep their layout's own visibility.
		if (rootView != null && (visible || animate)) {
			findView(menuViewId).setVisibility(visible ? View.GONE : View.VISIBLE);
			findView(searchViewId).setVisibility(visible ? View.VISIBLE : View.GONE);

			if (toolbarId != 0)
				findView(toolbarId).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		dispatchQuery(s.toString());
	}

	@Override
	public void onPause() {
		if (searchMenuItem != null)
			searchMenuItem.collapseActionView();
		super.onPause();
	}

	@Override
	public void onTextChanged(CharSequence seq, int start, int before, int count) {

	}

	private void dispatchQuery(String query) {
		// query is only updated here, so text typed while hidden or stopped is neither stored nor
		// sent.
		if (started && visible) {
			this.query = query;

			if (queryListener != null)
				queryListener.onQueryChanged(this, query);
		}
	}

	private void setSearchVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;

			// The menu is rebuilt so the mode items appear or disappear with the search.
			if (modes != null)
				refreshOptionsMenu();
		}
	}

	public void addMode(String name) {
		if (modes == null) {
			modes = new ArrayList<>();
		}
		modes.add(name);
	}

	public void setToolbarId(int toolbarId) {
		this.toolbarId = toolbarId;
	}

	/**
	 * This shows the inflated layout views; expanded is reset so a later collapse clears the text.
	 */
	public void openSearch() {
		setSearchVisible(true);
		expanded = false;
		setViewsVisible(true);
		((EditText)findView(searchViewId)).requestFocus();

		if (modes != null)
			refreshOptionsMenu();
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public void onStop() {
		super.onStop();

		started = false;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * When expanded is true and the search is visible, collapseSearch hides the views but keeps
	 * the text and sends no null query.
	 */
	public void expandSearch() {
		expanded = true;
		if (visible) {
			collapseSearch();
		}
	}

	public int getCurrentMode() {
		return currentMode;
	}

	public void setViewIds(int searchViewId, int menuViewId) {
		inflated = true;
		this.searchViewId = searchViewId;
		this.menuViewId = menuViewId;
	}

	public void createMenu(Menu menu, MenuInflater inflater) {
		onCreateOptionsMenu(menu, inflater);
	}

	public void collapseSearch() {
		if (isVisible()) {
			if (inflated) {
				// Clearing the EditText triggers afterTextChanged while still visible, so the
				// listener gets "" and then null.
				if (!expanded) {
					if (rootView != null) {
						((EditText)findView(searchViewId)).setText(null);
					}

					dispatchQuery(null);
				}
				setSearchVisible(false);
				setViewsVisible(true);
			}
			else {
				// Collapsing the action view leads to onMenuItemActionCollapse, which sends null
				// and hides the search.
				if (searchMenuItem != null)
					searchMenuItem.collapseActionView();
			}
		}
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		dispatchQuery(null);
		setSearchVisible(false);

		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		setSearchVisible(true);

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		dispatchQuery(newText);

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!inflated) {
			// setQuery runs before started is set, so the restored query reaches onQueryTextChange
			// but isn't sent again.
			TaskExecutor.INSTANCE.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (query != null && searchView != null) {
						searchView.setQuery(query, false);
					}

					started = true;
				}
			}, 200);
		}
		else {
			started = true;
		}

	}

	@Override
	protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (!inflated) {
			inflater.inflate(SegmentIds.util_segment_search_proxy, menu);

			searchMenuItem = menu.findItem(ViewIds.action_search);
			searchMenuItem.setOnActionExpandListener(this);
			searchView = (SearchView)searchMenuItem.getActionView();

			if (queryHint != null) {
				searchView.setQueryHint(queryHint);
			}

			// A saved query re-expands the SearchView and refills it without focus, so the
			// keyboard doesn't open.
			if (query != null) {
				searchMenuItem.expandActionView();
				searchView.setQuery(query, false);
				searchView.clearFocus();
			}

			searchView.setOnQueryTextListener(this);

			// Example: with modes "a", "b", "c" and currentMode 0, items 5001 and 5002 are added.
			if (modes != null && visible) {
				for (int i = 0; i < modes.size(); i++) {
					if (i != currentMode) {
						menu.add(0, i + ID_MODE_OFFSET, 0, modes.get(i)).setShowAsAction(0);
					}
				}
			}
		}
	}

	@Override
	protected void setRootView(View rootView) {
		super.setRootView(rootView);

		if (inflated && rootView != null) {
			// setText here fires afterTextChanged, which is sent only if the segment is already
			// started and visible.
			EditText searchEdit = findView(searchViewId);

			searchEdit.addTextChangedListener(this);
			searchEdit.setText(query);

			setViewsVisible(false);
		}

	}

	public void setQueryHint(CharSequence hint) {
		queryHint = hint;
	}

	public void setQueryListener(QueryListener queryListener) {
		this.queryListener = queryListener;
	}

	private static final int ID_MODE_OFFSET = 5000;

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The query is sent again so the listener can rerun it under the new mode.
		if (modes != null && id >= ID_MODE_OFFSET && id <= ID_MODE_OFFSET + modes.size()) {
			currentMode = id - ID_MODE_OFFSET;
			refreshOptionsMenu();
			dispatchQuery(query);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void setCurrentMode(int mode) {
		// addMode must be called first; without modes any value throws.
		if (modes == null || mode < 0 || mode >= modes.size())
			throw new RuntimeException("Invalid flow for setup current search modes");

		currentMode = mode;
	}
}
