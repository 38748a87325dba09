/*
 * Declares thumbnail loading by Uri and size, naming and bitmap lookup, with ErrorReporter
 * callbacks that receive a sender and a message. ThumbnailSource is the per-format renderer that
 * PdfBitmapLoader implements.
 */
package com.zensavan.utilities.single;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ThumbnailProvider {
    public interface ThumbnailSource
    {
        Bitmap renderThumbnail(Uri uri, int thumbnailSize, boolean strictSize);
        boolean isPdf(Uri uri);
    }
    
    public interface ErrorReporter { void report(Object sender,String errorMessage); }
    
    void release(ErrorReporter errorReporter);
    Bitmap loadThumbnail(Uri uri,int thumbnailSize);

    String getNameFor(Uri uri,Object holder,ErrorReporter errorHandler);
    Bitmap getBitmap(ErrorReporter errorReporter,String id);
}
