/*
 * Draws an interactive HSV colour chooser, with a square for saturation (horizontal) and value
 * (vertical) of the current hue above a horizontal hue strip. The colour lives in the shared hsv
 * array plus a separate alpha. setColor splits an ARGB int into them and getColor joins them
 * again. onSizeChanged lays out the two rectangles, and onDraw paints gradients and markers from
 * the state. onTouchEvent writes the touched position back into hsv, redraws and tells both
 * listeners.
 */
package com.zensavan.utilities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a saturation/value square for the current hue above a hue bar. The alpha is set
 * apart, through setTransparencyLevel.
 */
public class ColorPicker extends View {
	public interface OnColorChangedListener {
		void onColorChanged(ColorPicker colorPicker);
	}

	public interface ContrastListener {
		void onContrastChanged(ColorPicker colorPicker);
	}

	/**
	 * Red appears at both ends so the bar wraps the full hue circle in evenly spaced stops, and
	 * hsv[0]/360 maps straight to a position along the bar.
	 */
	private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

	public OnColorChangedListener listener;
	public ContrastListener contrastListener;

	/**
	 * Hue is in degrees, and saturation and value run from 0 to 1. The initial state is white:
	 * saturation 0, value 1.
	 */
	private final float[] hsv = {0f, 0f, 1f};
	private int alpha = 255;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF square = new RectF();
	private final RectF bar = new RectF();
	private boolean trackingHue;

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinimumHeight((int) (200 * getResources().getDisplayMetrics().density));
	}

	public void setColor(int color, boolean notify) {
		// Alpha is kept apart because colorToHSV fills only the three HSV components.
		alpha = Color.alpha(color);
		Color.colorToHSV(color, hsv);
		invalidate();
		if (notify) notifyChanged();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, hsv);
	}

	public void setTransparencyLevel(int level) {
		alpha = level;
		notifyChanged();
	}

	private void notifyChanged() {
		if (listener != null) listener.onColorChanged(this);
		if (contrastListener != null) contrastListener.onContrastChanged(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example: h = 400 gives a 50px bar from 350 to 400 and a square ending at 325, leaving a
		// 25px gap.
		float barHeight = h / 8f;
		bar.set(0, h - barHeight, w, h);
		square.set(0, 0, w, h - barHeight * 1.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int hue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new LinearGradient(square.left, 0, square.right, 0, Color.WHITE, hue, Shader.TileMode.CLAMP));
		canvas.drawRect(square, paint);
		// The transparent-to-black layer over the white-to-hue layer darkens downward, so value
		// runs from 1 at the top to 0 at the bottom.
		paint.setShader(new LinearGradient(0, square.top, 0, square.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(square, paint);
		paint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(bar, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		// The marker contrasts with what lies under it: black on bright areas, white on dark ones.
		paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
		float r = bar.height() / 2;
		canvas.drawCircle(square.left + hsv[1] * square.width(), square.top + (1 - hsv[2]) * square.height(), r, paint);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(bar.left + hsv[0] / 360f * bar.width(), bar.centerY(), r, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = Math.max(0, Math.min(event.getX(), getWidth()));
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The target is chosen once per gesture on press. A drag that starts below the square
			// keeps steering the hue even if the finger crosses into the square.
			trackingHue = event.getY() > square.bottom;
			// This keeps a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (trackingHue) {
			// Example: x at the right edge gives 360, which is capped to 359.9 so the hue stays
			// under a full turn.
			hsv[0] = Math.min(359.9f, 360f * x / bar.width());
		} else {
			hsv[1] = (x - square.left) / square.width();
			// y is clamped to the square, so dragging above it gives value 1 and below it gives 0.
			hsv[2] = 1 - Math.max(0, Math.min(event.getY() - square.top, square.height())) / square.height();
		}
		invalidate();
		notifyChanged();
		return true;
	}
}
