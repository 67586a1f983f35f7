/*
 * Coroutine continuation frame for InstallPlusInitializer.awaitSdkCoroutine, keeping the saved
 * context, the last result and the state label across suspensions.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
    public SdkContext context;
    public Object result;
    public int label;
    public final InstallPlusInitializer initializer;

    public RetryContinuation(InstallPlusInitializer initializer, Continuation continuation) {
        super(continuation);
        this.initializer = initializer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The high bit of label marks this frame as resumed before it is passed back into
        // awaitSdkCoroutine.
        this.label |= Integer.MIN_VALUE;
        return this.initializer.awaitSdkCoroutine(null, this);
    }
}
