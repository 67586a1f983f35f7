package app.core

import android.content.Intent
import com.installplus.sdk.android.InstallPlusSdk

object WakeIntents {
    fun parseWakeIntent(intent: Intent?, scheme: String): ParseResult {
        if (intent == null || intent.data == null)
            return ParseResult()
        // A non-VIEW intent gives an empty result, with no error.
        if (intent.action != Intent.ACTION_VIEW)
            return ParseResult()

        val host = intent.data?.host
        if (host.isNullOrEmpty())
            return ParseResult()

        val data = intent.data ?: return ParseResult()
        // The scheme comparison is exact, so a different letter case in the scheme is rejected.
        if (!data.isHierarchical || data.scheme != scheme)
            return ParseResult(
                error = SdkError(
                    InstallPlusSdk.Error.Category.CONFIGURATION,
                    "invalid wake intent",
                    false,
                ),
            )
        // Any user info, explicit port or fragment makes the URI invalid. Uri.port is -1 when no
        // port is given.
        if (data.encodedUserInfo != null || data.port != -1 || data.fragment != null)
            return ParseResult(
                error = SdkError(
                    InstallPlusSdk.Error.Category.CONFIGURATION,
                    "invalid wake intent",
                    false,
                ),
            )

        // Any exception while splitting the path becomes the same configuration error.
        val path =
            try {
                data.pathSegments ?: emptyList<String>()
            } catch (_: Exception) {
                return ParseResult(
                    error = SdkError(
                        InstallPlusSdk.Error.Category.CONFIGURATION,
                        "invalid wake intent",
                        false,
                    ),
                )
            }
        // The path must have exactly two segments, and the first must be "c". So /c/abc yields the
        // payload abc, while /c and /c/a/b are rejected.
        if (path.size != 2 || path[0] != "c")
            return ParseResult(
                error = SdkError(
                    InstallPlusSdk.Error.Category.CONFIGURATION,
                    "invalid wake intent",
                    false,
                ),
            )

        // A payload that cannot be parsed is a configuration error. Tokens or click ids that parse
        // but fail validation are token denials.
        val parsed = IdUtils.parseWakePayload(path[1])
            ?: return ParseResult(
                error = SdkError(
                    InstallPlusSdk.Error.Category.CONFIGURATION,
                    "invalid wake intent",
                    false,
                ),
            )

        val token = parsed.token
        if (token == null || !IdUtils.isValidIplKey(token))
            return ParseResult(
                error = SdkError(
                    InstallPlusSdk.Error.Category.TOKEN_DENIED,
                    "invalid wake token",
                    false,
                ),
            )
        val clickId = parsed.clickId
        if (clickId == null || !IdUtils.isHexUuid(clickId))
            return ParseResult(
                error = SdkError(
                    InstallPlusSdk.Error.Category.TOKEN_DENIED,
                    "invalid wake click id",
                    false,
                ),
            )
        // Success is returned only when both values have passed their IdUtils checks.
        return ParseResult(token = token, clickId = clickId)
    }
}
