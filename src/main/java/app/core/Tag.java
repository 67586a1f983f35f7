package app.core;

/**
 * Marker interface with no members; implementors share no behaviour through it.
 */
public interface Tag {
}
