/*
 * Reports uncaught throwables of threads passed to installHandler to the replaceable logger,
 * sending only the throwable's simple class name; anything the logger throws is swallowed so
 * reporting cannot fail the thread further.
 */
package app.core;

import kotlin.jvm.functions.Function1;

public abstract class ThreadFailureHandler {

    // Receives failure messages of SDK threads; ignores them by default.
    public static volatile Function1 logger = message -> noopLog((String) message);

    public static final kotlin.Unit noopLog(String msg) {
        return kotlin.Unit.INSTANCE;
    }

    public static final void installHandler(Thread thread) {
        thread.setUncaughtExceptionHandler(ThreadFailureHandler::handleUncaught);
    }

    public static final void handleUncaught(Thread t, Throwable e) {
        try {
            logger.invoke("SDK thread failed: " + e.getClass().getSimpleName());
        } catch (Throwable th) {
        }
    }
}
