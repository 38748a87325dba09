/*
 * Rasterizes icons to one square size taken from the platform's app icon dimension, so drawables
 * of most kinds come back as bitmap drawables of equal size. Layer drawables are passed through
 * untouched. One Canvas and one Rect are reused by every call, so calls must not run at the same
 * time.
 */
package app.storage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;

import com.zensavan.utilities.single.Single;

public class DrawableScaler {
	private final Single host;
	private final int iconWidth;
	private final int iconHeight;
	private final Rect tempBounds = new Rect();
	private final Canvas canvas = new Canvas();

	public DrawableScaler(Single host) {
		this.host = host;
		// The filter clears the dither flag and sets bitmap filtering on every paint drawn through
		// this canvas, so scaled bitmaps are smoothed.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
		// The dimension is in pixels and truncated to int; width copies height, so the output is
		// always square.
		iconHeight = (int) this.host.context.getResources().getDimension(android.R.dimen.app_icon_size);
		iconWidth = iconHeight;
	}

	public Drawable scale(Drawable icon) {
		int width = iconWidth;
		int height = iconHeight;

		// This changes the passed PaintDrawable itself, so its intrinsic size stays at the icon
		// size after the call.
		if (icon instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) icon;
			painter.setIntrinsicWidth(width);
			painter.setIntrinsicHeight(height);
		}
		if (icon instanceof LayerDrawable) {
			return icon;
		}
		// When the dimension resolved to zero or less, the icon comes back as given.
		if (width > 0 && height > 0) {
			Bitmap buffer = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = this.canvas;
			canvas.setBitmap(buffer);
			// Bounds are saved and restored around the draw because setBounds changes the caller's
			// drawable; without the restore it would stay sized to the icon square.
			tempBounds.set(icon.getBounds());
			icon.setBounds(0, 0, width, height);
			icon.draw(canvas);
			icon.setBounds(tempBounds);
			icon = new BitmapDrawable(host.context.getResources(), buffer);
			// Detaching the buffer keeps the shared canvas from holding a bitmap that now belongs
			// to the returned BitmapDrawable.
			canvas.setBitmap(null);
		}
		return icon;
	}
}
