/*
 * Tracks activity lifecycle for the whole process through one singleton and shared static fields.
 * register resets the shared state, bumps generation and subscribes to callbacks. 300 ms later, on
 * the main thread, onRegistrationSettled marks the tracker ready and sets state.closed when no
 * lifecycle callback was counted in that window and isForeground() reports true. Every callback
 * except onActivitySaveInstanceState increments state.counter, and resumed activities are kept
 * weakly as currentActivity. requestStop unregisters at once when ready; otherwise the settle step
 * does it by checking stopRequested.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

import kotlin.Unit;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static final ActivityTracker instance = new ActivityTracker();
    public static final RunState state = new RunState();
    /**
     * A weak reference, so the tracker does not keep a resumed activity from being garbage
     * collected; onActivityPaused clears it when that activity pauses.
     */
    public static volatile WeakReference currentActivity = null;
    public static volatile boolean ready = false;
    public static boolean stopRequested = false;
    public static Application application = null;
    /**
     * Incremented by each register call; a delayed settle task acts only if the value it captured
     * still equals this.
     */
    public static int generation = 0;

    public final synchronized void register(final Application application) {
        // Null check: throws NullPointerException before any state is touched.
        application.getClass();
        // A repeated register call does not leave the earlier subscription active.
        unregisterCallbacks();
        RunState runState = state;
        runState.counter.set(0);
        runState.closed = false;
        currentActivity = null;
        ready = false;
        stopRequested = false;
        // Bumping generation before registering turns any settle task still pending from an
        // earlier call into a no-op, even if registration below fails.
        final int i = generation + 1;
        generation = i;
        try {
            application.registerActivityLifecycleCallbacks(this);
        } catch (Exception unused) {
            // On failure application stays null and no settle task is posted, so ready stays
            // false.
            return;
        }
        ActivityTracker.application = application;
        MainThread.postDelayed(300L, () -> onRegistrationSettled(i));
    }

    public static final Unit onRegistrationSettled(int i) {
        try {
            synchronized (instance) {
                // ignore callbacks from an earlier registration
                if (i == generation) {
                    RunState runState = state;
                    boolean foreground = DeviceInfoCollector.INSTANCE.isForeground();
                    // Example: if no activity was created, started or resumed during the 300 ms,
                    // counter is still 0, so closed follows the foreground flag; a single resume
                    // makes counter nonzero and closed false.
                    runState.closed = runState.counter.get() == 0 && foreground;
                    ready = true;
                    // A stop requested before readiness is carried out here.
                    if (stopRequested) {
                        unregisterCallbacks();
                    }
                }
            }
        } catch (Throwable th) {
            try {
                // Only the exception's class name is logged.
                Log.w("InstallPlusSdk", "g12 failed: ".concat(th.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }
        return Unit.INSTANCE;
    }

    public final synchronized void requestStop() {
        stopRequested = true;
        // Before the settle step ready is false, so unregistering is left to
        // onRegistrationSettled.
        if (ready) {
            unregisterCallbacks();
        }
    }

    /**
     * Not synchronized itself; each call in this class runs while holding the instance lock.
     */
    public static final void unregisterCallbacks() {
        Application application2 = application;
        if (application2 != null) {
            try {
                application2.unregisterActivityLifecycleCallbacks(instance);
            } catch (Exception unused) {
            }
        }
        // Cleared even when unregistering threw, so a later call does nothing.
        application = null;
    }

    /**
     * Always counts one event; currentActivity is replaced only when z is true and activity is
     * non-null.
     */
    public static final void trackResumed(Activity activity, boolean z) {
        try {
            state.counter.incrementAndGet();
            if (activity != null && z) {
                currentActivity = new WeakReference(activity);
            }
        } catch (Throwable th) {
            try {
                Log.w("InstallPlusSdk", "g13 failed: ".concat(th.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        activity.getClass();
        try {
            LaunchIntentHolder holder = LaunchIntentHolder.instance;
            Intent intent = activity.getIntent();
            synchronized (holder) {
                // A null bundle means a fresh creation rather than a restore from saved state, so
                // only then is the launch intent offered for capture.
                if (bundle == null) {
                    holder.captureLaunchIntent(intent);
                }
            }
            // Runs for every creation, restored or not, with the bundle passed along.
            EntryPointTracker.INSTANCE.recordEntry(activity.getIntent(), bundle);
        } catch (Throwable th) {
            try {
                Log.w("InstallPlusSdk", "g15 failed: ".concat(th.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }
        // Counted even when the capture above threw.
        trackResumed(null, false);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        activity.getClass();
        trackResumed(null, false);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        activity.getClass();
        try {
            // Pausing counts as an event, and currentActivity is cleared only if it still points
            // at this activity, so a newer resumed activity is kept.
            state.counter.incrementAndGet();
            WeakReference weakReference = currentActivity;
            if ((weakReference != null ? (Activity) weakReference.get() : null) == activity) {
                currentActivity = null;
            }
        } catch (Throwable th) {
            try {
                Log.w("InstallPlusSdk", "g14 failed: ".concat(th.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPostResumed(Activity activity) {
        activity.getClass();
        // Both this and onActivityResumed count, so one resume adds two to counter when both
        // callbacks are delivered.
        trackResumed(activity, true);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        activity.getClass();
        trackResumed(activity, true);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Not counted as an event; only null-checks its arguments.
        activity.getClass();
        bundle.getClass();
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        activity.getClass();
        trackResumed(null, false);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        activity.getClass();
        trackResumed(null, false);
    }
}
