/*
 * Paints a folder mark as two brackets, using one stroke Paint set up in initPaint. The stroke is
 * folderMarkLineWidth wide and takes the theme's secondaryThemeColor until setColor replaces it.
 * onDraw places the brackets from the current width and height. CollectionCellHolder shows the
 * mark for items without an intent and tints it through setFolderColor. lineWidth and lineLength
 * are static, so all instances share the values loaded by the latest construction.
 */
package com.zensavan.shortcuthelper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zensavan.shortcuthelper.R;

import app.storage.ThemeAttrCache;

/**
 * Draws a pair of square brackets at the left and right edges of the view.
 */
public class ViewFolderMark extends View {

	// ---------------------------------------------------------------------------------------------------------------
	// CONSTRUCTION
	// ---------------------------------------------------------------------------------------------------------------

	public ViewFolderMark(Context context) {
		super(context);
		initPaint(context, null);
	}

	public ViewFolderMark(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}

	public ViewFolderMark(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context, attrs);
	}

	private void initPaint(Context context, AttributeSet attrs)
	{
		setBackgroundColor(Color.TRANSPARENT);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);

		lineWidth = context.getResources().getDimension(R.dimen.folderMarkLineWidth);
		lineLength = context.getResources().getDimension(R.dimen.folderMarkLineLen);

		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(lineWidth);

		ThemeAttrCache cache = new ThemeAttrCache();
		paint.setColor(cache.getColor(context, R.attr.secondaryThemeColor));
	}

	// ---------------------------------------------------------------------------------------------------------------
	// DRAWING
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();

		// Half-width offsets keep the centered strokes inside the view. With lineWidth 4, x is 2
		// and the vertical stroke covers 0..4.
		float x = lineWidth / 2;
		canvas.drawLine(x, lineWidth / 2, x, height - lineWidth / 2, paint);
		// The arms end lineWidth short of lineLength. With lineLength 12 and lineWidth 4, the top
		// arm runs from x=2 to x=10.
		canvas.drawLine(x, lineWidth / 2, x + lineLength - lineWidth, lineWidth / 2, paint);
		canvas.drawLine(x, height - lineWidth / 2, x + lineLength - lineWidth, height - lineWidth / 2, paint);

		// The right bracket mirrors the left one: x is width minus half the stroke, and its arms
		// extend leftward.
		x = width - lineWidth / 2;
		canvas.drawLine(x, lineWidth / 2, x, height - lineWidth / 2, paint);
		canvas.drawLine(x, lineWidth / 2, x - lineLength + lineWidth, lineWidth / 2, paint);
		canvas.drawLine(x, height - lineWidth / 2, x - lineLength + lineWidth, height - lineWidth / 2, paint);
	}

	// ---------------------------------------------------------------------------------------------------------------
	// FURTHER OPERATIONS
	// ---------------------------------------------------------------------------------------------------------------

	public void setColor(int color)
	{
		// Each instance owns its Paint, so the color changes for this mark only.
		paint.setColor(color);
		invalidate();
	}

	// ---------------------------------------------------------------------------------------------------------------
	// CONSTANTS AND VARIABLES
	// ---------------------------------------------------------------------------------------------------------------

	private Paint paint;
	/**
	 * Static, so a construction with another context's dimensions changes them for every instance.
	 */
	private static float lineWidth;
	private static float lineLength;
}
