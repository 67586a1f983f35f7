package app.core;

import java.io.IOException;

public final class HttpException extends IOException {
    public final boolean cacheHit;
    public final Long contentLength;
    public final String detail;
    public final int statusCode;

    /**
     * str and str2 must be non-null; the message is "HTTP code from str2" plus " (str3)" when str3
     * is present.
     */
    public HttpException(int i, String str, Long l, boolean z, String str2, String str3) {
        super("HTTP " + i + " from " + str2 + (str3 != null ? " (" + str3 + ")" : ""));
        str.getClass();
        str2.getClass();
        this.statusCode = i;
        this.contentLength = l;
        this.cacheHit = z;
        this.detail = str3;
    }
}
