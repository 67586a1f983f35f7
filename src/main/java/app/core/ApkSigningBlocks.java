/*
 * Reads one value out of an APK's signing block without parsing the whole archive.
 * findChannelValue scans the file tail for the end of central directory record and takes the
 * central directory offset from it. It then checks the 24-byte signing block footer just before
 * that offset, reads the block and walks its length-prefixed ID/value pairs. Every multi-byte
 * field is little-endian and read with the helpers here; each failed check returns null.
 */
package app.core;

import java.io.IOException;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public abstract class ApkSigningBlocks {
    public static final byte[] signingBlockMagic;

    /**
     * Little-endian unsigned 16-bit read; bytes 0x34, 0x12 give 0x1234.
     */
    public static final int readUint16(byte[] bArr, int i) {
        return (bArr[i + 1] & 255) << 8 | (bArr[i] & 255);
    }

    /**
     * Finds the end of central directory record, follows it to the APK Signing Block and returns
     * the value of the pair with ID 987894612, or null if the block or the pair is missing or malformed.
     */
    public static final byte[] findChannelValue(SynchronizedFileReader synchronizedFileReader) {
        long fileLength;
        synchronized (synchronizedFileReader.lock) {
            fileLength = 0L;
            try {
                fileLength = synchronizedFileReader.file.length();
            } catch (IOException unused) {
            }
        }
        // 22 bytes is the smallest possible end record; a failed length read leaves fileLength at
        // 0 and also ends here.
        if (fileLength < 22L) {
            return null;
        }
        // The end record is 22 bytes plus a comment of at most 65535 bytes, so it lies within the
        // last 65557 bytes.
        int searchLength = (int) Math.min(fileLength, 65557L);
        long searchStart = fileLength - searchLength;
        byte[] tail = synchronizedFileReader.readAt(searchStart, searchLength);
        Long centralDirectoryOffset = null;
        if (tail != null) {
            // Scans backwards so the candidate nearest the end is tried first.
            for (int i = searchLength - 22; -1 < i; i--) {
                Long candidate = null;
                // end of central directory record signature
                if ((int) readUint32(tail, i) == 101010256) {
                    long recordOffset = i + searchStart;
                    // The comment length at offset 20 must make the record end exactly at end of
                    // file, which rejects signature bytes that happen to sit inside a comment.
                    if (recordOffset + 22L + readUint16(tail, i + 20) == fileLength) {
                        int diskNumber = readUint16(tail, i + 4);
                        int centralDirectoryDisk = readUint16(tail, i + 6);
                        int entriesOnDisk = readUint16(tail, i + 8);
                        int totalEntries = readUint16(tail, i + 10);
                        long centralDirectorySize = readUint32(tail, i + 12);
                        long offset = readUint32(tail, i + 16);
                        // All-ones values are ZIP64 markers and are refused, as are multi-disk
                        // archives; the central directory must end exactly where the end record
                        // starts.
                        if (entriesOnDisk != 65535 && totalEntries != 65535 && centralDirectorySize != 4294967295L
                                && offset != 4294967295L && diskNumber == 0 && centralDirectoryDisk == 0
                                && entriesOnDisk == totalEntries && offset + centralDirectorySize == recordOffset) {
                            candidate = offset;
                        }
                    }
                }
                if (candidate != null) {
                    centralDirectoryOffset = candidate;
                    break;
                }
            }
        }
        if (centralDirectoryOffset == null) {
            return null;
        }
        long longValue = centralDirectoryOffset;
        // There must be room for the 24-byte footer before the central directory.
        if (longValue < 24L || longValue > fileLength) {
            return null;
        }
        // Footer layout: 8-byte block size at 0, then the 16-byte magic at 8.
        byte[] footer = synchronizedFileReader.readAt(longValue - 24L, 24);
        if (footer == null) {
            return null;
        }
        byte[] bArr = signingBlockMagic;
        if (8 + bArr.length > footer.length) {
            return null;
        }
        for (int i2 = 0; i2 < bArr.length; i2++) {
            if (footer[8 + i2] != bArr[i2]) {
                return null;
            }
        }
        long blockSize = readUint64(footer, 0);
        // The size field counts the block after its leading 8-byte size field: a central directory
        // at 4096 with blockSize 1000 puts the block start at 4096 - 8 - 1000 = 3088.
        long blockStart = (longValue - 8L) - blockSize;
        // A negative blockSize comes from a stored value with its top bit set.
        if (blockSize < 0L || blockStart < 0L || 8L + blockStart > fileLength) {
            return null;
        }
        long blockLength = longValue - blockStart;
        // blockLength is blockSize + 8; the 8 MiB cap bounds the read and keeps the int cast below
        // exact.
        if (blockLength < 24L || blockLength > 8388608L) {
            return null;
        }
        byte[] block = synchronizedFileReader.readAt(blockStart, (int) blockLength);
        // The leading and trailing size fields must agree.
        if (block == null || readUint64(block, 0) != blockSize) {
            return null;
        }
        int length = block.length;
        // Pairs run from just after the leading size field up to the 24-byte footer.
        int pairsEnd = length - 24;
        int offset = 8;
        byte[] bytes = null;
        while (offset < pairsEnd) {
            // The 8-byte length prefix must fit before pairsEnd.
            if (offset > length - 32) {
                return null;
            }
            long pairLength = readUint64(block, offset);
            // pairLength covers the 4-byte ID plus the value, so it is at least 4.
            if (pairLength < 4L || pairLength > 2147483647L) {
                return null;
            }
            int idOffset = offset + 8;
            if (pairLength > pairsEnd - idOffset) {
                return null;
            }
            // For a pair at offset 8 with pairLength 10, the ID sits at 16..19, the value at
            // 20..25, and the next pair starts at 26.
            int next = ((int) pairLength) + idOffset;
            if (((int) readUint32(block, idOffset)) == 987894612) {
                // A second pair with the same ID makes the whole result null.
                if (bytes != null) {
                    return null;
                }
                offset += 12;
                bytes = ArraysKt.copyOfRange(block, offset, next);
            }
            offset = next;
        }
        // Still null if the ID never appeared.
        return bytes;
    }

    /**
     * Little-endian 64-bit read; a value with its top bit set comes back negative.
     */
    public static final long readUint64(byte[] bArr, int i) {
        long j = 0;
        for (int i2 = 0; i2 < 8; i2++) {
            j |= (bArr[i + i2] & 0xFFL) << (i2 * 8);
        }
        return j;
    }

    static {
        byte[] bytes = "APK Sig Block 42".getBytes(Charsets.UTF_8);
        bytes.getClass();
        signingBlockMagic = bytes;
    }

    /**
     * Little-endian unsigned 32-bit read widened to long, so 0xFFFFFFFF stays 4294967295 rather
     * than -1.
     */
    public static final long readUint32(byte[] bArr, int i) {
        long low = (bArr[i] & 0xFFL) | ((bArr[i + 1] & 0xFFL) << 8) | ((bArr[i + 2] & 0xFFL) << 16);
        return ((bArr[i + 3] & 0xFFL) << 24) | low;
    }
}
