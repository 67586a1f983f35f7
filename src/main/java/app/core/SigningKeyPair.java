/*
 * Pairs a private key with a byte array. Both are stored as given, with no copying.
 */
package app.core;

import java.security.PrivateKey;

public final class SigningKeyPair {
    public final PrivateKey privateKey;
    public final byte[] signingBytes;

    public SigningKeyPair(PrivateKey privateKey, byte[] signingBytes) {
        this.privateKey = privateKey;
        this.signingBytes = signingBytes;
    }
}
