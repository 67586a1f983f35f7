/*
 * Captures the path of the app's installed APK from ApplicationInfo.sourceDir.
 */
package app.core;

import android.content.Context;

public final class ApkInfo {
    public final String apkPath;

    public ApkInfo(Context context) {
        this.apkPath = context.getApplicationInfo().sourceDir;
    }
}
