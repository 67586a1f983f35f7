package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

public final class NetworkRetryableException extends SdkException {
    /**
     * Every instance carries the flag true and InstallPlusSdk.Error.Category.NETWORK_RETRYABLE.
     */
    public NetworkRetryableException(String message, Exception exc) {
        super(message, exc, true, InstallPlusSdk.Error.Category.NETWORK_RETRYABLE);
    }
}
