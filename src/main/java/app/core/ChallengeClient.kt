/*
 * Talks to the evidence service over a routed HTTP transport. fetchChallenge asks for a challenge
 * and maps the reply either to NotEnrolled with a retry delay or to a RawPayload of decoded
 * challenge bytes. encodeEnvelope turns the challenge, a nonce and an attestation chain into a
 * JSON body, which uploadEvidence then posts. A malformed reply raises a retryable network
 * exception.
 */
package app.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
class ChallengeClient(baseUrl: String, private val appKey: String, private val http: HttpTransport) {
    /**
     * Trailing slashes are trimmed so the appended routes never contain a double slash; "api/" and
     * "api//" both become "api".
     */
    private val baseUrl = baseUrl.trimEnd('/')

    fun fetchChallenge(installationId: String): ChallengeResult {
        val body =
            buildString {
                JsonCodec.write(mapOf("appKey" to appKey, "installationId" to installationId), this)
            }
        val json = ValueUtils.parseMap(http.sendRouted("$baseUrl/evidence-challenge", body), "evidence-challenge")
        // A missing or unknown status counts as a malformed reply. For not_enrolled, a missing
        // retryAfterSeconds means 86,400 seconds. That value is clamped into cacheWindow and
        // turned into milliseconds, so 86,400 becomes 86,400,000 if the window allows it.
        return when (json["status"]) {
            "not_enrolled" ->
                NotEnrolled(
                    (((json["retryAfterSeconds"] as? Long) ?: 86_400L)
                        .coerceIn(cacheWindow)) * 1000,
                )
            "issued" -> {
                // A missing, non-string or undecodable challenge becomes null here instead of
                // throwing, so all three cases reach the same check.
                val challenge = (json["challenge"] as? String)?.let { runCatching { Base64.decode(it) }.getOrNull() }
                // Only exactly 40 decoded bytes pass, which is 56 Base64 characters with padding.
                if (challenge == null || challenge.size != 40) throw NetworkRetryableException("invalid evidence challenge", null)
                RawPayload(challenge)
            }
            else -> throw NetworkRetryableException("invalid evidence-challenge response", null)
        }
    }

    fun uploadEvidence(body: String) {
        try {
            http.sendRouted("$baseUrl/evidence", body)
        } catch (e: HttpException) {
            // An HttpException carrying 202 is swallowed, so the upload returns normally; every
            // other status propagates.
            if (e.statusCode != 202) throw e
        }
    }

    fun encodeEnvelope(
        installationId: String,
        challenge: ByteArray,
        nonce: ByteArray,
        payload: ErrorPayload,
    ): String {
        // The normal path and the fallback both go through this helper, so they share every
        // top-level field.
        fun body(payload: ErrorPayload): String {
            val attestation =
                payload.let {
                    // A payload with an errorCode reports a failure instead of a chain, and its
                    // items are ignored.
                    if (it.errorCode != null) {
                        val errorMap = mutableMapOf<String, Any?>("failure" to it.errorCode)
                        // The message is added only when present, under the failureCode key.
                        it.errorMessage?.let { msg -> errorMap["failureCode"] = msg }
                        errorMap
                    } else {
                        mapOf("chain" to it.items.map { item -> Base64.encode(item) })
                    }
                }
            return buildString {
                JsonCodec.write(
                    mapOf(
                        "v" to 1,
                        "appKey" to appKey,
                        "installationId" to installationId,
                        "sdkVersion" to "0.6.31",
                        "platform" to "android",
                        "challenge" to Base64.encode(challenge),
                        "signals" to Base64.encode(nonce),
                        "attestation" to attestation,
                    ),
                    this,
                )
            }
        }

        // Falls back to a "generation_failed" envelope when the chain is too long, malformed or too large
        val body = payload.takeIf { it.items.size <= 8 && it.items.all { item -> item.size in 1..4096 } }?.let(::body)
        // Size is measured in UTF-8 bytes of the whole JSON. Eight items of 4,096 bytes each pass
        // the item checks, but each encodes to 5,464 characters. That is 43,712 in all, so such an
        // envelope exceeds 32,768 and falls back.
        if (body != null && body.toByteArray().size <= 32_768) return body
        return body(
            ErrorPayload(
                emptyList(),
                "generation_failed",
                null,
                0,
            ),
        )
    }
}
