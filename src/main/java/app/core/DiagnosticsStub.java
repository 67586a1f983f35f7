package app.core;

import kotlin.collections.CollectionsKt;

public final class DiagnosticsStub implements TokenStore {
    public final String token;

    public DiagnosticsStub(String token) {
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
