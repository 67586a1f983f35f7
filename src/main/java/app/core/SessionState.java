package app.core;

/**
 * State of the per-process SDK coordinator: nothing started, a startup pending, or started.
 */
public sealed interface SessionState permits AbsentMarker, SdkSession, StartedSession {
}
