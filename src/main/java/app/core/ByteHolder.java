/*
 * Wraps a non-null byte array, storing it without copying.
 */
package app.core;

public final class ByteHolder {
    public final byte[] data;

    public ByteHolder(byte[] bArr) {
        bArr.getClass();
        this.data = bArr;
    }
}
