/*
 * OperationResult variant that holds only an exception, stored as given.
 */
package app.core;

public final class FailureResult implements OperationResult {
    public final Exception exception;

    public FailureResult(Exception exc) {
        this.exception = exc;
    }
}
