/*
 * Plain enum constants with no fields, so outcomes are compared by identity.
 */
package app.core

/**
 * How a bounded wait ended: the awaited signal came, the settle condition held, or time ran out.
 */
internal enum class WaitOutcome {
    SIGNALLED,
    SETTLED,
    TIMED_OUT,
}
