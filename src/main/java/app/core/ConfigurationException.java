/*
 * Non-retryable SdkException in the CONFIGURATION category; the message must be non-null.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

public final class ConfigurationException extends SdkException {
    public ConfigurationException(String str, Exception exc) {
        super(str, exc, false, InstallPlusSdk.Error.Category.CONFIGURATION);
        str.getClass();
    }
}
