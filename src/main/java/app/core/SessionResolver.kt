/*
 * Produces the attribution SessionConfig for this install and runs the init request at most once
 * per successful result. A cached terminal result returns immediately. Otherwise a previously
 * persisted encrypted request snapshot is reused, or a new request is built from the APK
 * signing-block channel token, the paste code and the launch token. A new request is persisted
 * before it is sent, so a retry after a failed send repeats the same ids and tokens. After the
 * response arrives, it reports activity, caches the response and writes back the paste code.
 */
package app.core

import java.io.RandomAccessFile
import java.util.UUID

internal class SessionResolver(
    val requester: InitRequester,
    val installationIdWriter: InstallationIdWriter,
    val installFileSource: ApkInfo,
    val pasteCodeSource: PasteCodeSource,
    val attemptIdWriter: AttemptIdWriter,
    val attributionStore: AttributionSnapshotter,
    val sessionCache: TerminalAttributionStore,
    val launchOpenTokenProvider: () -> String?,
    val activeReporter: (installationId: String, day: String, hour: String) -> Unit,
) {
    /**
     * Synchronized on the instance so concurrent callers cannot both create ids or both send init.
     * The second caller then sees the cached result.
     */
    @Synchronized
    fun resolveSession(deviceUid: String, sessionInfo: SessionInfo): SessionConfig {
        sessionCache.loadTerminalAttribution()?.let { return it }

        val (installationId, attributionAttemptId) = getOrCreateIds()

        val storage = attributionStore.storage
        val encryptedSnapshot = storage.readAttempt()?.snapshotJson
        val snapshotJson = if (encryptedSnapshot != null) {
            storage.keystore.decryptColumn(
                storage.loadKeyAlias(),
                SdkStateStore.contextBytes("attribution_attempt.snapshot_json"),
                encryptedSnapshot,
            )
        } else {
            null
        }

        val request = snapshotJson?.let {
            SnapshotParser.parseSnapshot(SdkStateStore.requireJsonObject(JsonCodec.parse(it), "snapshot"))
        } ?: run {
            // Only opening the APK is guarded; a parse error in findChannelValue propagates after
            // the file is closed.
            val source = try {
                installFileSource.apkPath?.let { SynchronizedFileReader(RandomAccessFile(it, "r")) }
            } catch (e: Exception) {
                null
            }
            // The installer block may carry an "ipl." token whose header names the channel type.
            val staticRef = source?.let { opened ->
                val bytes = try {
                    ApkSigningBlocks.findChannelValue(opened)
                } finally {
                    opened.close()
                }
                bytes?.let { raw ->
                    val token = String(raw, Charsets.UTF_8).trim()
                    if (token.startsWith("ipl.")) {
                        val header = EvidenceDecoder.decodeMap(token.removePrefix("ipl.").substringBefore('.'))
                        // Only this exact typ yields a static channel token; any other ipl. token
                        // is dropped when the request is built.
                        val kind = if (header?.get("typ") as? String == "installplus+static-channel") {
                            ChannelKind.STATIC_CHANNEL
                        } else {
                            ChannelKind.UNKNOWN
                        }
                        InstallerReference(kind, token)
                    } else {
                        null
                    }
                }
            }
            val pasteCode = pasteCodeSource.readToken()
            val clipReport = pasteCodeSource.getDiagnostics()
            val launchOpenToken = launchOpenTokenProvider()

            InstallRequest(
                schemaVersion = 1,
                installationId = installationId,
                attributionAttemptId = attributionAttemptId,
                deviceUid = deviceUid,
                pasteCode = pasteCode,
                staticChannelToken = staticRef?.takeIf { it.kind == ChannelKind.STATIC_CHANNEL }?.rawToken,
                sessionInfo = sessionInfo,
                launchOpenToken = launchOpenToken,
                clipReport = clipReport,
            )
                .also { attributionStore.persistPayload(it) }
        }

        val response = requester.requestInit(
            request.installationId,
            request.deviceUid,
            request.attributionAttemptId,
            request.pasteCode,
            request.staticChannelToken,
            request.sessionInfo,
            request.launchOpenToken,
            request.clipReport,
        )

        // Failures of activity reporting are swallowed so they cannot prevent the response from
        // being cached.
        response.activeRecorded?.let { active ->
            try {
                activeReporter(getOrCreateIds().first, active.day, active.hour)
            } catch (e: Exception) {
                // ignore
            }
        }

        // Once this is saved, later calls return it from the first line without any network
        // request.
        sessionCache.saveTerminalAttribution(response)

        request.pasteCode?.let(pasteCodeSource::writeToken)

        return response
    }

    fun getOrCreateIds(): Pair<String, String> {
        val currentInstallId = installationIdWriter.store.requireIdentity().installationId
        val instId = currentInstallId ?: run {
            // A new id is generated and saved only when none is stored yet.
            UUID.randomUUID().toString().also { installationIdWriter.save(it) }
        }
        // The attempt id is created and saved independently of the installation id, so either one
        // can be missing alone.
        val currentAttemptId = attemptIdWriter.store.requireIdentity().attributionAttemptId
        val attemptId = currentAttemptId ?: run {
            UUID.randomUUID().toString().also { attemptIdWriter.save(it) }
        }
        return instId to attemptId
    }
}
