/*
 * Returns (s.hashCode() + acc) * seed, with int overflow silently wrapping.
 */
package app.core;

public abstract class HashCombiner {

    public static int combineHash(String s, int acc, int seed) {
        return (s.hashCode() + acc) * seed;
    }
}
