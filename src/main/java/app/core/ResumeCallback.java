package app.core;

import kotlin.jvm.functions.Function2;

import ab.d_2;

/**
 * Resumes a continuation with the given result, or with the failure when one is present.
 */
public final class ResumeCallback implements Function2 {
    public final d_2 continuation;

    public ResumeCallback(d_2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object result, Object error) {
        Throwable failure = (Throwable) error;
        // A non-null error takes precedence, and the result is then ignored. The continuation is
        // resumed exactly once per invoke.
        if (failure != null) {
            continuation.resumeWith(va.i_2.b(va.j_2.a(failure)));
        } else {
            continuation.resumeWith(va.i_2.b(result));
        }
        return va.v_2.a;
    }
}
