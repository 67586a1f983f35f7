/*
 * Paste-code source backed by a token fixed at construction: reads return it, writes change
 * nothing, and diagnostics report no MIME types and not_read.
 */
package app.core;

import kotlin.collections.CollectionsKt;

public final class HostTokenSource implements PasteCodeSource {
    public final String token;

    public HostTokenSource(String token) {
        this.token = token;
    }

    @Override
    public ClipReport getDiagnostics() {
        return ValueUtils.buildMimeSummary(CollectionsKt.emptyList(), -1, "not_read");
    }
    @Override
    public String readToken() {
        return this.token;
    }
    @Override
    public void writeToken(String s) {
    }
}
