package app.core

internal class OpenResolver(serverUrl: String,
                            private val appKey: String,
                            private val client: HttpTransport) {
    /**
     * Trailing slashes are dropped so "host/" and "host" both give "host/resolve-open".
     */
    private val baseUrl = serverUrl.trimEnd('/')

    @Throws(HttpException::class)
    fun resolveOpen(installationId: String, openToken: String, openAttemptId: String) {
        val form = linkedMapOf("appKey" to appKey, "installationId" to installationId,
            "openAttemptId" to openAttemptId, "openToken" to openToken)
        val text = try {
            client.sendRouted(
                "$baseUrl/resolve-open",
                StringBuilder().also { JsonCodec.write(form, it) }.toString(),
            )
        } catch (err: HttpException) {
            // A 404 means this installation is not yet known and becomes NetworkRetryableException;
            // other HTTP errors propagate unchanged.
            if (err.statusCode == 404) throw NetworkRetryableException("installation not yet observed by /init", err)
            throw err
        }
        // A body that is not JSON or not an object ends the call without error.
        val root = try { JsonCodec.parse(text) as? Map<*, *> } catch (_: IllegalArgumentException) { null }
            ?: return
        // The parsed outcome is read but not handed back to the caller.
        val status = root["status"] as? String ?: ""
        val isResolved = status == "RESOLVED"
        val params = ValueUtils.toStringMap(root["params"])
        val degradedReason = root["degradedReason"]
    }
}
