/*
 * Pairs a bitmap with a rotation in degrees and derives from them its displayed size and a matrix
 * that turns the bitmap to fit that size.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {

    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public int getRotation() {
        return rotation;
    }

    public int getDisplayHeight() {

        if (isSwapped()) {
            return bitmap.getWidth();
        } else {
            return bitmap.getHeight();
        }
    }

    public boolean isSwapped() {
        // Odd quarter turns swap width and height: 90/90 = 1 and 270/90 = 3 swap, and 180/90 = 2
        // does not.
        return (rotation / 90 % 2) != 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getDisplayWidth() {

        if (isSwapped()) {
            return bitmap.getHeight();
        } else {
            return bitmap.getWidth();
        }
    }

    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();

        // For a 100x50 bitmap at 90 degrees, the center (50,25) is moved to the origin, rotated,
        // then moved to (25,50), the center of the 50x100 display size. A rotation of 0 returns
        // the identity matrix.
        if (rotation != 0) {
            // Translate the map so the image is centered.
            matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));

            // Rotate the map by the specified value.
            matrix.postRotate(rotation);

            // Move the rotated image back into the visible area.
            matrix.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
        }


        return matrix;
    }
}
