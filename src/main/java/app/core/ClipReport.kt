/*
 * Holds the outcome of one clipboard read and flattens it into an ordered map. The three required
 * fields come first. Each optional field is added only when it is non-null, in declaration order.
 */
package app.core

internal data class ClipReport(
    val mimes: List<String>,
    val items: Int,
    val result: String,
    val waitMs: Int? = null,
    val timedOut: Boolean? = null,
    val matchMode: String? = null,
    val clipTsMs: Long? = null,
    val markerState: String? = null,
    val markerTail: Int? = null,
    val tailLower: Boolean? = null,
    val markerItem: Int? = null,
    val htmlLen: Int? = null,
    val plainLen: Int? = null,
    val plainCls: String? = null,
    val cand13: Int? = null,
) {
    /**
     * Because the map is a LinkedHashMap, its keys keep insertion order. A report that sets only
     * the required fields gives a three-entry map.
     */
    fun toMap(): LinkedHashMap<String, Any> {
        val out = linkedMapOf<String, Any>(
            "mimes" to mimes,
            "items" to items,
            "result" to result,
        )
        waitMs?.let { out["waitMs"] = it }
        timedOut?.let { out["timedOut"] = it }
        matchMode?.let { out["matchMode"] = it }
        clipTsMs?.let { out["clipTsMs"] = it }
        markerState?.let { out["markerState"] = it }
        markerTail?.let { out["markerTail"] = it }
        tailLower?.let { out["tailLower"] = it }
        markerItem?.let { out["markerItem"] = it }
        htmlLen?.let { out["htmlLen"] = it }
        plainLen?.let { out["plainLen"] = it }
        plainCls?.let { out["plainCls"] = it }
        cand13?.let { out["cand13"] = it }
        return out
    }

    /**
     * Printing a report yields only a dash, so string conversion shows none of its fields.
     */
    override fun toString(): String = "-"
}
