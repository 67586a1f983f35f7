/*
 * Continuation used by InstallPlusInitializer.start. When resumed, invokeSuspend saves the result,
 * sets the sign bit of label and calls start again with null arguments and this object.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationWrapper extends ContinuationImpl {
    public int label;
    public final InstallPlusInitializer owner;
    public Object result;

    public ContinuationWrapper(InstallPlusInitializer installPlusInitializer, Continuation continuation) {
        super(continuation);
        this.owner = installPlusInitializer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.start(null, null, this);
    }
}
