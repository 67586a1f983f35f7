package app.core;

import kotlin.jvm.functions.Function1;

public final class ErrorContinuation implements Function1 {

    public final ab.d_2 continuation;

    /**
     * The InstallSessionManager argument is not stored.
     */
    public ErrorContinuation(InstallSessionManager installSessionManager, ab.d_2 continuation) {
        this.continuation = continuation;
    }

    // Any failure resumes with the unknown-error install data.
    @Override
    public final Object invoke(Object throwable) {
        // The throwable itself is never inspected.
        this.continuation.resumeWith(va.i_2.b(InstallSessionManager.errorInstallData(SdkErrors.unknownError())));
        return va.v_2.a;
    }
}
