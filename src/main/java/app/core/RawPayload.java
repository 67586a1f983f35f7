/*
 * Challenge result that wraps raw bytes; toString prints only a dash, so its string form never
 * includes the bytes.
 */
package app.core;

public final class RawPayload extends ChallengeResult {
    public final byte[] bytes;

    public RawPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "-";
    }
}
