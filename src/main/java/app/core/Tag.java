package app.core;

/**
 * Signs a digest by attestation; signDigest calls it.
 */
public interface Tag {
    ErrorPayload attest(byte[] digest);
}
