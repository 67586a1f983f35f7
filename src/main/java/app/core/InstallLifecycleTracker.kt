/*
 * Keeps one-shot clipboard reads until the current activity has window focus, then fires them on
 * the main thread. Each resume moves a single window-focus listener to the resumed activity's
 * decor view, and a pause of that activity removes it. A focus gain, a new watch or a direct
 * firePending call runs every pending read. stop detaches everything without firing.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ViewTreeObserver

/**
 * Holds the pending one-shot clipboard reads and fires them on the main thread once the current
 * activity has window focus. Lifecycle and focus callbacks arrive on the main thread.
 */
internal class InstallLifecycleTracker(private val application: Application) :
    Application.ActivityLifecycleCallbacks, ViewTreeObserver.OnWindowFocusChangeListener {
    /** A registered read fires at once when an activity already has focus. */
    val registry = CallbackRegistry { hasFocusedActivity() }

    /** The activity whose window focus is watched; main thread only. */
    private var watched: Activity? = null

    init {
        // Registered before the current activity is picked up, so no resume after this point is
        // missed.
        application.registerActivityLifecycleCallbacks(this)
        // An activity resumed before this tracker was built is watched as well.
        MainThread.runOnMain { (ActivityTracker.currentActivity?.get() as? Activity)?.let(::watch) }
    }

    /**
     * False when no current activity is tracked or when it is not an Activity.
     */
    fun hasFocusedActivity(): Boolean =
        (ActivityTracker.currentActivity?.get() as? Activity)?.hasWindowFocus() == true

    /** Fires every pending read when an activity has focus; each runs at most once. */
    fun firePending() {
        if (hasFocusedActivity()) {
            // Each listener is cast to OneShotAction, so only such actions may be registered here.
            registry.listeners.forEach { (it as OneShotAction).fire() }
        }
    }

    /** Unregisters the callbacks and stops ActivityTracker; pending reads stay unfired. */
    fun stop() {
        application.unregisterActivityLifecycleCallbacks(this)
        // The listener is removed on the main thread, the only thread that touches watched.
        MainThread.runOnMain { unwatch() }
        ActivityTracker.instance.requestStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) firePending()
    }

    private fun watch(activity: Activity) {
        // Detaching first keeps a single listener, on the most recently resumed activity.
        unwatch()
        watched = activity
        activity.window?.decorView?.viewTreeObserver?.addOnWindowFocusChangeListener(this)
        // Fires at once when the new activity already has focus, because then no focus change may
        // follow.
        firePending()
    }

    private fun unwatch() {
        // The observer is read again because a detached view's observer is replaced on attach.
        val observer = watched?.window?.decorView?.viewTreeObserver
        if (observer != null && observer.isAlive) observer.removeOnWindowFocusChangeListener(this)
        watched = null
    }

    override fun onActivityResumed(activity: Activity) {
        watch(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // A late pause of an older activity, after a newer one has resumed, leaves the watch on
        // the newer one.
        if (watched === activity) unwatch()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
