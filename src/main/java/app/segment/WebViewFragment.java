/*
 * Shows a web page in a segment. forUrl prepares a FragmentBuilder carrying the URL; onAttached
 * reads the arguments and builds the WebViewClient; setRootView configures the WebView, installs
 * that client and loads the URL. The client toggles a horizontal progress view while a page loads
 * and then refreshes the action bar, whose subtitle is the page title. Back presses step through
 * the page history, a share item opens the current address outside the app, and the action bar can
 * be hidden while the view exists and restored when it is destroyed.
 */
package app.segment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.dialog.NavigationManager;

public class WebViewFragment extends Segment implements NavigationManager.TitledFragment,
															   NavigationManager.BackHandler {

	protected WebView webView;
	private WebViewClient webViewClient;
	private boolean hasUrl = false;
	private boolean hideActionBar;
	private boolean actionBarWasShowing;

	/**
	 * Only "URL" is put into the parameters, so hideActionBar reads as false unless the caller
	 * adds it through getParameters.
	 */
	public static FragmentBuilder forUrl(String url) {
		FragmentBuilder builder = new FragmentBuilder();

		builder.setTag("SegmentWebView");
		builder.setSegmentClass(WebViewFragment.class);
		builder.setMainSegmentName("AppShortcutConfig");

		Bundle paramBundle = new Bundle();
		paramBundle.putString("URL", url);
		builder.setParameters(paramBundle);
		builder.setRootLayoutId(LayoutIds.util_simple_web_view);

		return builder;
	}

	@Override
	public boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	@Override
	protected void onAttached() {
		super.onAttached();

		Bundle paramBundle = arguments;
		String url = paramBundle.getString("URL");

		hideActionBar = paramBundle.getBoolean("hideActionBar");
		// The "http" prefix also matches "https" addresses, so both give true. A "file:" address
		// or a null URL gives false, which leaves out the share item and the subtitle.
		hasUrl = url != null && url.startsWith("http");

		webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Only http and https links are loaded explicitly; returning false leaves the
				// WebView to handle the request itself.
				if (url != null && url.startsWith("http")) {
					view.loadUrl(url);
				}

				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// The callbacks can arrive when no view is set, so the progress view is touched
				// only while rootView exists.
				if (rootView != null) {
					findView(ViewIds.progress_horizontal).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (rootView != null) {
					findView(ViewIds.progress_horizontal).setVisibility(View.GONE);
				}

				// Lets the action bar pick up the new page title through getSubtitle.
				refreshActionBar();
			}
		};
	}

	@Override
	public void goBack() {
		webView.goBack();
	}

	@Override
	public String getTitle() {
		return "Internet";
	}

	@Override
	protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (hasUrl) {
			MenuItem item = menu.add(0, ViewIds.action_search, 0, getString(StringIds.ALUtilities_gen_Share));
			item.setIcon(DrawableIds.util_action_share);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	protected void setRootView(View view) {
		super.setRootView(view);

		if (hideActionBar && manager.activity.getActionBar() != null) {
			// Remembered so that onDestroyView shows the bar again only if this segment hid it.
			actionBarWasShowing = manager.activity.getActionBar().isShowing();
			if (actionBarWasShowing) {
				manager.activity.getActionBar().hide();
			}
		}

		webView = (WebView)view.findViewById(ViewIds.webview_main);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		// webViewClient is created in onAttached, so that method must have run before this point
		// for the client to be installed.
		webView.setWebViewClient(webViewClient);
		String url = arguments.getString("URL");
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The share item was added under the action_search id, so this branch handles it.
		if (itemId == ViewIds.action_search) {
			Bundle paramBundle = arguments;
			String url = paramBundle.getString("URL");
			if (webView != null ) {
				// The current page address takes precedence over the starting URL, so after
				// following links the opened address is the one being viewed.
				url = webView.getUrl();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			manager.activity.startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Once the field is cleared, canGoBack returns false and getSubtitle returns null.
		webView = null;

		if (hideActionBar && actionBarWasShowing && manager.activity.getActionBar() != null) {
			manager.activity.getActionBar().show();
		}
	}

	@Override
	public CharSequence getSubtitle() {
		if (hasUrl && webView != null) {
			return webView.getTitle();
		} else {
			return null;
		}
	}
}
