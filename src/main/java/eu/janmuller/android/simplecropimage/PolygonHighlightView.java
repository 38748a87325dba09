/*
 * Draws a crop frame whose mask is a regular polygon or star, chosen by an index into CORNERS and
 * INNER. createPath places the points on an ellipse inscribed in a given box. createMaskPath dims
 * everything outside that shape on screen, and drawToBitmap clears the pixels outside it in the
 * output bitmap. mapRect always asks the parent mapping to keep the aspect ratio.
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
import android.view.View;

/**
 * Square crop whose mask is a regular shape: 0 pentagon, 1 hexagon, 2 star, 3 triangle,
 * 4 four-point star, 5 rhombus.
 */
public class PolygonHighlightView extends RectHighlightView {
    /**
     * This gives the point count per shape index. An index outside 0 to 5 throws on first use.
     */
    private static final int[] CORNERS = {5, 6, 5, 3, 4, 4};
    /**
     * A value below 1 marks a star: its points alternate between the full radius and this fraction
     * of it.
     */
    private static final float[] INNER = {1F, 1F, 0.4F, 1F, 0.4F, 1F};
    private final int shape;

    public PolygonHighlightView(View context, int shape) {
        super(context);
        this.shape = shape;
    }

    private Path createPath(float left, float top, float width, float height) {
        Path path = new Path();
        boolean star = INNER[shape] < 1F;
        // Example: shape 2 has 5 corners and ratio 0.4, so the path has 10 points, alternating
        // outer and inner.
        int steps = star ? CORNERS[shape] * 2 : CORNERS[shape];
        for (int i = 0; i < steps; i++) {
            // Starting at -90 degrees puts the first point at the top centre.
            double angle = -Math.PI / 2 + 2 * Math.PI * i / steps;
            float k = star && i % 2 == 1 ? INNER[shape] : 1F;
            float x = left + width / 2 + (float) Math.cos(angle) * k * width / 2;
            float y = top + height / 2 + (float) Math.sin(angle) * k * height / 2;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        return path;
    }

    @Override
    protected Path createMaskPath(Canvas canvas, Rect r) {
        Path path = createPath(cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        canvas.save();
        outlinePaint.setColor(0xFFEF04D6);
        // The DIFFERENCE clip limits the dim fill to the area outside the shape, leaving the shape
        // clear.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawRect(r, isFocused() ? focusedPaint : unfocusedPaint);
        canvas.restore();
        return path;
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Paint mask) {
        Canvas canvas = new Canvas(bitmap);
        Rect r = getDisplayRect();
        // The path is built at the origin because the target bitmap covers only the display rect.
        Path path = createPath(0, 0, r.width(), r.height());
        if (mask != null) {
            canvas.drawPath(path, mask);
        }
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        // This clears every pixel outside the shape to transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    @Override
    public void mapRect(Matrix matrix, Rect outRect, RectF inRect, boolean keepAspect) {
        super.mapRect(matrix, outRect, inRect, true);
    }
}
