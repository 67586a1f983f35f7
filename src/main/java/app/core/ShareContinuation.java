/*
 * Two-argument callback that resumes a suspended coroutine from a share result or an error: a
 * non-null share resumes it with success and wins even if an error is also given; otherwise the
 * error is wrapped in OperationException and delivered as a failure.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class ShareContinuation implements Function2 {

    public final Continuation continuation;

    public ShareContinuation(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object shareOrNull, Object errorOrNull) {
        InstallPlusSdk.PreparedShare share = (InstallPlusSdk.PreparedShare) shareOrNull;
        InstallPlusSdk.Error error = (InstallPlusSdk.Error) errorOrNull;
        if (share != null) {
            this.continuation.resumeWith(share);
            return kotlin.Unit.INSTANCE;
        }
        // When both arguments are null, this throws IllegalStateException and does not resume the
        // continuation.
        if (error == null) {
            kotlin.jvm.internal.Intrinsics.throwIllegalState("Required value was null.");
            return null;
        }
        InstallPlusSdk.OperationException ex = new InstallPlusSdk.OperationException(error, null);
        // createFailure marks the value as failed, so the awaiting coroutine throws ex when it
        // resumes.
        this.continuation.resumeWith(kotlin.ResultKt.createFailure(ex));
        return kotlin.Unit.INSTANCE;
    }
}
