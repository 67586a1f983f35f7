/*
 * Holds a list of byte arrays plus an optional error code and message, all in final fields stored
 * as given; toString prints only a dash, never the contents.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ErrorPayload {
    public final List<byte[]> items;
    public final String errorCode;
    public final String errorMessage;

    /**
     * This form leaves both error fields null.
     */
    public ErrorPayload(List<byte[]> arrayList) {
        this.items = arrayList;
        this.errorCode = null;
        this.errorMessage = null;
    }

    public ErrorPayload(List<byte[]> items, String errorCode, String errorMessage, int flags) {
        this.items = items;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "-";
    }
}
