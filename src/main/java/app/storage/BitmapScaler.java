/*
 * Builder-style renderer: the setters only store settings, and build() reads them all at once to
 * draw the source into a fresh ARGB_8888 bitmap. One of setIcon, setAttributeId or setBitmap must
 * run before build(), since build() reads the source's intrinsic size. Because the settings
 * persist, one scaler can render a series of icons that share colour, size and overlay.
 */
package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Renders an icon (drawable resource, theme attribute or bitmap) into a new bitmap: fitted into
 * the size when one is set, then scaled, tinted with the colour and marked with the overlay in its
 * lower right quarter. The settings stay for the next build.
 */
public class BitmapScaler {
	private final Context context;
	/**
	 * Set by the icon setters; build() changes its bounds and colour filter in place.
	 */
	private Drawable source;
	private Integer color;
	private float scale = 1f;
	private int width;
	private int height;
	private int overlayId;

	public BitmapScaler(Context context) {
		this.context = context;
	}

	public void setIcon(int drawableId) {
		// mutate() gives this drawable its own state, so the colour filter and bounds set in
		// build() do not reach other users of the same resource.
		source = context.getDrawable(drawableId).mutate();
	}

	public void setAttributeId(int attr) {
		setIcon(new ThemeAttrCache().getResourceId(context, attr));
	}

	public void setBitmap(Bitmap bitmap) {
		source = new BitmapDrawable(context.getResources(), bitmap);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setOverlayId(int drawableId) {
		overlayId = drawableId;
	}

	public Bitmap build() {
		int w = source.getIntrinsicWidth();
		int h = source.getIntrinsicHeight();
		// Drawables without an intrinsic size (shapes, colours) take the set size.
		if (w <= 0 || h <= 0) {
			w = Math.max(width, 1);
			h = Math.max(height, 1);
		}
		// The fit factor keeps the aspect ratio: a 24x24 icon with size 48x32 and scale 1.5 gets
		// 1.5 * min(2.0, 1.33) = 2.0, so 48x48. The max(1, ...) keeps a tiny factor from asking
		// for an empty bitmap.
		float factor = scale;
		if (width > 0 && height > 0) factor *= Math.min((float) width / w, (float) height / h);
		w = Math.max(1, Math.round(w * factor));
		h = Math.max(1, Math.round(h * factor));

		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		source.setBounds(0, 0, w, h);
		// SRC_IN keeps the icon's alpha and paints it in the colour; a null colour clears any
		// filter left by an earlier build.
		source.setColorFilter(color == null ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		source.draw(canvas);
		if (overlayId != 0) {
			Drawable overlay = context.getDrawable(overlayId);
			overlay.setBounds(w / 2, h / 2, w, h);
			overlay.draw(canvas);
		}
		return result;
	}
}
