package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

public final class AcceptanceCallback implements Function1 {
    public final ab.d_2 deferred;

    public final Function1 callback;

    public AcceptanceCallback(ab.d_2 deferred, Function1 callback) {
        this.deferred = deferred;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object o) {
        InstallPlusSdk.EventAcceptance a = (InstallPlusSdk.EventAcceptance) o;
        a.getClass();
        this.deferred.resumeWith(va.i_2.b(a));
        this.callback.invoke(a);
        return va.v_2.a;
    }
}
