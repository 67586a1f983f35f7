package app.core

public data class AttributionParams(
    @JvmField val appKey: String,
    @JvmField val retryCount: Int,
    @JvmField val maxRetries: Int,
    @JvmField val timeoutMillis: Long,
    @JvmField val source: String,
) {
    /**
     * Hides appKey and other fields from logs; equality still uses them.
     */
    override fun toString(): String = "-"
}
