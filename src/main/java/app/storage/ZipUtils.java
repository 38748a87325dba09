/*
 * Writes the given files into one zip archive at dest, each stored as a flat entry named after its
 * last path segment. Any exception prints its stack trace and the method returns false; on either
 * path the finally block closes all three streams quietly.
 */
package app.storage;

import com.zensavan.utilities.single.Single;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public static boolean zipFiles(ArrayList<File> files, File dest) {
        FileOutputStream dest2 = null;
        ZipOutputStream out = null;
        BufferedInputStream origin = null;
        try {
            int BUFFER = 2048;
            dest2 = new FileOutputStream(dest);
            out = new ZipOutputStream(new BufferedOutputStream(dest2));
            byte data[] = new byte[BUFFER];

            for(int i = 0; i < files.size(); i++) {
                File in = files.get(i);
                String fullPath = in.getAbsolutePath();
                FileInputStream fi = new FileInputStream(fullPath);
                origin = new BufferedInputStream(fi, BUFFER);
                // Two files with the same name would give duplicate entries, which ZipOutputStream
                // rejects with an exception, so the method returns false.
                String entryName = fullPath.substring(fullPath.lastIndexOf("/") + 1);

                ZipEntry entry = new ZipEntry(entryName);
                out.putNextEntry(entry);
                int count;
                // Copies in chunks of up to 2048 bytes; the next putNextEntry call closes the
                // current entry.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            Single.instance.utils.closeQuietly(origin);
            Single.instance.utils.closeQuietly(out);
            Single.instance.utils.closeQuietly(dest2);
        }
    }
}
