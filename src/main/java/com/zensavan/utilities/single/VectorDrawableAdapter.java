package com.zensavan.utilities.single;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

/**
 * Drawable handling for API 21+, with support for rendering VectorDrawable into a bitmap.
 */
@TargetApi(21)
public class VectorDrawableAdapter extends FreeSpaceChecker
{
    public VectorDrawableAdapter(Single single)
    {
        super(single);
    }

    @Override
    public Drawable getDrawable(int id)
    {
        // Context.getDrawable(int) exists from API 21, which matches this class's @TargetApi(21).
        return host.context.getDrawable(id);
    }

    /**
     *
     * @param drawable      object to convert
     * @param logicalWidth  desired width of the result, 0 to use the intrinsic size
     * @param logicalHeight desired height of the result, 0 to use the intrinsic size
     * @return bitmap with the drawable rendered into it
     */
    @Override
    public Bitmap drawableToBitmap(Drawable drawable, int logicalWidth, int logicalHeight)
    {
        if (drawable instanceof VectorDrawable)
        {
            int width;
            int height;

            // If either requested side is 0, both sides come from the intrinsic size, so one side
            // cannot be fixed while the other follows.
            if (logicalWidth == 0 || logicalHeight == 0)
            {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
            }
            else
            {
                width = logicalWidth;
                height = logicalHeight;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the bitmap before drawing, or the vector is drawn at its own
            // bounds instead of filling the bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        // Any other drawable type goes through the parent conversion.
        return super.drawableToBitmap(drawable, logicalWidth, logicalHeight);
    }
}
