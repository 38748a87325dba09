/*
 * Skips input by calling read() once per byte, so a counting stream underneath sees every skipped
 * byte.
 */
package app.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static int skipStream(final InputStream inputStream, final int skipSize, boolean throwOnEof) throws IOException {
        int cnt = 0;
        while (cnt < skipSize && inputStream.read() != -1) {
            ++cnt;
        }

        // Returns the bytes actually skipped: skipping 10 with 4 left returns 4, or throws when
        // throwOnEof is set.
        if (cnt < skipSize && throwOnEof) {
            throw new EOFException("Failed to skip " + skipSize + " bytes in input");
        }
        return cnt;
    }
}
