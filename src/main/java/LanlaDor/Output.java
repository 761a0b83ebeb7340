/*
 * A byte sink whose write(byte[]) drops OutputStream's checked IOException by appending through
 * the range write.
 */
package LanlaDor;

import java.io.ByteArrayOutputStream;

/**
 * The byte sink blocks serialize into.
 */
class Output extends ByteArrayOutputStream {

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void writeByte(int b) {
        // Only the low 8 bits of b are kept.
        write(b);
    }

    public byte[] toBytes() {
        return toByteArray();
    }
}
