/*
 * Carries a sealed request body together with its related event name, the bytes to sign and the
 * secret used to open the response. The constructor stores the arrays as given, without copying
 * them.
 */
package app.core;

/**
 * A sealed request made by Envelope.encryptRequest, with what decryptResponse needs to open the
 * answer to it.
 */
public final class EncryptedEnvelope {
    public final String relatedEvent;
    public final String body;
    public final byte[] signingBytes;
    public final byte[] secret;

    public EncryptedEnvelope(String relatedEvent, String body, byte[] signingBytes, byte[] secret) {
        this.relatedEvent = relatedEvent;
        this.body = body;
        this.signingBytes = signingBytes;
        this.secret = secret;
    }
}
