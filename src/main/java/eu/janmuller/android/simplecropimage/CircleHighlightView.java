/*
 * Draws and hit-tests a circular crop area whose radius is half the cropRect width. createMaskPath
 * shades everything outside the circle and returns the circle path. drawHandles puts one indicator
 * on the upper-right 45-degree point of the circle. getHitCode maps a touch to a single flag by
 * its distance from the circle. drawToBitmap clears every pixel outside the circle in a finished
 * crop bitmap.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zensavan.shortcuthelper.R;

public class CircleHighlightView extends HighlightView {

    private Drawable indicator;

    public CircleHighlightView(View context) {
        super(context);

        this.indicator = Drawables.instance.load(R.drawable.indicator_autocrop);
    }

    @Override
    protected void drawHandles(Canvas canvas) {

        int indicatorWidth = this.indicator.getIntrinsicWidth();
        int indicatorHeight = this.indicator.getIntrinsicHeight();
        // This is the offset along each axis from the center to the 45-degree point on the circle,
        // radius times cos(pi/4); for a 200-wide crop that is 100 * 0.7071, which rounds to 71.
        double triangleHypotenuse = (Math.cos(Math.PI / 4) * (this.cropRect.width() / 2d));
        int triangleSide = (int) Math.round(triangleHypotenuse);
        // Subtracting half the indicator size puts the indicator's center, not its corner, on that
        // point.
        int xMargin = (this.cropRect.left + (this.cropRect.width() / 2)) + (triangleSide) - (indicatorWidth / 2);
        int yMargin = (this.cropRect.top + (this.cropRect.height() / 2)) - (triangleSide) - (indicatorHeight / 2);

        this.indicator.setBounds(xMargin, yMargin, xMargin + this.indicator.getIntrinsicWidth(), yMargin + this.indicator.getIntrinsicHeight());
        this.indicator.draw(canvas);
    }

    // Hit flags: 1 none, 2 left, 4 right, 8 top, 16 bottom, 32 inside
    @Override
    public int getHitCode(float x, float y) {
        float hysteresis = 20.0f;

        Rect r = this.getDrawRect();

        float dx = x - r.centerX();
        float dy = y - r.centerY();
        int distanceFromCenter = (int) Math.sqrt(dx * dx + dy * dy);
        int radius = this.cropRect.width() / 2;
        int h;
        // The distance is taken from the center of getDrawRect but compared with half the cropRect
        // width. Example with radius 50: a touch at dx 0, dy -45 is at distance 45, and |45-50| =
        // 5 is within 20, so the larger of |dx| and |dy| picks the side, giving 8. Unlike the
        // rectangle shapes, only one flag is returned.
        if (Math.abs(distanceFromCenter - radius) <= hysteresis) {
            if (Math.abs(dy) > Math.abs(dx)) {
                if (dy < 0) {
                    h = 8;
                } else {
                    h = 16;
                }
            } else {
                if (dx < 0) {
                    h = 2;
                } else {
                    h = 4;
                }
            }
        } else if (distanceFromCenter < radius) {
            h = 32;
        } else {
            h = 1;
        }

        return h;
    }

    @Override
    protected Path createMaskPath(Canvas canvas, Rect r) {

        Path circle = new Path();

        // The clip set below is undone by restore, so later drawing on this canvas is not limited
        // to the area outside the circle.
        canvas.save();

        final float width = this.cropRect.width();
        final float height = this.cropRect.height();

        circle.addCircle(this.cropRect.left + width / 2, this.cropRect.top + height / 2, width / 2, Path.Direction.CW);

        outlinePaint.setColor(0xFFEF04D6);
        canvas.clipPath(circle, Region.Op.DIFFERENCE);
        canvas.drawRect(r, isFocused() ? this.focusedPaint : this.unfocusedPaint);

        canvas.restore();

        return circle;
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Paint mask) {

        Canvas canvas = new Canvas(bitmap);
        Rect r = this.getDisplayRect();

        Path circle = new Path();
        circle.addCircle((float) r.width() / 2, (float) r.height() / 2, (float) r.width() / 2, Path.Direction.CW);

        if (mask != null) {
            canvas.drawPath(circle, mask);
        }

        // Clearing outside the circle after any mask fill makes every pixel beyond it fully
        // transparent.
        canvas.clipPath(circle, Region.Op.DIFFERENCE);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
    }

    @Override
    public void mapRect(Matrix matrix, Rect outRect, RectF inRect, boolean keepAspect) {
        // keepAspect is always passed as true, whatever the caller asked for.
        super.mapRect(matrix, outRect, inRect, true);
    }
}
