/*
 * Shows text in a scrollable TextView, preferring spannable text, then HTML, then plain text, and
 * adds an always-visible share action that sends the plain text. shareText prepares a
 * FragmentBuilder with this segment class and layout. onAttached reads the texts from the
 * arguments, and setRootView shows the first one present. The share action uses a
 * ShareActionProvider subclass that swaps in its own icon by reflection.
 */
package app.segment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.lang.reflect.Method;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import com.zensavan.utilities.single.Single;

/**
 * Segment helps to make dialog with text (maybe html) and provide sharing of this
 */
public class ShareSegment extends Segment {

	private SpannableStringBuilder spannableText;
	private String text, htmlText;

	public static FragmentBuilder shareText(String text) {
		FragmentBuilder b = new FragmentBuilder();
		b.setTag("SegmentShareText");
		b.setSegmentClass(ShareSegment.class);
		b.setMainSegmentName("SegmentShareText");
		// The given text becomes the title, and the parameters bundle starts empty.
		b.setTitle(text);

		Bundle bundle = new Bundle();
		b.setParameters(bundle);

		b.setRootLayoutId(LayoutIds.util_share_text_view);

		return b;
	}

	@Override
	protected void onAttached() {
		super.onAttached();

		text = arguments.getString("text");
		htmlText = arguments.getString("html_text");
		// Each of the three keys may be absent; setRootView uses the first non-null one.
		spannableText = FragmentBuilder.readSpannable("spannable_text", arguments);
	}

	@Override
	protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Only the plain text is shared, even when spannable or HTML text is shown.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

		String subject = arguments.getString("subject");
		if (subject != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		ShareActionProvider provider = new ShareProvider(host, manager.activity);
		provider.setShareIntent(shareIntent);

		MenuItem item = menu.add(getString(StringIds.ALUtilities_gen_Share));
		item.setActionProvider(provider);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	protected void setRootView(View rootView) {
		super.setRootView(rootView);

		TextView label = findView(ViewIds.text_main);
		label.setMovementMethod(new ScrollingMovementMethod());

		if (spannableText != null) {
			label.setText(spannableText);
		}
		else if (htmlText != null) {
			Spanned result = Html.fromHtml(htmlText);
			label.setText(result);
		}
		else {
			label.setText(text);
		}
	}

	private class ShareProvider extends ShareActionProvider {
		private Single host;
		private Drawable icon;

		public ShareProvider(Single context, Activity activity) {
			super(activity);
			this.host = context;
			icon = context.utils.getDrawable(DrawableIds.util_action_share);
		}

		@Override
		public View onCreateActionView() {
			View view = super.onCreateActionView();

			// Hack for set our custom share drawable
			if (view != null) {
				try {
					// The method is looked up by name on the view's runtime class; if the lookup
					// or call fails, the failure is logged, no custom icon is set, and the view is
					// still returned.
					Method m = view.getClass().getMethod("setExpandActivityOverflowButtonDrawable", Drawable.class);
					m.invoke(view, icon);
				} catch (Exception e) {
					host.logger.logException("MyShareActionProvider onCreateActionView", e);
				}
			}

			return view;
		}
	}

}
