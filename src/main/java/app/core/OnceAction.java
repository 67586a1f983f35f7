/*
 * Holds a no-argument Kotlin action with an AtomicBoolean, initially false, for marking it
 * started.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class OnceAction {

    public final Function0 action;
    public final AtomicBoolean started;

    public OnceAction(Function0 action) {
        this.action = action;
        this.started = new AtomicBoolean(false);
    }
}
