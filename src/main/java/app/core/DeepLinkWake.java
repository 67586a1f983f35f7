/*
 * Warns when no Activity in the app can receive a wake URL for a given scheme. wake plugs the real
 * package-manager lookup and the Android log into tryWakeScheme, which takes both as functions.
 * wake always passes the static wakeFlag, so after the first warning every later wake call stays
 * silent.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

public abstract class DeepLinkWake {
    public static final AtomicBoolean wakeFlag = new AtomicBoolean();

    public static final void wake(Context appContext, String scheme) {
        scheme.getClass();
        tryWakeScheme(scheme, wakeFlag, url -> hasBrowsableActivity(appContext, (String) url), message -> warn((String) message));
    }

    public static final kotlin.Unit warn(String message) {
        message.getClass();
        Log.w("InstallPlusSdk", message);
        return kotlin.Unit.INSTANCE;
    }

    // Reports a missing wake-scheme handler at most once while the flag stays set.
    public static final void tryWakeScheme(String scheme, AtomicBoolean flag, Function1 hasReceiver, Function1 log) {
        scheme.getClass();
        flag.getClass();
        hasReceiver.getClass();
        log.getClass();
        try {
            if (!((Boolean) hasReceiver.invoke(scheme + "://open/c/x")).booleanValue() && flag.compareAndSet(false, true)) {
                log.invoke("No Activity in this app handles the wake scheme \"" + scheme + "://\"; declare <data android:scheme=\"" + scheme + "\" /> (lowercase app key, no host) on the wake Activity, or URL-scheme wake will never reach the app");
            }
        } catch (Exception e) {
        }
    }

    public static final boolean hasBrowsableActivity(Context appContext, String scheme) {
        scheme.getClass();
        appContext.getClass();
        // Limiting the query to this package means that handlers in other apps do not count.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(appContext.getPackageName());
        intent.getClass();
        Collection activities = appContext.getPackageManager().queryIntentActivities(intent, 0);
        activities.getClass();
        return !activities.isEmpty();
    }
}
