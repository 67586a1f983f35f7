/*
 * Builds daemon threads named prefix-N, with N counting from 1 per factory, and installs
 * ThreadFailureHandler's handler on each.
 */
package app.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadFactories {
    public static final Thread newNamedThread(String str, AtomicInteger atomicInteger, Runnable runnable) {
        runnable.getClass();
        String name = str + "-" + atomicInteger.incrementAndGet();
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);
        ThreadFailureHandler.installHandler(thread);
        return thread;
    }

    public static final ThreadFactory namedThreadFactory(final String str) {
        final AtomicInteger atomicInteger = new AtomicInteger();
        // One counter is shared by all threads of a factory, so namedThreadFactory("io") names
        // them io-1, io-2 and so on.
        return runnable -> newNamedThread(str, atomicInteger, runnable);
    }
}
