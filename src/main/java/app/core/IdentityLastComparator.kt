package app.core

import java.util.Comparator

// Orders "sdk_identity" after every other key.
internal class IdentityLastComparator : Comparator<String> {
    /**
     * false sorts before true. All other keys compare equal, so their order is left to the sort.
     */
    override fun compare(left: String, right: String): Int = (left == "sdk_identity")
        .compareTo(right == "sdk_identity")
}
