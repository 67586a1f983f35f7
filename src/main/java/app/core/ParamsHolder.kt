package app.core

internal data class ParamsHolder(val params: LinkedHashMap<Any?, Any?>) : EvidenceMarker {
    /**
     * Hides map contents from logs; equality still compares the whole map.
     */
    override fun toString(): String = "-"
}
