/*
 * Turns a VectorDrawable into a bitmap icon: a rounded square filled with the tint colour, with
 * the vector drawn inset on top. Any other drawable is returned unchanged.
 */
package com.zensavan.utilities.single;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

public class VectorIconRounder extends PermissionRequester {

  public VectorIconRounder(Single root)
  {
    super(root);
  }
    
  @Override
  public Drawable tintDrawable(Drawable drawable,int tint)
  {
    if(drawable instanceof VectorDrawable)
    {
        final int size = getIconSize(0);         
        Bitmap canvasBitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);

        Canvas canvas=new Canvas(canvasBitmap);
        Paint paint = new Paint();
        paint.setColor(tint);
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        
        // The corner radius is one fifth of the side, e.g. 100 px gives a 20 px radius.
        final float cornerSize=size/5.0f;
        canvas.drawRoundRect(new RectF(0,0,size,size),cornerSize,cornerSize,paint);

        // The vector is inset by half the radius on every side, e.g. 10 px, so it covers 10 to 90
        // of a 100 px square.
        float inPixelsOld=cornerSize/2.0f;
        float inPixelsSize=size-inPixelsOld;
        // setBounds changes the bounds of the drawable the caller passed in, and they stay set
        // after this method returns.
        drawable.setBounds(Math.round(inPixelsOld),Math.round(inPixelsOld),Math.round(inPixelsSize),Math.round(inPixelsSize));
        drawable.draw(canvas);

        // The result is a new BitmapDrawable built with null resources, not the drawable that was
        // passed in.
        drawable=new BitmapDrawable(null,canvasBitmap);
    }
    return drawable;
  }
   
}
