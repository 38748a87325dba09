/*
 * A color swatch: a rounded rectangle filled with the color given to setColor and outlined in the
 * theme's highlightColor. initPaint, shared by the three constructors, makes one Paint that serves
 * both fill and stroke. It sets the stroke to twice folderMarkLineWidth and sets the rectangle's
 * left and top insets. onDraw sets the right and bottom edges from the current size.
 */
package com.zensavan.shortcuthelper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zensavan.shortcuthelper.R;

public class ViewColorSelector extends View {

	// ---------------------------------------------------------------------------------------------------------------
	// CONSTRUCTION
	// ---------------------------------------------------------------------------------------------------------------

	public ViewColorSelector(Context context) {
		super(context);
		initPaint(context, null);
	}

	public ViewColorSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}

	public ViewColorSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context, attrs);
	}

	/**
	 * The rectangle is inset by half the stroke because a stroke is centered on its path. For
	 * example, a 4 px stroke gives a 2 px inset, which keeps the outline inside the view.
	 */
	private void initPaint(Context context, AttributeSet attrs)
	{
		setBackgroundColor(Color.TRANSPARENT);
		paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);

		strokeWidth = 2 * context.getResources().getDimension(R.dimen.folderMarkLineWidth);
		paint.setStrokeWidth(strokeWidth);
		rect = new RectF();
		rect.left = strokeWidth / 2;
		rect.top = strokeWidth / 2;

		TypedValue cl = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.highlightColor, cl, true);
		// Read once, so the outline keeps the theme color found at construction.
		highlightColor = cl.data;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// DRAWING
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Computed on each draw, so a size change needs no other handling.
		rect.right = getWidth() - strokeWidth / 2;
		rect.bottom = getHeight() - strokeWidth / 2;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		// The corner radii are a fifth of the width and height, using integer division. For
		// example, a 50x40 view gives radii 10 and 8.
		canvas.drawRoundRect(rect, getWidth() / 5, getHeight() / 5, paint);

		// The same Paint is reused, so its style and color must be switched before each pass.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(highlightColor);
		canvas.drawRoundRect(rect, getWidth() / 5, getHeight() / 5, paint);
	}

	// ---------------------------------------------------------------------------------------------------------------
	// FURTHER OPERATIONS
	// ---------------------------------------------------------------------------------------------------------------

	public void setColor(int fillColor)
	{
		// invalidate schedules a redraw with the new fill.
		this.fillColor = fillColor;
		invalidate();
	}

	// ---------------------------------------------------------------------------------------------------------------
	// CONSTANTS AND VARIABLES
	// ---------------------------------------------------------------------------------------------------------------

	private Paint paint;
	private RectF rect;
	private float strokeWidth;
	private int highlightColor;
	private int fillColor;
}
