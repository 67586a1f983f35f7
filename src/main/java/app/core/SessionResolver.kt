package app.core

import java.io.RandomAccessFile
import java.util.UUID

internal class SessionResolver(
    val requester: InitRequester,
    val identityStore: Reporter,
    val installFileSource: ApkInfo,
    val deviceInfoProvider: TokenStore,
    val idStore: EventReporter,
    val attributionStore: AttributionSnapshotter,
    val sessionCache: TerminalAttributionStore,
    val sdkVersionProvider: () -> String?,
    val eventLogger: (installationId: String, listener: String, status: String) -> Unit,
) {
    /**
     * Serializes resolution so that two callers on this instance cannot both send an init request
     * or create ids.
     */
    @Synchronized
    fun resolveSession(appKey: String, sessionInfo: SessionInfo): SessionConfig {
        // Once a terminal attribution is stored, no further requests are made.
        sessionCache.loadTerminalAttribution()?.let { return it }

        val (installationId, sessionId) = getOrCreateIds()

        val storage = attributionStore.storage
        val attemptId = storage.readAttempt()?.campaign
        val snapshotJson = if (attemptId != null) {
            storage.keystore.decryptColumn(
                storage.loadKeyAlias(),
                SdkStateStore.contextBytes("attribution_attempt.snapshot_json"),
                attemptId,
            )
        } else {
            null
        }

        // A snapshot persisted for the current attempt is replayed unchanged, so a retry resends
        // the same request.
        val request = snapshotJson?.let {
            SnapshotParser.parseSnapshot(SdkStateStore.requireJsonObject(JsonCodec.parse(it), "snapshot"))
        } ?: run {
            val source = try {
                installFileSource.apkPath?.let { SynchronizedFileReader(RandomAccessFile(it, "r")) }
            } catch (e: Exception) {
                null
            }
            // The installer block may carry an "ipl." token whose header names the channel type.
            val staticRef = source?.let { opened ->
                val bytes = try {
                    ApkSigningBlocks.findSigningBlock(opened)
                } finally {
                    // The file is closed even when reading the block throws.
                    opened.close()
                }
                bytes?.let { raw ->
                    val token = String(raw, Charsets.UTF_8).trim()
                    if (token.startsWith("ipl.")) {
                        val header = EvidenceDecoder.decodeMap(token.removePrefix("ipl.").substringBefore('.'))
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
            val clientIdentifier = deviceInfoProvider.readToken()
            val hardwareSnapshot = deviceInfoProvider.getDiagnostics()
            val agent = sdkVersionProvider()

            InstallRequest(
                versionCode = 1,
                installationId = installationId,
                sessionId = sessionId,
                appKey = appKey,
                openToken = clientIdentifier,
                referrer = staticRef?.takeIf { it.kind == ChannelKind.STATIC_CHANNEL }?.rawToken,
                device = sessionInfo,
                userAgent = agent,
                payload = hardwareSnapshot,
            )
                .also { attributionStore.persistPayload(it) }
        }

        val response = requester.requestInit(
            request.installationId,
            request.appKey,
            request.sessionId,
            request.openToken,
            request.referrer,
            request.device,
            request.userAgent,
            request.payload,
        )

        response.listener?.let { event ->
            try {
                eventLogger(getOrCreateIds().first, event.name, event.status)
            } catch (e: Exception) {
                // ignore
            }
        }

        sessionCache.saveTerminalAttribution(response)

        // The token is written back only after init succeeds and the response is saved.
        request.openToken?.let(deviceInfoProvider::writeToken)

        return response
    }

    fun getOrCreateIds(): Pair<String, String> {
        val currentInstallId = identityStore.session.requireIdentity().installationId
        val instId = currentInstallId ?: run {
            // A new id is generated and reported only when none is stored yet.
            UUID.randomUUID().toString().also { identityStore.report(it) }
        }
        val currentSession = idStore.storage.requireIdentity().attributionAttemptId
        val sesId = currentSession ?: run {
            UUID.randomUUID().toString().also { idStore.report(it) }
        }
        return instId to sesId
    }
}
