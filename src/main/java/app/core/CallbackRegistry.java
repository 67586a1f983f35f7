/*
 * Keeps a thread-safe set of listener actions and runs each new one at once if the enabled check
 * already passes. Each register call wraps the listener in a OneShotAction tied to this registry,
 * then adds it to the shared set, then asks enabledCheck whether to fire it now.
 */
package app.core;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;

public final class CallbackRegistry {
    /**
     * Consulted on every register call, so it should be cheap; its result is cast to Boolean, so
     * it must return one.
     */
    public final Function0 enabledCheck;
    public final Set listeners;

    public CallbackRegistry(Function0 enabledCheck) {
        this.enabledCheck = enabledCheck;
        // A set backed by ConcurrentHashMap lets threads add and remove actions without an outside
        // lock.
        Set setNewSetFromMap = Collections.newSetFromMap(new ConcurrentHashMap());
        this.listeners = setNewSetFromMap;
    }

    public final OneShotAction register(Function0 listener) {
        OneShotAction action = new OneShotAction(this, listener);
        // The action joins the set before it may fire, so it is tracked even if firing now throws.
        this.listeners.add(action);
        if (((Boolean) this.enabledCheck.invoke()).booleanValue()) {
            action.fire();
        }
        return action;
    }
}
