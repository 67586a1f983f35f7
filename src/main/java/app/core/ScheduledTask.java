/*
 * Holds an action, a CopyOnWriteArrayList of listeners whose iterators work on a snapshot while
 * entries are added or removed, and an AtomicLong id counter starting at 0.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;

public final class ScheduledTask {
    public final Function0 action;
    public final CopyOnWriteArrayList listeners;
    public final AtomicLong nextId;

    public ScheduledTask(Function0 function0) {
        function0.getClass();
        this.action = function0;
        this.listeners = new CopyOnWriteArrayList();
        this.nextId = new AtomicLong(0L);
    }
}
