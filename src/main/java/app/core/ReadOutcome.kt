/*
 * ReadSuccess carries the code, while UnknownResult is one shared object that carries nothing and
 * is compared by identity.
 */
package app.core

/**
 * Result of one clipboard read: a code was found, or the read was definitive without one.
 */
internal sealed interface ReadOutcome

internal class ReadSuccess(val code: String) : ReadOutcome

internal object UnknownResult : ReadOutcome
