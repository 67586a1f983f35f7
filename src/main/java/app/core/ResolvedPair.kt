/*
 * Pairs a PendingSession with a PendingCall as a ForegroundSession; equality and hash use both,
 * and toString is masked.
 */
package app.core

internal class ResolvedPair(val first: PendingSession, val second: PendingCall) : ForegroundSession() {
    override fun equals(other: Any?): Boolean = this === other || (other is ResolvedPair && first == other.first && second == other.second)
    override fun hashCode(): Int { var r = first.hashCode(); r = 31 * r + second.hashCode(); return r }
    override fun toString(): String = "-"
}
