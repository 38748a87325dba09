/*
 * Handles a plain rectangular crop area. createMaskPath shades the four strips of r around
 * cropRect and returns cropRect as a path. drawHandles centers one handle drawable on the midpoint
 * of each edge. getHitCode reports every edge within 20 px of a touch as OR-ed flags.
 * createCropBitmap supplies an empty bitmap the size of the display rect, and drawToBitmap only
 * paints the mask over the whole of it, clearing no pixels.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zensavan.shortcuthelper.R;

public class RectHighlightView extends HighlightView {

    private Drawable widthHandle = Drawables.instance.load(R.drawable.camera_crop_width);
    private Drawable heightHandle = Drawables.instance.load(R.drawable.camera_crop_height);

    public RectHighlightView(View context) {
        super(context);
    }

    @Override
    public Bitmap createCropBitmap() {

        Rect r = this.getDisplayRect();

        int width = r.width();
        int height = r.height();

        // ARGB_8888 keeps an alpha channel, and no pixels are filled here.
        Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return croppedImage;
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        int left = this.cropRect.left + 1;
        int right = this.cropRect.right + 1;
        int top = this.cropRect.top + 4;
        int bottom = this.cropRect.bottom + 3;
        // The half sizes center each handle on its point; with integer division an odd size such
        // as 15 gives 7, so the drawn bounds are 14 wide.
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
        
        // An edge counts only when the touch also lies within the rectangle's span on the other
        // axis, widened by the hysteresis, so a point far along an edge's line does not grab that
        // edge.
        boolean verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
        boolean horizontalCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);
        
        // Flag 1 stays set under any edge flags, and edges combine. With r = (0,0,100,100), a
        // touch at (5,50) gives 1|2 = 3, and a touch at (5,5) gives 1|2|8 = 11.
        if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
            h = 2|1;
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
        // The inside test runs only when no edge matched. It uses int-truncated coordinates, and
        // contains excludes the right and bottom edges.
        if (h == 1) {
            if (r.contains((int)x, (int)y)) {
                h = 32;
            }
        }
        
        return h;
    }

    @Override
    protected Path createMaskPath(Canvas canvas, Rect r) {

        Path path = new Path();

        // The top and bottom strips span the full width of r, while the left and right strips fill
        // only the band between them, so no area is shaded twice.
        Rect top = new Rect(r.left, r.top, r.right, this.cropRect.top);

        // A strip of zero or negative size is skipped, as when the crop touches or passes an edge
        // of r.
        if (top.width() > 0 && top.height() > 0) {
            canvas.drawRect(top, isFocused() ? this.focusedPaint : this.unfocusedPaint);
        }

        Rect bottom = new Rect(r.left, this.cropRect.bottom, r.right, r.bottom);

        if (bottom.width() > 0 && bottom.height() > 0) {
            canvas.drawRect(bottom, isFocused() ? this.focusedPaint : this.unfocusedPaint);
        }

        Rect left = new Rect(r.left, top.bottom, this.cropRect.left, bottom.top);

        if (left.width() > 0 && left.height() > 0) {
            canvas.drawRect(left, isFocused() ? this.focusedPaint : this.unfocusedPaint);
        }

        Rect right = new Rect(this.cropRect.right, top.bottom, r.right, bottom.top);

        if (right.width() > 0 && right.height() > 0) {
            canvas.drawRect(right, isFocused() ? this.focusedPaint : this.unfocusedPaint);
        }

        // No clip is set in this method, so the canvas needs no save and restore.
        path.addRect(new RectF(this.cropRect), Path.Direction.CW);
        outlinePaint.setColor(0xFFFF8A00);

        return path;
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Paint mask) {

        // Without a mask paint the bitmap is left untouched.
        if (mask != null) {
            Canvas canvas = new Canvas(bitmap);
            Rect r = this.getDisplayRect();
            Path path = new Path();

            path.addRect(0, 0, r.width(), r.height(), Path.Direction.CW);
            canvas.drawPath(path, mask);
        }
    }
}
