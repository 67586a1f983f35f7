package app.core;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

/**
 * Resumes a continuation with the given result, or with the failure when one is present.
 */
public final class ResumeCallback implements Function2 {
    public final Continuation continuation;

    public ResumeCallback(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object result, Object error) {
        Throwable failure = (Throwable) error;
        // A non-null error takes precedence, and the result is then ignored. The continuation is
        // resumed exactly once per invoke.
        if (failure != null) {
            continuation.resumeWith(kotlin.ResultKt.createFailure(failure));
        } else {
            continuation.resumeWith(result);
        }
        return kotlin.Unit.INSTANCE;
    }
}
