/*
 * Lists captured shortcuts, lets the user capture new ones from other apps' shortcut-creation
 * activities, and opens a selected one for configuration in a side panel. Capture runs from the
 * FAB to AppShortcutsDialog, then onActivitySelected launches ACTION_CREATE_SHORTCUT for a result,
 * and dispatchActivityResult wraps the result in a BroadcastShortcut saved under selectedPackage.
 * Adapter events arrive in onAction: code 0 refreshes the empty state, 1 opens configuration and 2
 * launches the shortcut. Registrations are paired: the selector adapter is ensured in onAttached
 * and the tracker attached in setRootView, and onPause releases both.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.dialog.AlertDialogFragment;
import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.segment.ShareSegment;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.TransmutationAdapter;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.dialogs.AppShortcutsDialog;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.shortcuthelper.ui.xor.FabActivityHelper;
import com.zensavan.shortcuthelper.ui.xor.SegmentInfoFragment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;
import com.zensavan.utilities.single.ClickCallback;
import com.github.clans.fab.FloatingActionButton;

public class TransmutationShortcutSegment extends Segment implements CallbackController.ArgsCallback,
	TransmutationAdapter.Listener {

	/**
	 * Shared by onActivitySelected, which starts the request, and dispatchActivityResult, which
	 * matches the result.
	 */
	private static int REQUEST_CODE = 3000;

	private FabActivityHelper inspector;

	private TransmutationAdapter shortcutAdapter;

	private View emptyView;

	/**
	 * Set just before launching the creation activity so the returned shortcut can be saved with
	 * its package.
	 */
	private String selectedPackage;
	/**
	 * Id of the shortcut shown in the config panel; reset to -1 when the selection is cleared.
	 */
	private long selectedId;

	/**
	 * The list counts as non-empty while the adapter has not loaded, so the empty view stays
	 * hidden during loading; once loaded with zero rows it becomes visible and, in layouts with a
	 * config panel, the panel shows the no-selection info.
	 */
	private void updateEmptyState() {
		// может не все вьюхи еще созданы
		if (this.emptyView != null) {
			boolean currentState = shortcutAdapter.getCount() > 0 || !shortcutAdapter.loaded;
			this.emptyView.setVisibility(currentState ? View.GONE : View.VISIBLE);
			if (!currentState && this.rootView != null && this.rootView.findViewById(R.id.group_config) != null) {
				this.replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.TransmutationShortcut_noSelection));
			}
		}
	}

	public static FragmentBuilder createSegment(Single single) {
		FragmentBuilder builder = new FragmentBuilder();
		builder.setTag("TransmutationShortcut");
		builder.setSegmentClass(TransmutationShortcutSegment.class);
		builder.setMainSegmentName("SegmentHistory");
		builder.setRootLayoutId(R.layout.segment_shortcut_transmutation);
		builder.setTitle(single.getString(R.string.IntroActivity_add_transmutation_shortcut));
		return builder;
	}

	@Override
	public void onPause() {
		// Releases the selector adapter kept in the fragment manager's store and the tracker
		// registration made in setRootView.
		AppShortcutsDialog.removeAdapter(host.getStore(manager.getFragmentManager()));
		host.tracker.detach(this);

		super.onPause();
	}

	@Override
	protected void onAttached() {
		super.onAttached();

		this.shortcutAdapter = new TransmutationAdapter(host);
		this.shortcutAdapter.setListener(this);

		this.inspector = new FabActivityHelper();
		this.addChildSegment(this.inspector, "SegmentScrollInspector", R.id.list_main);

		// The selector adapter lives in the store tied to the fragment manager; onPause removes it
		// again.
		AppShortcutsDialog.ensureAdapter(host, host.getStore(manager.getFragmentManager()));
	}

	@StringCallback("020d04a4-fcca-403d-b69f-b6627a09ec65")
	public void onDataChanged(Object wrapper) {
		// Drops the changed shortcut from the adapter's selection.
		shortcutAdapter.getSelection().remove(wrapper);
	}

	@ClickCallback(R.id.fab_add_shortcut)
	public boolean showSelector(CallbackController builder) {
		AppShortcutsDialog selector = new AppShortcutsDialog();
		selector.setTitle(host.getString(R.string.TransmutationShortcut_selectShortcut));
		selector.show(manager.getFragmentManager(), "ShortcutSelector");
		return true;
	}

	@Override
	public void onAction(int i, BroadcastShortcut broadcastShortcut) {
		// Action codes from the adapter: 2 launches, 1 selects for configuration, 0 refreshes the
		// empty state.
		switch (i) {
			case 2:
				try {
					// Any exception from the launch is caught, logged and reported with a failure
					// toast instead of propagating.
					manager.activity.startActivity(broadcastShortcut.intent);
				} catch (Exception e) {
					host.logger.logException("Fail to start-up shortcut from Transmutation", e);
					MainActivity.showStatusToast(host, false, R.string.TransmutationShortcut_failStartToast);
				}
				break;
			case 1:
				// Tapping the shortcut already shown does nothing.
				if (broadcastShortcut.id != this.selectedId) {

					FragmentBuilder builder = ShortcutConfigSegment.createConfigIntent();
					builder.setTitle(this.host.getString(R.string.IntroActivity_add_transmutation_shortcut));
					builder.putParcelable("wrapper", broadcastShortcut);
					// selectedId and the list highlight change only when the config segment
					// actually replaced the panel.
					if (this.replaceSegment(R.id.group_config, builder)) {
						this.selectedId = broadcastShortcut.id;
						this.shortcutAdapter.refresh(this.selectedId);
						// Back from the config segment restores the no-selection info and clears
						// both the selection and the highlight.
						Segment configuration = this.getChild("SegmentShortcutConfigIntent");
						if (configuration != null) {
							configuration.setBackAction(new Runnable() {
								@Override
								public void run() {
									replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.TransmutationShortcut_noSelection));
									selectedId = -1;
									shortcutAdapter.refresh(null);
								}
							});
						}
					}
				}
				break;
			case 0: {
				updateEmptyState();
			}
		}
	}

	@Override
	protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.shortcut_transmutation, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void setRootView(View rootView) {
		super.setRootView(rootView);
		// Paired with the detach in onPause.
		host.tracker.attach(this);

		((ListView) this.findView(R.id.list_main)).setAdapter(shortcutAdapter);
		this.emptyView = rootView.findViewById(R.id.group_empty);

		FloatingActionButton addButton = this.findView(R.id.fab_add_shortcut);
		// Clicks go to the manager; the FAB id matches the @ClickCallback on showSelector.
		addButton.setOnClickListener(this.manager);

		// The scroll inspector attached to the list is given the FAB.
		this.inspector.setFab(addButton);

		this.updateEmptyState();
		// Layouts with a config panel start with the no-selection info there.
		if (this.isIdAvailable(R.id.group_config)) {
			replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.TransmutationShortcut_noSelection));
		}
	}

	@StringCallback("f788ac30-aa5b-4a08-b10d-6ce1bf71be11")
	public void addShortcut(BroadcastShortcut wrapper) {
		shortcutAdapter.addShortcut(wrapper);
		if (this.rootView != null) {
			// должен быть автоматически прокручен.
			((ListView) this.findView(R.id.list_main)).smoothScrollToPosition(0);
		}
	}

	@Override
	public void onShare(TransmutationAdapter.Entry entry) {
		// The entry's text serves as share title and subject, and the details go out both as a
		// spannable and as plain text.
		SpannableStringBuilder spannable = shortcutAdapter.getDetails(entry);
		FragmentBuilder builder = ShareSegment.shareText(entry.toString());
		builder.putString("subject", entry.toString());
		builder.putSpannable("spannable_text", spannable);
		builder.putString("text", spannable.toString());
		builder.show(manager.getFragmentManager());
	}

	@Override
	protected boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK saves a shortcut, yet every result carrying this request code is consumed
		// by returning true.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				BroadcastShortcut wrapper = new BroadcastShortcut(data);
				GlobalDbHelper.fromServices(host).shortcuts.saveShortcut(wrapper, this.selectedPackage);
			}
			return true;
		}
		return super.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// The dialog tag is what onClearConfirmed checks to recognize this confirmation.
			case R.id.action_clearAll: {
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setMessage(host.getString(R.string.TransmutationShortcut_confirmClearMessage));
				dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Delete));
				dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
				dialog.show(manager.getFragmentManager(), "FragmentTransmutationConfirmClear");
			}
			return true;
			case R.id.action_help: {
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setTitle(host.getString(R.string.ALUtilities_gen_Help));
				dialog.setMessage(host.getString(R.string.TransmutationShortcut_helpMessage));
				dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Close));
				dialog.show(manager.getFragmentManager(), "TransmutationHelp");
			}
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
	public boolean onClearConfirmed(CallbackController builder) {
		// Reacts only to the clear dialog; returning false leaves other callbacks unhandled here.
		if (builder.hasName("FragmentTransmutationConfirmClear")) {
			// Clears the stored shortcuts, the selection and selectedId; the config panel itself
			// is not replaced here.
			GlobalDbHelper.fromServices(host).shortcuts.clearShortcuts();
			this.shortcutAdapter.getSelection().clear();
			this.selectedId = -1;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Lets updateEmptyState skip once the view is gone.
		this.emptyView = null;
	}

	@FragmentCallback("fc78abf9-9e56-4efd-accd-d7efa8eabebf")
	public boolean onActivitySelected(CallbackController builder) {
		// The callback value is the ResolveInfo of the chosen shortcut-creating activity.
		ResolveInfo info = (ResolveInfo) builder.getValue();

		// Explicit ACTION_CREATE_SHORTCUT to that activity; its result comes back through
		// dispatchActivityResult.
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));

		this.selectedPackage = info.activityInfo.packageName;
		manager.startIntentForResult(intent, REQUEST_CODE);

		return true;
	}

}
