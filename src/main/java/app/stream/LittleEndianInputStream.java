/*
 * Adds little-endian reads, exact skipping and a byte position on top of DataInputStream, whose
 * readInt and readShort stay big-endian. Its single-byte reads reach the wrapped
 * CountingInputStream, which keeps getBytesRead current.
 */
package app.stream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class LittleEndianInputStream extends DataInputStream implements LittleEndianDataInput {
    public LittleEndianInputStream(final CountingInputStream in) {
        super(in);
    }

    /**
     * The first byte read is the lowest: 01 02 03 04 yields 0x04030201. An early end throws
     * EOFException before any combining.
     */
    public int readIntLE() throws IOException {
        final int b0 = this.read();
        final int b2 = this.read();
        final int b3 = this.read();
        final int b4 = this.read();
        if (b0 < 0 || b2 < 0 || b3 < 0 || b4 < 0) {
            throw new EOFException();
        }
        return (b4 << 24) + (b3 << 16) + (b2 << 8) + (b0 << 0);
    }

    public int getBytesRead() {
        return ((CountingInputStream) this.in).getCount();
    }

    /**
     * 0xFF then 0x80 gives 0x80FF, which the short cast turns into -32513.
     */
    public short readShortLE() throws IOException {
        final int b0 = this.read();
        final int b2 = this.read();
        if (b0 < 0 || b2 < 0) {
            throw new EOFException();
        }
        return (short) ((b2 << 8) + (b0 << 0));
    }

    public int skipExact(final int size, boolean exact) throws IOException {
        return StreamUtils.skipStream(this, size, exact);
    }
}
