/*
 * Wraps a callback that takes a string into a Function1 that receives an
 * InstallPlusSdk.EventAcceptance and passes the fixed string on only when the event was accepted.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public abstract class AcceptanceCallbacks {
    public static final Function1 acceptedCallback(String str, Function1 callback) {
        return new Function1() {
            public final Object invoke(Object obj) {
                InstallPlusSdk.EventAcceptance acceptance = (InstallPlusSdk.EventAcceptance) obj;
                if (acceptance.getAccepted()) {
                    callback.invoke(str);
                }
                // Unit.INSTANCE is returned whether or not the callback ran.
                return Unit.INSTANCE;
            }
        };
    }
}
