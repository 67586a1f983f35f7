/*
 * A single method that maps the bytes of a digest to an ErrorPayload; signDigest relies on it.
 */
package app.core;

/**
 * Signs a digest by attestation; signDigest calls it.
 */
public interface Attester {
    ErrorPayload attest(byte[] digest);
}
