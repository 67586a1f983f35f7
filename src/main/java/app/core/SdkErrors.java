/*
 * Turns internal failures into public SDK errors. toInitializationException wraps a startup
 * throwable in an initialization exception, with a category chosen by the throwable's type and the
 * throwable kept as the cause. fromHttpResponse logs an HTTP failure and maps its status, error
 * code and retryable flag to a categorised SdkError.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

public abstract class SdkErrors {

    public static final SdkError closedError() {
        return new SdkError(InstallPlusSdk.Error.Category.CLOSED, "InstallPlusSdk is closed", false);
    }

    /**
     * An existing initialization exception is returned unchanged, so wrapping twice does not nest.
     * Only storage failures can come back retryable, with the flag copied from the
     * StorageException.
     */
    public static final InstallPlusSdk.InitializationException toInitializationException(Throwable th) {
        SdkError sdkError;
        if (th instanceof InstallPlusSdk.InitializationException) {
            return (InstallPlusSdk.InitializationException) th;
        }
        if (th instanceof ConfigurationException) {
            sdkError = new SdkError(InstallPlusSdk.Error.Category.CONFIGURATION, "configuration is invalid", false);
        } else if (th instanceof IllegalInstallStateException) {
            sdkError = new SdkError(InstallPlusSdk.Error.Category.CONFIGURATION_CONFLICT, "initialization conflicts with the existing SDK configuration", false);
        } else if (th instanceof StorageException) {
            sdkError = new SdkError(InstallPlusSdk.Error.Category.STORAGE, "SDK storage initialization failed", ((StorageException) th).retryable);
        } else {
            sdkError = new SdkError(InstallPlusSdk.Error.Category.UNKNOWN, "SDK initialization failed", false);
        }
        return new InstallPlusSdk.InitializationException(sdkError, th);
    }

    public static SdkError unknownError() {
        return new SdkError(InstallPlusSdk.Error.Category.UNKNOWN, "operation failed", false);
    }

    public static final SdkError fromHttpResponse(HttpException httpStatusException, Function1 log) {
        String suffix;
        httpStatusException.getClass();
        log.getClass();
        // The suffix is " (code)" when an error code is present and empty otherwise; it goes into
        // the log line and into every message that appends it.
        if (httpStatusException.errorCode != null) {
            suffix = " (" + httpStatusException.errorCode + ")";
        } else {
            suffix = null;
        }
        if (suffix == null) {
            suffix = "";
        }
        log.invoke("HTTP " + httpStatusException.statusCode + suffix);
        // Status 202 is checked first, so it always becomes a retryable degraded error, whatever
        // its error code.
        if (httpStatusException.statusCode == 202) {
            return new SdkError(InstallPlusSdk.Error.Category.DEGRADED_UNAVAILABLE, "result pending" + suffix, true);
        }
        // Without an error code, every status other than 202, including 401 and 403, becomes a
        // retryable network error.
        if (httpStatusException.errorCode == null) {
            return new SdkError(InstallPlusSdk.Error.Category.NETWORK_RETRYABLE, "service temporarily unavailable", true);
        }
        int statusCode = httpStatusException.statusCode;
        // For example, 401 with code X gives TOKEN_DENIED "request denied (X)". 500 with code X
        // gives NETWORK_RETRYABLE if the exception is retryable, and SERVER_PERMANENT otherwise.
        if (statusCode != 401 && statusCode != 403) {
            if (httpStatusException.retryable) {
                return new SdkError(InstallPlusSdk.Error.Category.NETWORK_RETRYABLE, "service temporarily unavailable" + suffix, true);
            }
            return new SdkError(InstallPlusSdk.Error.Category.SERVER_PERMANENT, "request permanently rejected" + suffix, false);
        }
        return new SdkError(InstallPlusSdk.Error.Category.TOKEN_DENIED, "request denied" + suffix, false);
    }
}
