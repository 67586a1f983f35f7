/*
 * Wraps a PendingCall as a failed ForegroundSession, with equality following the reason and
 * toString masked.
 */
package app.core

internal class Failure(val reason: PendingCall) : ForegroundSession() {
    override fun equals(other: Any?): Boolean = this === other || (other is Failure && reason == other.reason)
    override fun hashCode(): Int = reason.hashCode()
    override fun toString(): String = "-"
}
