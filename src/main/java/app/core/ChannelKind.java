/*
 * Two-value classification of a channel: static, or unknown.
 */
package app.core;

public enum ChannelKind {
    STATIC_CHANNEL,
    UNKNOWN;

    static {
        kotlin.enums.EnumEntriesKt.enumEntries(new ChannelKind[]{});
    }
}
