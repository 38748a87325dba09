/*
 * Shows a segment-built screen inside a dialog and forwards lifecycle, menu, activity-result and
 * back-key events to a SegmentHost. onCreate loads a DialogLayoutParams from a layout string
 * (taken from the arguments or from the ValueStore), picks the dialog style from it, and obtains
 * the host stored under a tag-based key. onCreateDialog builds a non-cancelable dialog,
 * onCreateView has the host build the main segment's view at the size the config computes, and
 * onActivityCreated applies the config to the dialog window. Closing or cancelling pauses the
 * host; onDetach tears down its views and onDestroy unlinks the fragment.
 */
package app.segment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.dialog.NavigationManager;
import app.resources.StyleIds;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.ValueStore;

public class DialogSegment extends DialogFragment implements DialogInterface.OnKeyListener {

	protected SegmentHost host;
	protected Single styleMode = Single.instance;
	/**
	 * Set only when the loaded config has flag 8; while null, onCreateView leaves the root view's
	 * background untouched.
	 */
	private Integer backgroundColor;
	private DialogLayoutParams config;

	@Override
	public int getTheme() {
		// onCreate passes -1 to setStyle when flag 8 is absent, and that value is reported as 0
		// here so the dialog is never built with theme -1.
		int v = super.getTheme();
		if (v == -1)
			v = 0;
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host may be a stored instance from an earlier fragment, so its activity is refreshed
		// before the window is configured.
		host.activity = getActivity();
		// This needs the dialog window, which exists only after onCreateDialog; with no arguments
		// the config is a fresh, never-loaded DialogLayoutParams.
		config.applyToWindow(styleMode, getDialog().getWindow());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		host.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Pausing the host also drops it from the store, the same as closeDialog does.
		host.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout lookup and the host lookup below both use this store.
		ValueStore store = styleMode.getStore(getFragmentManager());
		config = new DialogLayoutParams();

		if (getArguments() != null) {
			Bundle args = getArguments();
			String uri;
			// With useObjectStore set, the layout string comes from the store under "dialogLayout"
			// rather than from the arguments.
			if (args.getBoolean("useObjectStore", false)) {
				uri = store.getValue("dialogLayout", String.class);
			}
			else {
				uri = getArguments().getString("dialogLayout");
			}

			config.loadFromUri(styleMode, uri);
			if (config.hasFlag(8)) {
				backgroundColor = config.getBackgroundAlpha();
				// When pickColor gives white, the NoFrame style is used; otherwise the Light variant
				// is used.
				int contrast = styleMode.utils.pickColor(backgroundColor, Color.WHITE, Color.BLACK);
				int _style;
				if (contrast == Color.WHITE) {
					_style = StyleIds.GeneralDialog_NoFrame;
				}
				else {
					_style = StyleIds.GeneralDialog_Light_NoFrame;
				}
				setStyle(DialogFragment.STYLE_NO_FRAME, _style);
			}
			else {
				setStyle(DialogFragment.STYLE_NORMAL, -1);
			}
		}

		// Because the key includes the tag, dialogs with different tags get separate hosts, while
		// a recreated fragment with the same tag reuses the stored host.
		String key = "SegmentManager" + DialogSegment.class.getName() + getTag();
		host = SegmentHost.obtain(styleMode, store, key);
		host.setFragment(this);

		this.setHasOptionsMenu(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Back presses and outside touches don't cancel the dialog; back is routed through onKey
		// instead.
		dlg.setCancelable(false);

		Bundle args = getArguments();
		// The no-title feature is requested only when no title argument is given.
		if (args != null && args.getString("title") != null) {
			dlg.setTitle(args.getString("title"));
		} else {
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		dlg.setOnKeyListener(this);

		return dlg;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		host.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		host.activity = getActivity();
		// The size is computed before createView so segments can read host.size while building
		// their views.
		host.size = config.computeSize(styleMode, getDialog().getWindow());
		View result = host.createView(getArguments(), inflater, container);
		if (backgroundColor != null)
			result.setBackgroundColor(backgroundColor);

		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		host.fragment = null;

	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The host's views go with the detached activity; onActivityCreated and onCreateView set
		// the activity again if the fragment returns.
		host.onDestroyView();
		host.activity = null;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the down event of back is handled, and it is always consumed: a main segment that
		// is a BackHandler with history steps back, and anything else closes the dialog. Up events
		// and other keys return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			Segment s = host.getMainSegment();

			if (s instanceof NavigationManager.BackHandler) {
				NavigationManager.BackHandler sm = (NavigationManager.BackHandler) s;
				if (sm.canGoBack()) {
					sm.goBack();
				}
				else {
					closeDialog();
				}
			}
			else {
				closeDialog();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (host.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void closeDialog() {
		// The host is paused first so its store entry is removed before the fragment is dismissed.
		host.onPause();
		dismiss();
	}
}
