/*
 * Bridges an event-acceptance callback to a coroutine: when invoked with the acceptance result, it
 * resumes the waiting continuation first and then passes the same result to a second callback,
 * returning Unit.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class AcceptanceCallback implements Function1 {
    public final Continuation deferred;

    public final Function1 callback;

    public AcceptanceCallback(Continuation deferred, Function1 callback) {
        this.deferred = deferred;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object o) {
        InstallPlusSdk.EventAcceptance a = (InstallPlusSdk.EventAcceptance) o;
        a.getClass();
        this.deferred.resumeWith(a);
        this.callback.invoke(a);
        return kotlin.Unit.INSTANCE;
    }
}
