/*
 * Holds two lists side by side, keeping the references passed in.
 */
package app.core;

import java.util.List;

public final class ListPair<A, B> {
    public final List<A> first;
    public final List<B> second;

    public ListPair(List<A> arrayList, List<B> arrayList2) {
        this.first = arrayList;
        this.second = arrayList2;
    }
}
