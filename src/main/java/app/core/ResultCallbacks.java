/*
 * Pairs a success callback with a failure callback; the constructor throws NullPointerException if
 * either is null.
 */
package app.core;

import kotlin.jvm.functions.Function1;

public final class ResultCallbacks {
    public final Function1 onFailure;
    public final Function1 onSuccess;

    public ResultCallbacks(Function1 onSuccess, Function1 onFailure) {
        onSuccess.getClass();
        onFailure.getClass();
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }
}
