/*
 * Wraps a single value, of any type, as an OperationResult.
 */
package app.core;

public final class ValueBox implements OperationResult {
    public final Object value;

    public ValueBox(Object value) {
        this.value = value;
    }
}
