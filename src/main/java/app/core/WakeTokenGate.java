/*
 * Deduplicates wake tokens and reports the parameters carried by their open token. accept records
 * each token in an in-memory in-flight cache, and on its first sighting runGuarded checks a
 * persistent wake_seen table, marks the token there and parses the open token with OpenLinkParser.
 * It then reports either params or a TOKEN_DENIED error. A second cache, seen, gates a
 * verification task run through runner, and failed or rejected tokens are removed from it. Both
 * caches are read and written only under lock.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.MapsKt;

public final class WakeTokenGate {
    public final String appKey;
    public final Function0 clock;
    public final Function2 guard;
    public final Function1 runner;
    public final Function2 verifier;
    /**
     * Tokens already passed to accept; this class never removes entries from it, so repeats return
     * DUPLICATE.
     */
    public final LruFlagCache inFlight = new LruFlagCache();
    /**
     * Tokens whose verification has started; forget removes an entry so that token can be verified
     * again later.
     */
    public final LruFlagCache seen = new LruFlagCache();
    public final Object lock = new Object();
    public final WakeSeenStore storage;

    public WakeTokenGate(String appKey, Function0 clock, Function2 guard, Function1 runner, Function2 verifier, WakeSeenStore storage) {
        this.appKey = appKey;
        this.clock = clock;
        this.guard = guard;
        this.runner = runner;
        this.verifier = verifier;
        this.storage = storage;
    }

    public final AcceptanceState accept(final String openToken, final String token, final Function0 onAlreadySeen, final Function0 reporter) {
        boolean isNew;
        synchronized (this.lock) {
            // A null previous value marks the first sighting, and the lock makes the check and the
            // insert one step.
            isNew = this.inFlight.put(token, Boolean.TRUE) == null;
        }
        if (isNew) {
            // reporter is invoked here to obtain the Function2 that receives the params or the
            // error.
            boolean handled = runGuarded(openToken, token, onAlreadySeen, (Function2) reporter.invoke());
            if (!handled) {
                // When the guard reports not handled, verification is skipped, but the token stays
                // in inFlight.
                return AcceptanceState.CLOSED;
            }
        }
        // A token that fails or is not verified is released so it can be seen again
        if (markSeen(token) && !((Boolean) this.runner.invoke((Function0) () -> {
            boolean verified;
            try {
                verified = ((Boolean) this.verifier.invoke(openToken, token)).booleanValue();
            } catch (Throwable th) {
                forget(token);
                throw th;
            }
            if (!verified) {
                forget(token);
            }
            return Unit.INSTANCE;
        })).booleanValue()) {
            // A false result from runner also releases the token from seen.
            forget(token);
        }
        // A duplicate still reaches verification when an earlier attempt was forgotten from seen.
        return isNew ? AcceptanceState.ACCEPTED : AcceptanceState.DUPLICATE;
    }

    public final boolean markSeen(String token) {
        synchronized (this.lock) {
            LruFlagCache cache = this.seen;
            Boolean bool = Boolean.TRUE;
            return cache.put(token, bool) == null;
        }
    }

    public final void forget(String token) {
        synchronized (this.lock) {
            this.seen.remove(token);
        }
    }

    public final boolean runGuarded(String openToken, String token, Function0 onAlreadySeen, Function2 reporter) {
        // Any failure handed to the guard's error callback is reported as an unknown error with
        // empty params.
        Function0 reportFailure = () -> {
            reporter.invoke(MapsKt.emptyMap(), SdkErrors.unknownError());
            return Unit.INSTANCE;
        };
        return ((Boolean) this.guard.invoke((Function1) cause -> {
            reportFailure.invoke();
            return Unit.INSTANCE;
        }, (Function0) () -> {
            // Wake marks older than seven days do not count
            boolean seenBefore = false;
            // Storage, install-state and SDK exceptions pass through unchanged, anything else is
            // wrapped by StorageErrors.wrapStorageError, and the outer catch then drops them all.
            try {
                long now = ((Number) this.clock.invoke()).longValue();
                try {
                    seenBefore = this.storage.store.database.isWakeSeen(token, now - 604800000L);
                } catch (StorageException e) {
                    throw e;
                } catch (IllegalInstallStateException e) {
                    throw e;
                } catch (SdkException e) {
                    throw e;
                } catch (Exception e) {
                    throw StorageErrors.wrapStorageError("android storage unavailable while reading wake_seen", e);
                }
            } catch (Exception e) {
            }
            // A failed read is swallowed and counts as not seen. A recent mark only runs
            // onAlreadySeen, with no new mark and no parsing.
            if (seenBefore) {
                onAlreadySeen.invoke();
                return Unit.INSTANCE;
            }
            try {
                // A failed write is swallowed too, so parsing still runs; with now at 700000000
                // the cutoff passed is 95200000.
                long now = ((Number) this.clock.invoke()).longValue();
                try {
                    this.storage.store.database.markWakeSeen(token, now, now - 604800000L);
                } catch (StorageException e) {
                    throw e;
                } catch (IllegalInstallStateException e) {
                    throw e;
                } catch (SdkException e) {
                    throw e;
                } catch (Exception e) {
                    throw StorageErrors.wrapStorageError("android storage unavailable while writing wake_seen", e);
                }
            } catch (Exception e) {
            }
            // Parsing uses the current clock time: a ParamsHolder reports its params with no
            // error, a NullPlaceholder reports TOKEN_DENIED with empty params, and any other
            // marker type throws NoWhenBranchMatchedException.
            EvidenceMarker marker = OpenLinkParser.parseOpenLink(openToken, this.appKey, ((Number) this.clock.invoke()).longValue());
            if (marker instanceof ParamsHolder) {
                reporter.invoke(((ParamsHolder) marker).params, null);
            } else {
                if (!(marker instanceof NullPlaceholder)) {
                    throw new NoWhenBranchMatchedException();
                }
                reporter.invoke(MapsKt.emptyMap(), new SdkError(InstallPlusSdk.Error.Category.TOKEN_DENIED, "wake token denied (invalid_open_token)", false));
            }
            return Unit.INSTANCE;
        })).booleanValue();
    }
}
