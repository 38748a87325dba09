/*
 * Fills the container with one blank ImageView per adapter page, then a page listener paints them:
 * a fresh oval each time, the theme's mainThemeColor on the selected page and semi-transparent
 * grey on the rest. Calling the listener once by hand paints the initial state.
 */
package com.zensavan.shortcuthelper.engine;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;

/**
 * Page indicator for a ViewPager: one dot per page in the container, the current one in the
 * theme colour.
 */
public class ThemeHelper {
	private final Single host;

	public ThemeHelper(Single host) {
		this.host = host;
	}

	public void attachIndicator(ViewPager pager, final LinearLayout container) {
		container.removeAllViews();
		int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		// Dots are 8dp square with 4dp side margins; at density 2.0 that is 16 px with 8 px
		// margins.
		int size = (int) (8 * host.context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(container.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			container.addView(dot, params);
		}
		// Read once here, so the colour stays as it was when the indicator was attached.
		final int active = new app.storage.ThemeAttrCache().getColor(container.getContext(), R.attr.mainThemeColor);
		ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Loops over the container's children rather than the adapter count, so it paints
				// exactly the dots that exist.
				for (int i = 0; i < container.getChildCount(); i++) {
					GradientDrawable dot = new GradientDrawable();
					dot.setShape(GradientDrawable.OVAL);
					dot.setColor(i == position ? active : 0x80808080);
					((ImageView) container.getChildAt(i)).setImageDrawable(dot);
				}
			}
		};
		pager.addOnPageChangeListener(listener);
		// Without this call the dots stay blank until the first page change.
		listener.onPageSelected(pager.getCurrentItem());
	}
}
