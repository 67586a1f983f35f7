/*
 * Base unchecked exception carrying a retryable flag and an error category; the message must be
 * non-null, which is checked after the superclass constructor runs.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

public abstract class SdkException extends RuntimeException {
    public final InstallPlusSdk.Error.Category category;
    public final boolean retryable;

    public SdkException(String str, Throwable exc, boolean z, InstallPlusSdk.Error.Category degradationReason) {
        super(str, exc);
        str.getClass();
        this.retryable = z;
        this.category = degradationReason;
    }
}
