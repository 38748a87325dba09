/*
 * Shows a bitmap scaled and centred by a matrix, and draws each HighlightView crop frame over it.
 * fitImage builds the base matrix from the bitmap's rotation, a fit scale and centring offsets. It
 * hands that same matrix to every highlight so the frames line up with the image, and it runs on
 * every layout and whenever a bitmap is set. On a press, touch handling picks the first highlight
 * whose hit test reports a code other than GROW_NONE. It then feeds that highlight incremental
 * moves until release, unless the Dimmable reports itself enabled.
 */
package eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the image fitted into the view and the crop highlights over it; drags move or resize the
 * highlight under the finger.
 */
public class CropImageView extends ImageView {
    /**
     * Highlights are drawn and hit-tested in list order, and on a press the first hit wins.
     */
    public ArrayList<HighlightView> highlightViews = new ArrayList<>();
    private final Matrix baseMatrix = new Matrix();
    private RotatedBitmap bitmap;
    private Dimmable cropInterface;
    private HighlightView motionHighlight;
    /**
     * The hit code from getHitCode is kept for the whole drag and passed back unchanged to
     * handleMotion.
     */
    private int motionEdge;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with setImageMatrix instead of its own
        // scaling.
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropInterface(Dimmable cropInterface) {
        this.cropInterface = cropInterface;
    }

    public void addHighlightView(HighlightView hv) {
        highlightViews.add(hv);
        invalidate();
    }

    public void setBitmap(Bitmap bitmap, boolean resetBase) {
        setRotatedBitmap(new RotatedBitmap(bitmap), resetBase);
    }

    public void setRotatedBitmap(RotatedBitmap bitmap, boolean resetBase) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap.getBitmap());
        fitImage();
    }

    private void fitImage() {
        // Before the first layout the view has zero size. fitImage is then skipped and repeated
        // from onLayout.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float w = bitmap.getDisplayWidth(), h = bitmap.getDisplayHeight();
        // The image is fitted inside the view but never enlarged beyond 3x. Example: a 200x100
        // image in a 1000x800 view gives min(5, 8) = 5, which is capped to 3.
        float scale = Math.min(Math.min(getWidth() / w, getHeight() / h), 3F);
        baseMatrix.set(bitmap.getRotateMatrix());
        baseMatrix.postScale(scale, scale);
        // With scale 3 the image is 600x300, so the offsets are (200, 250).
        baseMatrix.postTranslate((getWidth() - w * scale) / 2F, (getHeight() - h * scale) / 2F);
        setImageMatrix(baseMatrix);
        for (HighlightView hv : highlightViews) {
            hv.setMatrix(baseMatrix);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : highlightViews) {
            hv.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropInterface != null && cropInterface.isEnabled()) {
            // Returning false while the Dimmable is enabled lets touches fall through to other
            // handlers.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (HighlightView hv : highlightViews) {
                    int edge = hv.getHitCode(event.getX(), event.getY());
                    if (edge != HighlightView.GROW_NONE) {
                        motionEdge = edge;
                        motionHighlight = hv;
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlight != null) {
                    // These are deltas since the previous event, so each move is applied only
                    // once.
                    motionHighlight.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing this makes later moves do nothing until a new press hits a highlight.
                motionHighlight = null;
                break;
        }
        return true;
    }
}
