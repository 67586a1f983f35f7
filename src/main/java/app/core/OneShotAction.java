/*
 * Runs a callback at most once, on the main thread via MainThread.runOnMain. The fired flag is
 * flipped with compareAndSet when the posted task runs, so among any number of fire and fireWith
 * calls only the first task to run does anything. That task removes this object from the
 * registry's listeners before invoking.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class OneShotAction {
    public final Function0 action;
    public final AtomicBoolean fired;
    public final CallbackRegistry owner;

    public OneShotAction(CallbackRegistry callbackRegistry, Function0 function0) {
        function0.getClass();
        this.owner = callbackRegistry;
        this.action = function0;
        this.fired = new AtomicBoolean(false);
    }

    public static final Unit runOnce(OneShotAction oneShotAction, CallbackRegistry callbackRegistry) {
        if (oneShotAction.fired.compareAndSet(false, true)) {
            // Removed before invoking, so the action runs with this entry already gone from
            // listeners.
            callbackRegistry.listeners.remove(oneShotAction);
            oneShotAction.action.invoke();
        }
        return Unit.INSTANCE;
    }

    public static final Unit runOnceWith(OneShotAction oneShotAction, CallbackRegistry callbackRegistry, Function0 function0) {
        if (oneShotAction.fired.compareAndSet(false, true)) {
            callbackRegistry.listeners.remove(oneShotAction);
            function0.invoke();
        }
        return Unit.INSTANCE;
    }

    public final void fire() {
        CallbackRegistry callbackRegistry = this.owner;
        MainThread.runOnMain(() -> runOnce(this, callbackRegistry));
    }

    /**
     * Spends the single shot on the given function instead of the stored action.
     */
    public final void fireWith(final Function0 function0) {
        function0.getClass();
        CallbackRegistry callbackRegistry = this.owner;
        MainThread.runOnMain(() -> runOnceWith(this, callbackRegistry, function0));
    }
}
