/*
 * Sizes a grid so that as many columns of the width given to setColumnWidth fit across the
 * measured width, recomputing the span count on every measure. A span lookup lets the SpanProvider
 * stretch chosen positions across the whole row.
 */
package com.zensavan.shortcuthelper.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView on a grid whose span count is as many columns of the set width as fit; rows the
 * span provider marks take the whole width.
 */
public class AutoFitRecyclerView extends RecyclerView {
	public interface SpanProvider {
		boolean isNotVideo(int position);
	}

	private final GridLayoutManager layoutManager;
	/**
	 * MAX_VALUE gives one column until a width is set: for example, 1080 / MAX_VALUE is 0, which
	 * is raised to 1.
	 */
	private int columnWidth = Integer.MAX_VALUE;
	private SpanProvider spanProvider;

	public AutoFitRecyclerView(Context context) {
		this(context, null);
	}

	public AutoFitRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		layoutManager = new GridLayoutManager(context, 1);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Reads the live span count, so full-width rows follow column changes.
				return spanProvider != null && spanProvider.isNotVideo(position) ? layoutManager.getSpanCount() : 1;
			}
		});
		setLayoutManager(layoutManager);
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
		requestLayout();
	}

	public void setSpanProvider(SpanProvider spanProvider) {
		this.spanProvider = spanProvider;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		// For example, 1080 px / 300 px gives 3 spans. The inner max keeps a zero or negative
		// width from dividing by zero.
		int spans = Math.max(1, getMeasuredWidth() / Math.max(1, columnWidth));
		if (spans != layoutManager.getSpanCount()) layoutManager.setSpanCount(spans);
	}
}
