/*
 * Produces an Android Keystore attestation certificate chain bound to a caller nonce, with retries
 * and a time limit. attest hands each attempt number to attemptGeneration, which calls
 * generateWithTimeout; that starts a daemon worker running runGeneration and waits on a latch. The
 * worker sweeps leftover evidence keys on attempt 0, then generateChain creates a P-256 signing
 * key whose attestation challenge is the nonce, reads its chain as DER bytes and deletes the key.
 * Failures carry an empty list and a code such as generation_failed, unsupported or timeout.
 */
package app.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;


import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class AttestationKeyGenerator implements Attester {

    /**
     * Called once per retry by attest; the nonce is the same on every attempt.
     */
    public static final ResultFlag attemptGeneration(AttestationKeyGenerator generator, byte[] nonceBytes,
            int attempt) {
        // Stale evidence keys are swept before the first attempt only.
        boolean shouldClean = attempt == 0;
        return generator.generateWithTimeout(nonceBytes, shouldClean);
    }

    /**
     * Returns the chain in keystore order, leaf first, each certificate DER-encoded; the leaf
     * certifies a key whose attestation challenge is nonceBytes.
     */
    public static ResultFlag generateChain(String alias, byte[] nonceBytes) {
        try {
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(nonceBytes)
                    .build();

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            kpg.initialize(spec);
            kpg.generateKeyPair();

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null) {
                return new ResultFlag(new ErrorPayload(CollectionsKt.emptyList(), "generation_failed", null, 0), 0);
            }
            if (chain.length < 2) {
                // A single certificate is reported as unsupported.
                return new ResultFlag(new ErrorPayload(CollectionsKt.emptyList(), "unsupported", null, 0), 0);
            }

            List<byte[]> der = new ArrayList<>(chain.length);
            for (Certificate cert : chain) {
                der.add(cert.getEncoded());
            }
            if (der.isEmpty()) {
                return new ResultFlag(new ErrorPayload(CollectionsKt.emptyList(), "generation_failed", null, 0), 0);
            }

            return new ResultFlag(new ErrorPayload(der), 0);
        } catch (Throwable t) {
            // Any throwable becomes a result through mapKeystoreFailure; the finally block still
            // deletes the key.
            return DeviceEnvironmentKt.mapKeystoreFailure(t, error -> toErrorInfo((Throwable) error));
        } finally {
            // The key is only needed for its certificate chain; always delete it.
            try {
                // A new keystore handle is opened here; cleanup errors are swallowed so they never
                // replace the result already chosen.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(alias);
            } catch (Throwable cleanupErr) {
            }
        }
    }

    public static final ErrorInfo toErrorInfo(Throwable it) {
        return null;
    }

    /**
     * Deletes every entry whose alias starts with the evidence prefix (case-sensitive match). A
     * failing delete skips that alias; a failure opening the keystore ends the sweep silently.
     */
    public static void deleteEvidenceAliases() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Copy the aliases into a list before deleting entries.
            Enumeration<String> aliases = keyStore.aliases();
            for (String alias : Collections.list(aliases)) {
                if (StringsKt.startsWith(alias, "installplus.evidence.", false)) {
                    try {
                        keyStore.deleteEntry(alias);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Drives generation through retryWithBackoff, which supplies each attempt number and decides
     * the retry policy.
     */
    public final ErrorPayload attest(byte[] nonceBytes) {
        return DeviceEnvironmentKt.retryWithBackoff(attempt -> attemptGeneration(this, nonceBytes, (Integer) attempt));
    }

    /**
     * Blocks the caller for up to 10 seconds (10000 ms). On time-out it returns a timeout result
     * while the worker keeps running; otherwise it returns what the worker stored, which stays
     * generation_failed if the worker counted down without storing.
     */
    public final ResultFlag generateWithTimeout(byte[] nonceBytes, boolean shouldClean) {
        // A unique alias per attempt, so a worker still running after a
        // timeout only deletes its own key.
        String alias = "installplus.evidence." + UUID.randomUUID();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<ResultFlag> resultRef = new AtomicReference<>(new ResultFlag(new ErrorPayload(CollectionsKt.emptyList(), "generation_failed", null, 0), 0));

        Runnable task = () -> runGeneration(shouldClean, this, resultRef, alias, nonceBytes, latch);
        Thread thread = new Thread(task, "acmekit-evidence-key");
        // As a daemon, a worker stuck in the keystore after a timeout does not keep the JVM alive.
        thread.setDaemon(true);
        ThreadFailureHandler.installHandler(thread);
        thread.start();

        boolean completed;
        try {
            completed = latch.await(10000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The InterruptedException is rethrown unchanged although this method declares no
            // checked exception.
            throw sneakyThrow(e);
        }
        return completed ? resultRef.get() : new ResultFlag(new ErrorPayload(CollectionsKt.emptyList(), "timeout", null, 0));
    }

    /**
     * The sweep runs before generation on this one thread, so it cannot remove the key this
     * attempt creates under the same prefix. Because only attempt 0 sweeps, later attempts never
     * delete a key an earlier timed-out worker still uses. countDown sits in finally so the caller
     * is released even if a step throws.
     */
    public static final void runGeneration(
            boolean shouldClean,
            AttestationKeyGenerator self,
            AtomicReference<ResultFlag> resultRef,
            String alias,
            byte[] nonceBytes,
            CountDownLatch latch) {
        try {
            if (shouldClean) {
                deleteEvidenceAliases();
            }
            resultRef.set(generateChain(alias, nonceBytes));
        } finally {
            latch.countDown();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
