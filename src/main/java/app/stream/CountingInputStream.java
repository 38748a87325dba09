/*
 * Wraps an input stream and tallies the bytes its reads actually deliver, so a reader layered on
 * top can report how far it has got.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {
    /**
     * Running total. End-of-stream results add nothing, and the inherited read(byte[]) goes
     * through the three-argument read, so bulk reads are counted too.
     */
    private int count;

    public CountingInputStream(final InputStream in) {
        super(in);
    }

    public int getCount() {
        return this.count;
    }

    @Override
    public int read() throws IOException {
        final int result = super.read();
        if (result != -1) {
            ++this.count;
        }
        return result;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int result = super.read(b, off, len);
        if (result > 0) {
            this.count += result;
        }
        return result;
    }
}
