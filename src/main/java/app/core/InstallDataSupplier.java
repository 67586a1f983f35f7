package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function0;

public final
class InstallDataSupplier implements Function0 {

    public final ab.d_2 continuation;
    public final InstallSessionManager sdk;

    public InstallDataSupplier(final InstallSessionManager sdk, final ab.d_2 continuation) {
        this.sdk = sdk;
        this.continuation = continuation;
    }

    @Override
    public final Object invoke() {
        final InstallPlusSdk.InstallData installData = sdk.fetchInstallData(null);
        // Once the manager is closed, an error result is replaced by the closed error, while data
        // without an error is still delivered. The continuation is resumed exactly once.
        if (sdk.closed.get() && installData.getError() != null) {
            final ab.d_2 continuation = this.continuation;
            continuation.resumeWith(va.i_2.b(InstallSessionManager.errorInstallData(
                SdkErrors.closedError()
            )));
        }
        else {
            final ab.d_2 continuation2 = this.continuation;
            continuation2.resumeWith(va.i_2.b(installData));
        }
        return va.v_2.a;
    }
}
