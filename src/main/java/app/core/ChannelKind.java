package app.core;

public enum ChannelKind {
    STATIC_CHANNEL,
    UNKNOWN;

    static {
        db.b_2.a(new ChannelKind[]{});
    }
}
