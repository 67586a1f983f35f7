package app.core;

import attribution.AttributionError;

import kotlin.jvm.functions.Function1;

public abstract class KeyGuard {
    public static final boolean claimAndRun(RequestGate gate, ReceiverHolder inflight, String key, Function1 json, Function1 deferred) {
        boolean claim;
        gate.getClass();
        inflight.getClass();
        json.getClass();
        deferred.getClass();
        // A null key is never tracked; any other key may only be in flight once.
        if (key == null) {
            claim = true;
        } else {
            synchronized (inflight.listener) {
                claim = inflight.listener.put(key, Boolean.TRUE) == null;
            }
        }
        if (!claim) {
            return false;
        }
        gate.acquire(json, it -> finish(inflight, key, deferred, (AttributionError) it));
        return true;
    }

    public static final kotlin.Unit finish(ReceiverHolder inflight, String key, Function1 deferred, AttributionError it) {
        it.getClass();
        if (it.isTerminal()) {
            if (key == null) {
                inflight.getClass();
            } else {
                synchronized (inflight.listener) {
                    inflight.listener.remove(key);
                }
            }
        }
        deferred.invoke(it);
        return kotlin.Unit.INSTANCE;
    }
}
