package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function2;

/**
 * Resumes the continuation with the share if present, otherwise with a failure wrapping the error.
 */
public final class ShareContinuation implements Function2 {

    public final ab.d_2 continuation;

    public ShareContinuation(ab.d_2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object shareOrNull, Object errorOrNull) {
        InstallPlusSdk.PreparedShare share = (InstallPlusSdk.PreparedShare) shareOrNull;
        InstallPlusSdk.Error error = (InstallPlusSdk.Error) errorOrNull;
        if (share != null) {
            this.continuation.resumeWith(va.i_2.b(share));
            return va.v_2.a;
        }
        // When both arguments are null, xc.d_2.a gets the message and this method does not resume
        // the continuation.
        if (error == null) {
            xc.d_2.a("Required value was null.");
            return null;
        }
        InstallPlusSdk.OperationException ex = new InstallPlusSdk.OperationException(error, null);
        this.continuation.resumeWith(va.i_2.b(va.j_2.a(ex)));
        return va.v_2.a;
    }
}
