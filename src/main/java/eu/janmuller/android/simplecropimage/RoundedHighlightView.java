/*
 * Handles a crop area shaped as a rectangle with rounded corners whose radii are one fifth of its
 * width and height. Handle drawing and hit testing match the rectangular variant: four handles at
 * the edge midpoints and OR-ed edge flags within 20 px. createMaskPath shades r outside the
 * rounded shape and returns that shape. drawToBitmap rebuilds the same shape in bitmap
 * coordinates, optionally fills it with the mask, and clears every pixel outside it.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zensavan.shortcuthelper.R;

public class RoundedHighlightView extends HighlightView {

    private Drawable widthHandle = Drawables.instance.load(R.drawable.camera_crop_width);
    private Drawable heightHandle = Drawables.instance.load(R.drawable.camera_crop_height);

    /**
     * Protected, so only this package or a subclass can create it.
     */
    protected RoundedHighlightView(View context) {
        super(context);
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        int left = this.cropRect.left + 1;
        int right = this.cropRect.right + 1;
        int top = this.cropRect.top + 4;
        int bottom = this.cropRect.bottom + 3;
        // Halving the intrinsic sizes centers each handle on its edge midpoint.
        int widthWidth = this.widthHandle.getIntrinsicWidth() / 2;
        int widthHeight = this.widthHandle.getIntrinsicHeight() / 2;
        int heightHeight = this.heightHandle.getIntrinsicHeight() / 2;
        int heightWidth = this.heightHandle.getIntrinsicWidth() / 2;
        int centerX = ((this.cropRect.right - this.cropRect.left) / 2) + this.cropRect.left;
        int centerY = ((this.cropRect.bottom - this.cropRect.top) / 2) + this.cropRect.top;
        this.widthHandle.setBounds(left - widthWidth, centerY - widthHeight, left + widthWidth, centerY + widthHeight);
        this.widthHandle.draw(canvas);
        this.widthHandle.setBounds(right - widthWidth, centerY - widthHeight, right + widthWidth, centerY + widthHeight);
        this.widthHandle.draw(canvas);
        this.heightHandle.setBounds(centerX - heightWidth, top - heightHeight, centerX + heightWidth, top + heightHeight);
        this.heightHandle.draw(canvas);
        this.heightHandle.setBounds(centerX - heightWidth, bottom - heightHeight, centerX + heightWidth, bottom + heightHeight);
        this.heightHandle.draw(canvas);
    }

    // Hit flags: 1 none, 2 left, 4 right, 8 top, 16 bottom, 32 inside
    @Override
    public int getHitCode(float x, float y) {
        Rect r = this.getDrawRect();
        float hysteresis = 20.0f;
        int h;

        boolean verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
        boolean horizontalCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);

        // Example with r = (0,0,100,100): a touch at (95,98) is within 20 of both the right and
        // bottom edges, giving 1|4|16 = 21. At (50,50) no edge matches, so the inside test returns
        // 32.
        if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
            h = 2 | 1;
        } else {
            h = 1;
        }
        if ((Math.abs(r.right - x) < hysteresis) && verticalCheck) {
            h |= 4;
        }
        if ((Math.abs(r.top - y) < hysteresis) && horizontalCheck) {
            h |= 8;
        }
        if ((Math.abs(r.bottom - y) < hysteresis) && horizontalCheck) {
            h |= 16;
        }
        if (h == 1) {
            if (r.contains((int) x, (int) y)) {
                h = 32;
            }
        }

        return h;
    }

    @Override
    protected Path createMaskPath(Canvas canvas, Rect r) {

        Path path = new Path();

        // save and restore bracket the DIFFERENCE clip, so the drawRect shades only outside the
        // rounded shape and later drawing is not limited.
        canvas.save();

        final float width = this.cropRect.width();
        final float height = this.cropRect.height();
        // The corner radii scale with the crop: a 200x100 crop gets corners of 40 by 20.
        final float rx = width / 5;
        final float ry = height / 5;

        path.addRoundRect(new RectF(this.cropRect.left, this.cropRect.top, this.cropRect.left + width, this.cropRect.top + height), rx, ry, Path.Direction.CW);

        outlinePaint.setColor(0xFFFF8A00);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawRect(r, isFocused() ? this.focusedPaint : this.unfocusedPaint);

        canvas.restore();

        return path;
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Paint mask) {

        Canvas canvas = new Canvas(bitmap);
        Rect r = this.getDisplayRect();

        int width = r.width();
        int height = r.height();

        Path path = new Path();
        // The radii here use integer division, so a width of 203 gives a radius of 40.
        path.addRoundRect(new RectF(0, 0, width, height), width / 5, height / 5, Path.Direction.CW);

        if (mask != null) {
            canvas.drawPath(path, mask);
        }

        // Clearing outside the path after the optional mask fill leaves the cut-off corners
        // transparent.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }
}
