package app.core

public data class AttributionParams(
    private val appKey: String,
    private val retryCount: Int,
    private val maxRetries: Int,
    private val timeoutMillis: Long,
    private val source: String,
) {
    /**
     * Hides appKey and other fields from logs; equality still uses them.
     */
    override fun toString(): String = "-"
}
