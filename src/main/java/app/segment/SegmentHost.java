/*
 * Root segment that owns a fragment's segment tree and links it to its Activity and Fragment.
 * obtain returns the host stored in a ValueStore under a key, or creates, attaches and stores a
 * new one, so a recreated fragment with the same key gets the same tree back. createView
 * instantiates the main segment named in the fragment arguments and returns its view. Closing,
 * going back and starting activities go through the fragment's NavigationManager or the fragment,
 * and each logs instead of acting when something it needs is missing. onPause removes the host
 * from the store.
 */
package app.segment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.NavigationManager;
import app.storage.ThemeAttrCache;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.ValueStore;

/**
 * Host manages segments
 */
public class SegmentHost extends Segment implements View.OnClickListener {

	public Activity activity;

	public Fragment fragment;
	public ThemeAttrCache resources = new ThemeAttrCache();

	private Segment mainSegment;

	private String tag;
	private final String key;

	public Point size;

	private SegmentHost(String key) {
		// The host is its own manager, so manager.activity in the resolve methods reads this
		// host's activity.
		this.manager = this;
		this.key = key;
	}

	static SegmentHost obtain(Single host, ValueStore store, String key) {
		SegmentHost newManager = store.getValue(key, SegmentHost.class);

		if (newManager == null) {
			newManager = new SegmentHost(key);
			newManager.host = host;

			// onAttached runs only when the host is created, not when a stored one is reused.
			newManager.onAttached();
			store.putValue(key, newManager);
		}

		return newManager;
	}

	@Override
	public void onPause() {

		// The store is looked up before super.onPause and the key removed after, so the next
		// obtain with this key builds a fresh host.
		ValueStore store = null;
		if (getFragmentManager() != null) {
			store = host.getStore(getFragmentManager());
		}
		super.onPause();

		if (store != null)
			store.remove(key, SegmentHost.class);
	}

	public void goBack() {
		if (fragment != null) {
			NavigationManager nav = NavigationManager.find(fragment.getFragmentManager());
			if (nav != null) {
				if (!nav.handleBack()) {
					host.logger.debug(this, "Try to go back, but navigation manager could not do this");
				}
			} else {
				host.logger.debug(this, "Could not go back - navigation manager not found");
			}
		}
		else {
			host.logger.debug(this, "Could not go back - fragment container is not set");
		}
	}

	/**
	 * Without an activity this falls back to black; resolveResourceId falls back to 0.
	 */
	public int resolveColor(int id) {
		return manager.activity != null ? resources.getColor(activity, id) : Color.BLACK;
	}

	public CallbackController getCallbackController() {
		// Needs activity to be set.
		return host.getCallbackController(activity.getFragmentManager());
	}

	public FragmentManager getFragmentManager() {
		// Needs fragment to be set.
		return fragment.getFragmentManager();
	}

	public Segment getMainSegment() {
		return mainSegment;
	}

	public View getRootView() {
		return mainSegment.rootView;
	}

	@Override
	public void onClick(View v) {
		CallbackController context = getCallbackController();
		if (context != null) {
			context.dispatchClick(v);
		}
	}

	View createView(Bundle fragmentArguments, LayoutInflater inflater, ViewGroup container) {
		// The arguments must be non-null; element 0 of the result, when set, triggers a menu
		// refresh, and element 1 is the root view.
		String mainSegmentName = fragmentArguments.getString("mainSegmentName");

		Object[] result = instantiateMainSegment(fragmentArguments, inflater, container, false);

		mainSegment = getChild(mainSegmentName);

		if (result[0] != null && activity != null) {
			activity.invalidateOptionsMenu();

			refreshActionBar();
		}

		return (View) result[1];
	}

	public void setFragment(Fragment fragment) {

		this.fragment = fragment;
		if (fragment != null) {
			// The tag is kept so close can pop back to this fragment's entry.
			this.tag = fragment.getTag();
		}
	}

	public void close(FragmentManager forceFragmentManager) {
		if (fragment != null) {
			// Dialog hosts close their dialog; other hosts pop the navigation stack to their tag.
			if (fragment instanceof DialogSegment) {
				((DialogSegment) fragment).closeDialog();
			}
			else {
				NavigationManager nav = NavigationManager.find(forceFragmentManager != null ? forceFragmentManager : fragment.getFragmentManager());

				if (nav != null) {
					if (!nav.popTo(tag, true)) {
						host.logger.debug(this, "Try to close self, but navigation manager could not do this");
					}
				}
				else {
					host.logger.debug(this, "Could not close self - navigation manager not found");
				}
			}
		}
		else {
			host.logger.debug(this, "Could not close self - fragment container is not set");
		}
	}

	public void startIntentForResult(Intent request, int code) {
		if (fragment != null) {
			fragment.startActivityForResult(request, code);
		}
		else {
			host.logger.debug(this, "Try to start activity for result with empty fragment container");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		return super.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public int resolveResourceId(int id) {
		return manager.activity != null ? resources.getResourceId(activity, id) : 0;
	}
}
