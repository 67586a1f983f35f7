/*
 * Lets only one operation per non-null key be in flight at a time. claimAndRun records the key in
 * the shared inFlightKeys map before handing the work to the gate. finish drops the key only for a
 * terminal error, so non-terminal failures keep the key claimed. Null keys skip tracking and
 * always run.
 */
package app.core;

import attribution.AttributionError;

import kotlin.jvm.functions.Function1;

public abstract class KeyGuard {
    public static final boolean claimAndRun(RequestGate gate, ReceiverHolder inflight, String key, Function1 onSdk, Function1 onFailure) {
        boolean claim;
        gate.getClass();
        inflight.getClass();
        onSdk.getClass();
        onFailure.getClass();
        // A null key is never tracked; any other key may only be in flight once.
        if (key == null) {
            claim = true;
        } else {
            synchronized (inflight.inFlightKeys) {
                // put returns null only when the key was absent, so a second claim of the same key
                // returns false without running.
                claim = inflight.inFlightKeys.put(key, Boolean.TRUE) == null;
            }
        }
        if (!claim) {
            return false;
        }
        gate.acquire(onSdk, it -> finish(inflight, key, onFailure, (AttributionError) it));
        return true;
    }

    public static final kotlin.Unit finish(ReceiverHolder inflight, String key, Function1 onFailure, AttributionError it) {
        it.getClass();
        if (it.isTerminal()) {
            if (key == null) {
                inflight.getClass();
            } else {
                synchronized (inflight.inFlightKeys) {
                    inflight.inFlightKeys.remove(key);
                }
            }
        }
        onFailure.invoke(it);
        return kotlin.Unit.INSTANCE;
    }
}
