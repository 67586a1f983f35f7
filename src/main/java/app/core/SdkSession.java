/*
 * Immutable holder pairing the identity, the SDK configuration and a BlockingFuture for one
 * configured instance; all three fields are set once in the constructor.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

/**
 * State of a configured instance.
 */
public final class SdkSession implements SessionState {
    public final AppKey identity;
    public final InstallPlusSdk.Configuration configuration;
    public final BlockingFuture future;

    public SdkSession(AppKey identity, InstallPlusSdk.Configuration configuration,
            BlockingFuture future) {
        this.identity = identity;
        this.configuration = configuration;
        this.future = future;
    }
}
