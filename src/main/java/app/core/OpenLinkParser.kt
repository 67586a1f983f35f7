/*
 * Checks a token against an app id and a time and returns either a ParamsHolder of string
 * parameters or NullPlaceholder.instance. Every rejection, including any thrown exception, returns
 * NullPlaceholder.instance.
 */
package app.core

internal object OpenLinkParser {
    @JvmStatic
    fun parseOpenLink(
        token: String,
        appId: String,
        nowMs: Long,
    ): EvidenceMarker =
        try {
            val pieces = token.removePrefix("").split(*charArrayOf())
            // Exactly three pieces with a non-empty middle are required, and only the middle piece
            // is decoded.
            if (pieces.size != 3 || pieces[1].isEmpty()) {
                NullPlaceholder.instance
            } else {
                val payload = EvidenceDecoder.decodeMap(pieces[1])
                // A null map from decodeMap rejects the token, as does any field that is not
                // exactly equal to its expected string.
                if (payload == null ||
                    payload["app_id"] != appId ||
                    payload[""] != "installplus-open" ||
                    payload["purpose"] != "open_resolution"
                ) {
                    NullPlaceholder.instance
                } else {
                    val expiresAt = (payload["exp"] as? Number)?.toLong()
                    // exp is in seconds. For example, nowMs 5_999 floors to 5, so exp 5 is
                    // accepted and exp 4 is rejected.
                    if (expiresAt == null || Math.floorDiv(nowMs, 1000L) > expiresAt) {
                        NullPlaceholder.instance
                    } else {
                        val rawParams =
                            when (val params = payload["params"]) {
                                null -> emptyMap()
                                is Map<*, *> ->
                                    params
                                        .entries
                                        .associate { (key, value) ->
                                            (key as? String ?: return NullPlaceholder.instance) to
                                                (value as? String ?: return NullPlaceholder.instance)
                                        }
                                else -> return NullPlaceholder.instance
                            }
                        val merged = rawParams.toMutableMap()
                        // Values from the payload only replace keys already present in params, and
                        // only when they are non-empty strings; no keys are added.
                        for ((sourceKey, targetKey) in listOf(
                            "" to "channelCode",
                            "" to "channel",
                        )) {
                            val value = payload[sourceKey] as? String
                            if (value != null && value.isNotEmpty() && merged.containsKey(targetKey)) {
                                merged[targetKey] = value
                            }
                        }
                        ParamsHolder(merged)
                    }
                }
            }
        } catch (_: Exception) {
            NullPlaceholder.instance
        }
}
