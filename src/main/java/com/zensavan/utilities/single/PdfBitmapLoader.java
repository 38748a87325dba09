/*
 * Acts as a ThumbnailSource for PDF files. It renders the first page of a PDF into a square
 * ARGB_8888 bitmap and recognises PDFs by MIME type, or by file extension when no type is known.
 * Any failure is logged and gives null.
 */
package com.zensavan.utilities.single;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class PdfBitmapLoader implements ThumbnailProvider.ThumbnailSource{
    @Override
    public Bitmap renderThumbnail(Uri uri, int thumbnailSize, boolean strictSize) {
        Bitmap bitmap = null;
        try
        {
            ParcelFileDescriptor descriptor;
            
            // file: URIs are opened directly and read-only; other schemes go through the content
            // resolver in read mode.
            if("file".equals(uri.getScheme()))
            {
              File target=new File(uri.getPath());
              descriptor=ParcelFileDescriptor.open(target,ParcelFileDescriptor.MODE_READ_ONLY);
            }
            else
            {
              descriptor=app.context.getContentResolver().openFileDescriptor(uri,"r");
            }
            
            if(null!=descriptor)
            {
              // Locks the loader so one instance never runs two renderers at a time.
              synchronized(this)
              {
                PdfRenderer renderer=new PdfRenderer(descriptor);
                if(renderer.getPageCount()>0)
                {
                  int integerSize=thumbnailSize;
                  // The bitmap is thumbnailSize pixels on each side whatever the page shape; with
                  // null clip and transform the page is scaled to fill it.
                  bitmap=Bitmap.createBitmap(integerSize,integerSize,Bitmap.Config.ARGB_8888);
                  
                  PdfRenderer.Page page=renderer.openPage(0);
                  page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                  page.close();
                }
                renderer.close();
              }
            }
        }
        catch(Throwable error)
        {
            // Catches Throwable, so errors such as out-of-memory also return null, or a bitmap
            // already created.
            app.logger.logException("Fail to handle file for pdf bitmap",error);
        }
        return bitmap;
    }
    private Single app;
    public PdfBitmapLoader(Single app){
        this.app=app;
    }
    @Override
    public boolean isPdf(Uri uri) {
        String mime=app.context.getContentResolver().getType(uri);
        // A known MIME type decides the answer; only when it is null does a file: URI fall back to
        // its extension, compared ignoring case, so "Scan.PDF" matches.
        if(mime!=null)
        {
          return "application/pdf".equals(mime);
        }
        else 
        if("file".equals(uri.getScheme()))
        {
          String name=app.utils.getExtension(uri.getPath(),false);
          return "pdf".equalsIgnoreCase(name);
        }
        return false;
    }
}
