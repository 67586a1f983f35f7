/*
 * Keeps, in static fields shared process-wide, the first launch intent that carries a data URI and
 * was not relaunched from history. Once pendingIntent is set or consumed is true, later intents
 * are ignored.
 */
package app.core;

import android.content.Intent;

public final class LaunchIntentHolder {
    public static final LaunchIntentHolder instance = new LaunchIntentHolder();
    public static Intent pendingIntent = null;

    public static boolean consumed = false;

    public final synchronized void captureLaunchIntent(Intent intent) {
        // skip intents relaunched from history
        if (!consumed && pendingIntent == null && intent != null && intent.getData() != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            pendingIntent = intent;
        }
    }
}
