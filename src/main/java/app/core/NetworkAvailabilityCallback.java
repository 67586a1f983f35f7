/*
 * Turns network-availability events from Android into flush requests on the owning session
 * manager's retry scheduler.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

/**
 * Requests a "network" delivery flush when a network becomes available, unless the manager is closed.
 */
public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final InstallSessionManager owner;

    public NetworkAvailabilityCallback(InstallSessionManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onAvailable(Network network) {
        // Runs on a system callback thread, so any failure is caught and only logged, never sent
        // on.
        InstallSessionManager manager = this.owner;
        try {
            // The closed flag is checked just before the request, so a manager closed after this
            // check may still get one flush request.
            if (!manager.closed.get()) {
                manager.retryScheduler.requestFlush("network");
            }
        } catch (Throwable failure) {
            try {
                Log.w("InstallPlusSdk", "g05 failed: ".concat(failure.getClass().getSimpleName()));
            } catch (Throwable ignored) {
            }
        }
    }
}
