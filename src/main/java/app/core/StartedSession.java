/*
 * Immutable holder of a running SDK: the app key and configuration it started with, the public
 * InstallPlusSdk, its InstallSessionManager runtime and the startup BlockingFuture. All fields are
 * final and set only in the constructor.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

/**
 * State of a started SDK: the instance, its runtime and the startup future it completed.
 */
public final class StartedSession implements SessionState {
    public final AppKey appKey;
    public final InstallPlusSdk.Configuration configuration;
    public final InstallPlusSdk sdk;
    public final InstallSessionManager session;
    public final BlockingFuture future;

    public StartedSession(AppKey appKey, InstallPlusSdk.Configuration configuration, InstallPlusSdk sdk,
            InstallSessionManager session, BlockingFuture future) {
        this.appKey = appKey;
        this.configuration = configuration;
        this.sdk = sdk;
        this.session = session;
        this.future = future;
    }
}
