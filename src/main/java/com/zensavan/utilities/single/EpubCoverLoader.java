/*
 * Finds and decodes a cover image inside an EPUB zip for renderThumbnail, and tells whether a URI
 * is an EPUB. loadCover streams the archive once. It reads the package-file path from
 * META-INF/container.xml and parses that package file for a declared cover, whether the package
 * file comes before or after the container. Meanwhile it remembers any image whose name contains
 * "cover" and the largest image seen. Because a ZipInputStream only moves forward, decodeEntry
 * then opens the archive a second time to decode the chosen entry and scale it. Both passes open
 * the URI through openZip.
 */
package com.zensavan.utilities.single;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.storage.ThumbnailLoader;

public class EpubCoverLoader implements ThumbnailProvider.ThumbnailSource {
    private Single app;
    private Pattern coverPattern;
    private Pattern imagePattern;

    public EpubCoverLoader(Single app) {
        this.app = app;
    }

    private Bitmap loadCover(Uri uri, int width, boolean isDebug) throws IOException {
        ZipInputStream zin = openZip(uri);

        if (zin == null) {
            return null;
        }
        // Both patterns are compiled together on the first loadCover call; findCoverPath uses
        // imagePattern and is only reached after this point.
        if (imagePattern == null) {
            coverPattern = Pattern.compile(".*cover.*\\.(jpg|jpeg|png)", Pattern.CASE_INSENSITIVE);
            imagePattern = Pattern.compile("^.*\\.(jpg|jpeg|png)$", Pattern.CASE_INSENSITIVE);
        }

        ZipEntry ze;
        // Three candidates in falling priority: userPath from the package file's manifest, then
        // coverPath from an entry name containing cover (the last such entry wins), then
        // largestPath as the biggest image by reported size.
        String name, rootFile = null, userPath = null, coverPath = null, largestPath = null;
        // Package files met before container.xml names the root are buffered here by entry name,
        // because their stream is gone once the loop moves on.
        HashMap<String, InputStream> rootLinks = new HashMap<>();
        long maxLength = 0;

        while ((ze = zin.getNextEntry()) != null) {
            name = ze.getName();
            if ("META-INF/container.xml".equals(name)) {
                try {
                    rootFile = findRootFile(zin);
                    // container.xml can come after the package file, in which case the buffered
                    // copy is parsed now; any parse failure is swallowed and leaves userPath null.
                    if (rootLinks.get(rootFile) != null) {
                        userPath = findCoverPath(rootLinks.get(rootFile), rootFile);
                    }
                } catch (Exception e) {
                    // Nothing to do
                }
            } else if (rootFile != null && rootFile.equals(name)) {
                try {
                    // The package file comes after container.xml here, so it is parsed straight
                    // from the current entry's stream.
                    userPath = findCoverPath(zin, rootFile);
                } catch (Exception e) {
                    // Nothing to do
                }
            } else if (name.endsWith(".opf") && rootFile == null) {
                // Only .opf entries seen while the root is still unknown are buffered.
                rootLinks.put(name, readAll(zin));
            } else if (userPath == null && coverPattern.matcher(name).find()) {
                // Reached only while no manifest cover is known; for example
                // OEBPS/images/Cover.JPG matches because the pattern ignores case.
                coverPath = name;
            } else if (coverPath == null && userPath == null && imagePattern.matcher(name).find() && ze.getSize() > maxLength) {
                maxLength = ze.getSize();
                largestPath = name;
            }
        }
        zin.close();

        // Fallback order: a manifest cover, then a name containing cover, then the largest image;
        // if all three are null the method returns null.
        if (userPath == null) {
            if (coverPath != null) {
                userPath = coverPath;
            } else {
                userPath = largestPath;
            }
        }

        if (userPath != null) {
            // A second pass over the archive is needed because zin has already been read to its
            // end and closed.
            return decodeEntry(uri, userPath, width, isDebug);
        }
        return null;
    }

    /**
     * Returns null when the file or content cannot be opened. File URIs are opened by path and all
     * others through the content resolver in read mode; the AutoCloseInputStream closes the
     * descriptor when the zip stream is closed.
     */
    private ZipInputStream openZip(Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            if ("file".equals(uri.getScheme())) {
                parcelFileDescriptor = ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                parcelFileDescriptor = app.context.getContentResolver().openFileDescriptor(uri, "r");
            }
        } catch (FileNotFoundException e) {
            // Nothing to do
        }

        if (parcelFileDescriptor != null) {
            ParcelFileDescriptor.AutoCloseInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            return new ZipInputStream(fis);
        }
        return null;
    }

    /**
     * Scans the whole archive for an entry whose name equals path exactly, and if several match,
     * the last one decoded wins. Returns null when nothing matches or BitmapFactory cannot decode
     * the data, otherwise the bitmap scaled by ThumbnailLoader.scaleBitmap to width.
     */
    private Bitmap decodeEntry(Uri uri, String path, int width, boolean isDebug) throws IOException {
        ZipInputStream zin = openZip(uri);

        if (zin == null) {
            return null;
        }

        Bitmap ret = null;
        ZipEntry ze;

        while ((ze = zin.getNextEntry()) != null) {
            if (path.equals(ze.getName())) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                ret = BitmapFactory.decodeStream(zin, null, options);
                if (ret != null) {
                    ret = ThumbnailLoader.scaleBitmap(app, ret, width, isDebug);
                }
            }
        }
        zin.close();

        return ret;
    }

    /**
     * Copies the rest of the current entry into memory, since reads from a ZipInputStream stop at
     * the entry's end, so the bytes can be parsed after the loop has moved past that entry.
     */
    private InputStream readAll(ZipInputStream zin) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        app.utils.copy(zin, baos);
        InputStream is = new ByteArrayInputStream(baos.toByteArray());
        return is;
    }

    /**
     * Returns the full-path attribute, or null when no rootfile tag appears before END_DOCUMENT.
     * Namespace awareness makes getName return the local name, so a prefixed tag still matches.
     */
    private String findRootFile(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser pullParser = factory.newPullParser();
        String rootFile = null;

        pullParser.setInput(in, null);

        // The first "rootfile" element wins
        int eventType;
        do {
            eventType = pullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return rootFile;
            }
        } while (eventType != XmlPullParser.START_TAG || !"rootfile".equals(pullParser.getName()));
        rootFile = pullParser.getAttributeValue(null, "full-path");

        return rootFile;
    }

    /**
     * Parses an OPF package: a meta element with name="cover" sets coverType from its content, and
     * the first matching manifest item ends the parse. The href is resolved against the package
     * file's folder, so root OEBPS/content.opf with href images/c.jpg gives OEBPS/images/c.jpg,
     * while a root with no folder, such as content.opf, yields the href alone.
     */
    private String findCoverPath(InputStream in, String rootFile) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser pullParser = factory.newPullParser();
        String coverType = null, manifestID, manifestProps, manifestPath;
        String path = null;
        boolean documentEnded = false;
        boolean inManifest = false;

        pullParser.setInput(in, null);
        while (!documentEnded) {
            switch (pullParser.next()) {
                case XmlPullParser.START_TAG:
                    if ("manifest".equals(pullParser.getName())) {
                        // Without a cover declaration in the metadata the manifest is not searched
                        if (coverType == null) {
                            documentEnded = true;
                        } else {
                            inManifest = true;
                        }
                    } else if (inManifest && "item".equals(pullParser.getName())) {
                        // <item id="cover" href="cover3.jpg" media-type="image/jpeg"/>
                        // <item id="titlepage" href="titlepage.xhtml" media-type="application/xhtml+xml"/>
                        manifestID = pullParser.getAttributeValue(null, "id");
                        manifestProps = pullParser.getAttributeValue(null, "properties");
                        manifestPath = pullParser.getAttributeValue(null, "href");
                        boolean isImage = imagePattern.matcher(manifestPath).find();

                        // An item counts if its id equals the declared cover id, or its id
                        // contains cover and its href is a jpg, jpeg or png; properties is tested
                        // the same way. Example: meta content="img1" with item id="img1"
                        // href="p.png" matches on the first test. An item without href makes the
                        // matcher throw, and loadCover's catch swallows that.
                        boolean detected = (manifestID != null && manifestID.equals(coverType))
                                || (manifestID != null && manifestID.contains("cover") && isImage);
                        detected = detected || (manifestProps != null && (manifestProps.equals(coverType) || (manifestProps.contains("cover") && isImage)));

                        if (detected) {
                            documentEnded = true;
                            File rootDir = new File(rootFile).getParentFile();
                            path = new File(rootDir, manifestPath).toString();
                        }
                    } else if ("meta".equals(pullParser.getName())) {
                        String type = pullParser.getAttributeValue(null, "name");
                        if ("cover".equals(type)) {
                            coverType = pullParser.getAttributeValue(null, "content");
                        }
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    documentEnded = true;
                    break;

                default:
                    break;
            }
        }

        return path;
    }

    //--------------------------------------------------------------|
    //                     INTERFACE METHODS                        |
    //--------------------------------------------------------------|
    @Override
    public Bitmap renderThumbnail(Uri uri, int width, boolean isDebug) {
        Bitmap ret;

        // Only IOException is caught and logged here; the result is also null when no image is
        // found or decoding fails.
        try {
            ret = loadCover(uri, width, isDebug);
        } catch (IOException e) {
            app.logger.logException("Fail to open the file for epub bitmap", e);
            ret = null;
        }

        return ret;
    }

    @Override
    public boolean isPdf(Uri uri) {
        String uriType = app.context.getContentResolver().getType(uri);

        // True for the EPUB MIME type when the resolver reports one; otherwise only file: URIs are
        // judged, by getExtension's result.
        if (uriType != null) {
            return "application/epub+zip".equals(uriType);
        } else if ("file".equals(uri.getScheme())) {
            // Passing false for lowerCase makes no difference because the comparison ignores case,
            // so BOOK.EPUB also matches.
            String name = app.utils.getExtension(uri.getPath(), false);
            return "epub".equalsIgnoreCase(name);
        } else {
            return false;
        }
    }
}
