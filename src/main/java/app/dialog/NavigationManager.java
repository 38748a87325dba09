/*
 * A headless fragment, registered under the tag "NavigationManagerFragment", that drives
 * navigation in one container view and keeps the action bar's up indicator, title and subtitle in
 * step with it. replaceFragment swaps the container without history, addFragment pushes a
 * back-stack entry named after the outgoing fragment's tag, and switchFragment clears the history
 * before replacing. Requests made while the manager is detached or not resumed are queued and
 * replayed in onResume. Multi-step pops run across back-stack callbacks: popTo removes one entry
 * and records pendingPopName, and onBackStackChanged pops again until the target is reached. Once
 * no pops are pending, onBackStackChanged applies any fragment stored by switchFragment.
 */
package app.dialog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.resources.DrawableIds;

import com.zensavan.utilities.single.FragmentCallbackController;
import com.zensavan.utilities.single.CallbackController;

import java.util.Stack;

public class NavigationManager extends Fragment implements FragmentManager.OnBackStackChangedListener {
	private Activity activity = null;
	private int containerId;
	private String pendingPopName = null;
	private Fragment pendingFragment = null;
	private String pendingTag = null;
	private int rootTitle;
	private Drawable originalHomeIcon = null;
	private boolean rootMenuEnabled;
	private boolean showCloseIcon;
	/**
	 * Requests made before onActivityCreated or after onSaveInstanceState wait here until
	 * onResume. They are replayed oldest first, in the order they were requested.
	 */
	private Stack<PendingTransaction> pendingTransactions = new Stack<PendingTransaction>();
	private boolean resumed;

	/**
	 * Shared by all instances and created lazily. Setting it as the logo hides the app logo while
	 * keeping the logo display mode on.
	 */
	private static Drawable transparentLogo;

	public interface BackHandler {
		void goBack();
		boolean canGoBack();
	}

	public interface TitledFragment {
		String getTitle();
		CharSequence getSubtitle();
	}

	public interface PopListener {
		void onLeaving();
	}

	public static NavigationManager find(FragmentManager fragmentManager) {
		return (NavigationManager) fragmentManager.findFragmentByTag("NavigationManagerFragment");
	}

	/**
	 * Only the first call's title and containerId take effect; later calls return the existing
	 * instance with its original arguments.
	 */
	public static NavigationManager attach(FragmentManager fragmentManager, int title, int containerId) {
		NavigationManager navigationManager = (NavigationManager) fragmentManager.findFragmentByTag("NavigationManagerFragment");
		if (navigationManager == null) {
			navigationManager = new NavigationManager();
			Bundle bundle = new Bundle();
			bundle.putInt("rootTitle", title);
			bundle.putInt("containerId", containerId);
			navigationManager.setArguments(bundle);
			fragmentManager.beginTransaction().add(navigationManager, "NavigationManagerFragment").commit();
		}
		return navigationManager;
	}

	/**
	 * An icon of 0 restores the default indicator.
	 */
	private void setHomeIcon(int icon) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				if (icon != 0) {
					actionBar.setHomeAsUpIndicator(icon);
				} else {
					actionBar.setHomeAsUpIndicator(null);
				}
			}
		} else {
			// Older versions: the up indicator is the first child next to the home view
			View home = activity.findViewById(android.R.id.home);
			ViewGroup parent = (ViewGroup) home.getParent();
			ImageView view = (ImageView) parent.getChildAt(0);
			if (icon != 0) {
				// The drawable is captured only before the first custom icon is applied, so later
				// calls cannot overwrite it with a custom icon.
				if (originalHomeIcon == null) {
					originalHomeIcon = view.getDrawable();
				}
				view.setImageResource(icon);
			} else {
				if (originalHomeIcon != null) {
					view.setImageDrawable(originalHomeIcon);
				}
			}
		}
	}

	private void updateActionBar(Fragment fragment) {
		int count = activity.getFragmentManager().getBackStackEntryCount();
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			// Back is shown when the fragment can go back internally or the back stack is
			// non-empty. For example, with an empty stack, a non-BackHandler fragment and
			// rootMenuEnabled set, up stays visible with the open icon, or the close icon if
			// showCloseIcon is true.
			boolean enabled = (fragment instanceof BackHandler ? ((BackHandler) fragment).canGoBack() : false) || (count > 0);
			if (transparentLogo == null) {
				transparentLogo = new ColorDrawable(Color.TRANSPARENT);
			}
			actionBar.setLogo(transparentLogo);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(enabled || rootMenuEnabled);
			setHomeIcon(enabled ? DrawableIds.util_menu_back : (showCloseIcon ? DrawableIds.util_menu_close : DrawableIds.util_menu_open));
			if (fragment instanceof TitledFragment) {
				TitledFragment titledFragment = (TitledFragment) fragment;
				actionBar.setTitle(titledFragment.getTitle());
				actionBar.setSubtitle(titledFragment.getSubtitle());
			} else {
				actionBar.setTitle(rootTitle);
				actionBar.setSubtitle(null);
			}
		}
	}

	public void enableRootMenu() {
		this.rootMenuEnabled = true;
	}

	/**
	 * No back-stack entry is added. The outgoing fragment is told it is leaving before the
	 * transaction is committed.
	 */
	public void replaceFragment(Fragment fragment, String tag) {
		if (activity != null && resumed) {
			Fragment oldFragment = activity.getFragmentManager().findFragmentById(containerId);
			if (oldFragment instanceof PopListener) {
				((PopListener) oldFragment).onLeaving();
			}
			getFragmentManager().beginTransaction().replace(containerId, fragment, tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
			updateActionBar(fragment);
		} else {
			pendingTransactions.push(new PendingTransaction(PendingTransaction.TYPE_REPLACE, tag, fragment));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		activity.getFragmentManager().addOnBackStackChangedListener(this);
		// Runs once on attach, so the action bar reflects the container's current fragment.
		onBackStackChanged();
	}

	@Override
	public void onBackStackChanged() {
		if (activity != null) {
			// Keep popping until the requested entry is reached
			if (pendingPopName != null) {
				// A true result means another pop was issued; its own back-stack callback
				// continues the work, so nothing else happens now.
				if (popTo(pendingPopName, false)) {
					return;
				}
			}
			// A fragment queued by switchFragment is applied only after all pops have finished.
			if (pendingFragment != null) {
				replaceFragment(pendingFragment, pendingTag);
				pendingFragment = null;
				pendingTag = null;
			} else {
				updateActionBar(activity.getFragmentManager().findFragmentById(containerId));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		containerId = args.getInt("containerId");
		rootTitle = args.getInt("rootTitle");
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return handleBack() || super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// Because resumed is already true, each replayed call commits immediately instead of
		// queuing itself again. remove(0) takes the oldest entry first.
		while (!pendingTransactions.empty()) {
			PendingTransaction transaction = pendingTransactions.remove(0);
			switch (transaction.type) {
				case PendingTransaction.TYPE_REPLACE:
					replaceFragment(transaction.fragment, transaction.tag);
					break;
				case PendingTransaction.TYPE_SWITCH:
					switchFragment(transaction.fragment, transaction.tag);
					break;
				case PendingTransaction.TYPE_ADD:
					addFragment(transaction.fragment, transaction.tag);
					break;
				default:
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Fragment transactions committed after state is saved throw IllegalStateException.
		// Clearing the flag sends new requests to the queue until the next onResume.
		resumed = false;
	}

	public void addFragment(Fragment fragment, String tag) {
		if (activity != null && resumed) {
			Fragment oldFragment = activity.getFragmentManager().findFragmentById(containerId);
			// The entry is named after the outgoing fragment's tag, which is what containsFragment
			// and popTo compare against.
			String name = oldFragment != null ? oldFragment.getTag() : null;
			getFragmentManager().beginTransaction().replace(containerId, fragment, tag).addToBackStack(name).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
		} else {
			pendingTransactions.push(new PendingTransaction(PendingTransaction.TYPE_ADD, tag, fragment));
		}
	}

	private static class PendingTransaction {
		static final int TYPE_REPLACE = 1;
		static final int TYPE_SWITCH = 2;
		static final int TYPE_ADD = 3;

		int type;
		String tag;
		public Fragment fragment;

		PendingTransaction(int type, String tag, Fragment fragment) {
			this.type = type;
			this.tag = tag;
			this.fragment = fragment;
		}
	}

	/**
	 * The action bar is refreshed only when the flag actually changes. The activity must already
	 * be attached.
	 */
	public void setShowCloseIcon(boolean showCloseIcon) {
		if (this.showCloseIcon != showCloseIcon) {
			this.showCloseIcon = showCloseIcon;
			updateActionBar(activity.getFragmentManager().findFragmentById(containerId));
		}
	}

	/**
	 * Back is handled in three steps, in order: the fragment's own history; the root-menu callback
	 * when no entries remain; then popping one entry. Returns false only when none of these
	 * applied.
	 */
	public boolean handleBack() {
		Fragment fragment = activity.getFragmentManager().findFragmentById(containerId);
		if (fragment instanceof BackHandler) {
			BackHandler handler = (BackHandler) fragment;
			if (handler.canGoBack()) {
				handler.goBack();
				return true;
			}
		}
		if (rootMenuEnabled && activity.getFragmentManager().getBackStackEntryCount() == 0) {
			CallbackController callback = FragmentCallbackController.attachTo(activity.getFragmentManager());
			// The dispatched flag is the inverse of showCloseIcon.
			callback.withFlag(!showCloseIcon);
			callback.dispatch("dc09a3e4-7577-4612-b682-ad1861b3b242");
			return true;
		}
		// Passing the current fragment's own tag means no further pop is scheduled, so exactly one
		// entry is removed.
		return fragment != null && popTo(fragment.getTag(), false);
	}

	/**
	 * Matches the visible fragment's tag or any back-stack entry name. Returns false when
	 * detached. The tag must be non-null.
	 */
	public boolean containsFragment(String tag) {
		if (activity != null) {
			Fragment fragment = activity.getFragmentManager().findFragmentById(containerId);
			if (fragment != null && tag.equals(fragment.getTag())) {
				return true;
			} else {
				int count = activity.getFragmentManager().getBackStackEntryCount();
				for (int i = 0; i < count; i++) {
					String name = activity.getFragmentManager().getBackStackEntryAt(i).getName();
					if (tag.equals(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void popToRoot() {
		// popTo keeps chaining single pops for as long as each outgoing fragment's tag is non-null
		// and differs from the target.
		popTo("", false);
	}

	/**
	 * Each call pops one entry. For example, with root R and stack R→A→B, popTo("A") pops B and
	 * records "A". The callback then pops A, whose tag matches, so R is left showing and the
	 * tagged fragment is removed too. When the stack is empty, the activity finishes only if
	 * finishIfNotFound is set.
	 */
	public boolean popTo(String tag, boolean finishIfNotFound) {
		Fragment fragment = activity.getFragmentManager().findFragmentById(containerId);
		pendingPopName = null;
		PopListener popListener = (fragment instanceof PopListener) ? (PopListener) fragment : null;
		if (activity.getFragmentManager().getBackStackEntryCount() > 0) {
			if (popListener != null) {
				popListener.onLeaving();
			}
			activity.getFragmentManager().popBackStack();
			if (fragment.getTag() != null && !fragment.getTag().equals(tag)) {
				pendingPopName = tag;
			}
			return true;
		} else {
			if (finishIfNotFound) {
				if (popListener != null) {
					popListener.onLeaving();
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					activity.finishAfterTransition();
				} else {
					activity.finish();
				}
				return true;
			}
		}
		return false;
	}

	public void refreshActionBar() {
		updateActionBar(activity.getFragmentManager().findFragmentById(containerId));
	}

	public void switchFragment(Fragment fragment, String tag) {
		if (activity == null || !resumed) {
			pendingTransactions.push(new PendingTransaction(PendingTransaction.TYPE_SWITCH, tag, fragment));
		} else if (activity.getFragmentManager().getBackStackEntryCount() == 0) {
			replaceFragment(fragment, tag);
		} else {
			pendingFragment = fragment;
			this.pendingTag = tag;
			popToRoot();
		}
	}
}
