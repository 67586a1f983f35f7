/*
 * Serializes close and positioned reads on one RandomAccessFile through a private lock, so a seek
 * and the read after it are never split by another thread.
 */
package app.core;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class SynchronizedFileReader {

    public final RandomAccessFile file;
    public final Object lock;

    public SynchronizedFileReader(RandomAccessFile file) {
        this.file = file;
        this.lock = new Object();
    }

    public final void close() {
        synchronized (this.lock) {
            try {
                this.file.close();
            } catch (IOException e) {
            }
        }
    }

    // Returns null for negative arguments, reads past the end or I/O errors.
    public final byte[] readAt(long offsetBytes, int byteCount) {
        synchronized (this.lock) {
            if (offsetBytes < 0 || byteCount < 0) {
                return null;
            }
            try {
                // Example: for a 100-byte file, offset 90 with count 10 returns ten bytes, while
                // offset 95 with count 10 returns null; a count of 0 inside the file returns an
                // empty array.
                if (offsetBytes + byteCount <= this.file.length()) {
                    byte[] buf = new byte[byteCount];
                    this.file.seek(offsetBytes);
                    this.file.readFully(buf);
                    return buf;
                }
            } catch (IOException e) {
                return null;
            }
            return null;
        }
    }
}
