/*
 * Fetches install data from sdk and resumes continuation with a result on each invoke.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

public final
class InstallDataSupplier implements Function0 {

    public final Continuation continuation;
    public final InstallSessionManager sdk;

    public InstallDataSupplier(final InstallSessionManager sdk, final Continuation continuation) {
        this.sdk = sdk;
        this.continuation = continuation;
    }

    @Override
    public final Object invoke() {
        final InstallPlusSdk.InstallData installData = sdk.fetchInstallData(null);
        // When the manager is closed and the fetch reported an error, the caller gets a
        // closed-state error instead; otherwise the fetched data, error or not, is passed on.
        if (sdk.closed.get() && installData.getError() != null) {
            final Continuation continuation = this.continuation;
            continuation.resumeWith(InstallSessionManager.errorInstallData(
                SdkErrors.closedError()
            ));
        }
        else {
            final Continuation continuation2 = this.continuation;
            continuation2.resumeWith(installData);
        }
        return kotlin.Unit.INSTANCE;
    }
}
