/*
 * Non-retryable SdkException with no cause, in the SERVER_PERMANENT category.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

public final class ServerException extends SdkException {
    public ServerException(String str) {
        super(str, null, false, InstallPlusSdk.Error.Category.SERVER_PERMANENT);
    }
}
