/*
 * Immutable implementation of the SDK Error interface. It holds a category, a message and a
 * retryable flag, which are returned by the interface getters. The constructor rejects a null
 * category or message by calling getClass on each, which throws NullPointerException.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

public final class SdkError implements InstallPlusSdk.Error {
    public final InstallPlusSdk.Error.Category category;
    public final String message;
    public final boolean retryable;

    public SdkError(InstallPlusSdk.Error.Category category, String message, boolean retryable) {
        category.getClass();
        message.getClass();
        this.category = category;
        this.message = message;
        this.retryable = retryable;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.Error
    public final InstallPlusSdk.Error.Category getCategory() {
        return this.category;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.Error
    public final String getMessage() {
        return this.message;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.Error
    public final boolean getRetryable() {
        return this.retryable;
    }

    /**
     * For example, unknownError() prints as Error(category=UNKNOWN, message=operation failed,
     * retryable=false).
     */
    public final String toString() {
        InstallPlusSdk.Error.Category category = this.category;
        String message = this.message;
        boolean retryable = this.retryable;
        return "Error(category=" + category + ", message=" + message + ", retryable=" + retryable + ")";
    }
}
