/*
 * Keeps a crop selection in image pixels and maps it through a copied image matrix to a screen
 * rectangle for drawing. Drag deltas are scaled back to image units to move or resize the
 * selection, and the result is kept inside the image bounds. mapRect must run first: until it
 * does, draw and setMatrix do nothing, and most other methods need its fields. Subclasses supply
 * the handles, the mask path, the hit codes and the bitmap drawing.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Crop overlay drawn over the image. cropArea is in image pixels; matrix maps it to the screen
 * rect cropRect. Hit codes: 1 none, 2 left, 4 right, 8 top, 16 bottom, 32 move.
 */
public abstract class HighlightView {
    /**
     * Grow codes are single bits, so handleMotion tests them with masks and a combined code such
     * as 2|8 = 10 moves both the left and top edges.
     */
    static final int GROW_NONE = 1, GROW_LEFT = 2, GROW_RIGHT = 4, GROW_TOP = 8, GROW_BOTTOM = 16, MOVE = 32;

    protected final View owner;
    protected Rect cropRect = new Rect();
    protected final Paint outlinePaint = new Paint();
    protected final Paint focusedPaint = new Paint();
    protected final Paint unfocusedPaint = new Paint();
    private RectF cropArea;
    private Rect imageRect;
    private Matrix matrix;
    private boolean keepAspect;
    private float aspect;
    private boolean focused;

    public HighlightView(View owner) {
        this.owner = owner;
        focusedPaint.setARGB(125, 50, 50, 50);
        unfocusedPaint.setARGB(125, 50, 50, 50);
        outlinePaint.setStrokeWidth(3F);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
    }

    protected abstract void drawHandles(Canvas canvas);

    protected abstract Path createMaskPath(Canvas canvas, Rect viewRect);

    public abstract int getHitCode(float x, float y);

    public abstract void drawToBitmap(Bitmap bitmap, Paint stroke);

    /**
     * The matrix is copied, so later changes to the caller's matrix take effect only through
     * setMatrix. The crop RectF is stored as given, and handleMotion edits it in place. The aspect
     * is fixed from the starting crop.
     */
    public void mapRect(Matrix imageMatrix, Rect imageRect, RectF crop, boolean keepAspect) {
        this.matrix = new Matrix(imageMatrix);
        this.imageRect = imageRect;
        this.cropArea = crop;
        this.keepAspect = keepAspect;
        this.aspect = crop.width() / crop.height();
        cropRect = computeLayout();
    }

    public void copyFrom(HighlightView other) {
        if (other != null && other.matrix != null) {
            mapRect(other.matrix, other.imageRect, new RectF(other.cropArea), other.keepAspect);
        }
    }

    /**
     * Reuses the copied matrix and recomputes the screen rectangle.
     */
    void setMatrix(Matrix imageMatrix) {
        if (matrix != null) {
            matrix.set(imageMatrix);
            cropRect = computeLayout();
        }
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    public Rect getDrawRect() {
        return computeLayout();
    }

    /**
     * The casts truncate, so a left edge of 10.7 becomes 10.
     */
    public Rect getCropRect() {
        return new Rect((int) cropArea.left, (int) cropArea.top, (int) cropArea.right, (int) cropArea.bottom);
    }

    public Rect getDisplayRect() {
        Rect r = getCropRect();
        return new Rect(0, 0, r.width(), r.height());
    }

    public Bitmap createCropBitmap() {
        Rect r = getDisplayRect();
        return Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
    }

    void draw(Canvas canvas) {
        if (matrix == null) {
            return;
        }
        Rect viewRect = new Rect();
        owner.getDrawingRect(viewRect);
        Path path = createMaskPath(canvas, viewRect);
        canvas.drawPath(path, outlinePaint);
        if (focused) {
            drawHandles(canvas);
        }
    }

    void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        // Scale factors from screen to image pixels: a crop 200 image pixels wide drawn 400 pixels
        // wide gives kx 0.5, so a 10 pixel drag moves it 5 image pixels.
        float kx = cropArea.width() / r.width(), ky = cropArea.height() / r.height();
        if (edge == MOVE) {
            cropArea.offset(dx * kx, dy * ky);
            // The first offset pushes the crop right or down if it passes the left or top edge.
            // The next pushes it left or up if it passes the right or bottom edge.
            cropArea.offset(Math.max(0, imageRect.left - cropArea.left), Math.max(0, imageRect.top - cropArea.top));
            cropArea.offset(Math.min(0, imageRect.right - cropArea.right), Math.min(0, imageRect.bottom - cropArea.bottom));
        } else if (edge != GROW_NONE) {
            // The sign flips for the left and top edges, so dragging them outward gives a positive
            // value. growBy then widens both sides by that amount.
            dx = (edge & (GROW_LEFT | GROW_RIGHT)) == 0 ? 0 : dx * kx * ((edge & GROW_LEFT) != 0 ? -1 : 1);
            dy = (edge & (GROW_TOP | GROW_BOTTOM)) == 0 ? 0 : dy * ky * ((edge & GROW_TOP) != 0 ? -1 : 1);
            growBy(dx, dy);
        }
        cropRect = computeLayout();
        owner.invalidate();
    }

    private void growBy(float dx, float dy) {
        // With a fixed aspect, the horizontal change drives the vertical one: dx 10 at aspect 2
        // gives dy 5.
        if (keepAspect) {
            if (dx != 0) {
                dy = dx / aspect;
            } else {
                dx = dy * aspect;
            }
        }
        RectF r = new RectF(cropArea);
        // Caps growth at the image width: a width of 300 in a 320-wide image limits dx 20 to 10.
        if (dx > 0 && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2F;
            if (keepAspect) dy = dx / aspect;
        }
        if (dy > 0 && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2F;
            if (keepAspect) dx = dy * aspect;
        }
        r.inset(-dx, -dy);
        // The minimum height follows the aspect, so the size floor keeps the ratio.
        float minWidth = 25F, minHeight = keepAspect ? minWidth / aspect : minWidth;
        if (r.width() < minWidth) r.inset(-(minWidth - r.width()) / 2F, 0F);
        if (r.height() < minHeight) r.inset(0F, -(minHeight - r.height()) / 2F);
        r.offset(Math.max(0, imageRect.left - r.left), Math.max(0, imageRect.top - r.top));
        r.offset(Math.min(0, imageRect.right - r.right), Math.min(0, imageRect.bottom - r.bottom));
        cropArea.set(r);
    }

    /**
     * Maps the image-space crop to screen space and rounds each edge to the nearest pixel.
     */
    private Rect computeLayout() {
        RectF r = new RectF(cropArea);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
}
