/*
 * A DataInput extension with no methods of its own, implemented by LittleEndianInputStream.
 */
package app.stream;

import java.io.DataInput;

public interface LittleEndianDataInput extends DataInput {
}
