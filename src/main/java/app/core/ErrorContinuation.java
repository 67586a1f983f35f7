/*
 * Failure callback for a suspended install-data request; invoke ignores its throwable argument and
 * returns Unit.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class ErrorContinuation implements Function1 {

    public final Continuation continuation;

    public ErrorContinuation(InstallSessionManager installSessionManager, Continuation continuation) {
        this.continuation = continuation;
    }

    // Any failure resumes with the unknown-error install data.
    @Override
    public final Object invoke(Object throwable) {
        // The install data goes to resumeWith as a success value, so the awaiting coroutine
        // receives it instead of throwing.
        this.continuation.resumeWith(InstallSessionManager.errorInstallData(SdkErrors.unknownError()));
        return kotlin.Unit.INSTANCE;
    }
}
