package app.core

/**
 * Common base of the masked session outcome values (StringToken, Failure, ResolvedPair).
 */
abstract class ForegroundSession
