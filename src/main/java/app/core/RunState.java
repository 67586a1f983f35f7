/*
 * Pairs an atomic counter starting at zero with a volatile closed flag shared across threads.
 */
package app.core;

import java.util.concurrent.atomic.AtomicInteger;

public final class RunState {
    public final AtomicInteger counter = new AtomicInteger(0);
    public volatile boolean closed;
}
