/*
 * Builds thumbnail bitmaps for FB2 documents from the base64 cover image embedded in the file.
 * renderThumbnail calls decodeCover, which opens the document through openStream and hands the
 * stream to extractCoverData. extractCoverData is a pull-parser state machine: it finds the cover
 * reference in the description's title-info coverpage, then collects the text of the matching
 * binary element. The decoded bytes are turned into a bitmap and scaled by
 * ThumbnailLoader.scaleBitmap. isPdf decides from the MIME type and the extension whether this
 * loader applies. Failures are logged and give a null bitmap.
 */
package com.zensavan.utilities.single;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.storage.ThumbnailLoader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
<FictionBook>
<description>
...info...
<coverpage>
<image xlink:href="#cover.jpg"/>
</coverpage>
</description>
<binary id="cover.jpg" content-type="image/jpeg">encoded data</binary>
</FictionBook>
 */

/**
 * The simplest cover loader for Fb2 files. Loads the base64 cover image embedded in the file.
 * Zipped FB2 files are not handled.
 */
public class Fb2CoverLoader implements ThumbnailProvider.ThumbnailSource {
	private Single app;

	public Fb2CoverLoader(Single app) {
		this.app = app;
	}

	private Bitmap decodeCover(Uri document, int size, boolean crop) throws IOException {
		InputStream stream = openStream(document);
		String data = null;
		if (stream != null) {
			try {
				data = extractCoverData(stream);
			}
			catch (Exception e) {
				app.logger.logException("Fail to parse fb2 file", e);
			}
			// The stream is closed even when parsing failed, because that exception is caught
			// above.
			stream.close();
		}

		if (data != null) {
			// Base64.DEFAULT accepts the line breaks usually present inside the binary element's
			// text.
			byte[] cover = Base64.decode(data, Base64.DEFAULT);
			Bitmap original = BitmapFactory.decodeByteArray(cover, 0, cover.length);
			// decodeByteArray gives null for bytes that are not a recognised image, so no scaling
			// is attempted.
			if (original != null) return ThumbnailLoader.scaleBitmap(app, original, size, crop);
		}
		return null;
	}

	private InputStream openStream(Uri document) {
		ParcelFileDescriptor descriptor = null;
		try {
			// file URIs are opened directly by path, and everything else goes through the content
			// resolver; a missing file leaves the descriptor null.
			if ("file".equals(document.getScheme()) && (document.getPath() != null))
				descriptor = ParcelFileDescriptor.open(new File(document.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
			else descriptor = app.context.getContentResolver().openFileDescriptor(document, "r");
		}
		catch (FileNotFoundException e) {
			// no stream for a missing file
		}
		// The auto-close stream also closes the descriptor when decodeCover closes the stream.
		return descriptor != null? new ParcelFileDescriptor.AutoCloseInputStream(descriptor) : null;
	}

	private String extractCoverData(InputStream stream) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(stream, null);
		String coverId = null;
		StringBuilder base64Data = null;
		boolean foundCover = false;

		// States: 0 before description, 1 inside it, 2 inside title-info, 3 inside coverpage, 4
		// after description looking for binary, 5 inside the cover binary.
		int state = 0, eventType;
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
			String tagName;
			// Stops on the first event after the cover binary closes or after a description
			// without a cover reference.
			if (foundCover) break;

			switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					switch (state) {
						case 0:
							if ("description".equals(tagName)) state = 1;
							continue;
						case 1:
							if ("title-info".equals(tagName)) state = 2;
							continue;
						case 2:
							if ("coverpage".equals(tagName)) state = 3;
							continue;
						case 3:
							if ("image".equals(tagName)) {
								coverId = parser.getAttributeValue(null, "href");
								// Only in-document references starting with '#' can match a
								// binary, so any other href is dropped.
								if (coverId != null && !coverId.startsWith("#")) coverId = null;
							}
							continue;
						case 4:
							if ("binary".equals(tagName)) {
								// The id gets a '#' to compare with the href; matching ignores
								// case, so href "#cover.jpg" matches id "Cover.jpg".
								String id = "#" + parser.getAttributeValue(null, "id");
								if (id.equalsIgnoreCase(coverId)) state = 5;
							}
						default:
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					switch (state) {
						case 5:
							if ("binary".equals(tagName)) foundCover = true;
							break;
						case 3:
							if ("coverpage".equals(tagName)) state = 2;
							break;
						case 2:
							if ("title-info".equals(tagName)) state = 1;
							break;
						case 1:
							if ("description".equals(tagName)) {
								// Without a cover reference no binary can match, so parsing ends
								// here.
								if (coverId == null) foundCover = true;
								state = 4;
							}
						default:
					}
					break;
				case XmlPullParser.TEXT:
					if (state == 5) {
						if (base64Data == null) base64Data = new StringBuilder();
						// The parser may split long text into several TEXT events, so the parts
						// are appended.
						base64Data.append(parser.getText());
					}
					break;
			}
		}
		return base64Data != null? base64Data.toString() : null;
	}

	@Override
	public Bitmap renderThumbnail(Uri document, int size, boolean crop) {
		Bitmap returned;
		try {
			returned = decodeCover(document, size, crop);
		}
		catch (IOException e) {
			app.logger.logException("Fail to open the file for fb2 bitmap", e);
			returned = null;
		}
		return returned;
	}

	@Override
	public boolean isPdf(Uri document) {
		String suffix = null;
		ContentResolver cr = app.context.getContentResolver();
		String type = cr.getType(document);

		if (type != null) {
			// Only a generic or fb2 MIME type leads to the extension check; any other reported
			// type gives false.
			if ("application/octet-stream".equals(type) || "application/fb2".equals(type))
				suffix = app.utils.getExtension(document.getPath(), true);
		}
		else if ("file".equals(document.getScheme())) suffix = app.utils.getExtension(document.getPath(), true);
		// A null suffix, for example when the type did not qualify, gives false.
		return "fb2".equalsIgnoreCase(suffix);
	}
}
