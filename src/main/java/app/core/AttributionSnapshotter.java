package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persists the /init request of the current attempt, encrypted in
 * `attribution_attempt.snapshot_json_enc`, so a retry replays it unchanged. The JSON is the one
 * SnapshotParser.parseSnapshot reads back.
 */
public final class AttributionSnapshotter {
    public final SdkStateStore storage;

    public AttributionSnapshotter(SdkStateStore storage) {
        this.storage = storage;
    }

    public final void persistPayload(InstallRequest request) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("schemaVersion", request.getVersionCode());
        SessionInfo info = request.getDevice();
        if (info != null) {
            LinkedHashMap<String, Object> fingerprint = new LinkedHashMap<>();
            fingerprint.put("platform", info.platform);
            fingerprint.put("sw", info.screenWidth);
            fingerprint.put("sh", info.screenHeight);
            fingerprint.put("sp", info.pixelRatio);
            fingerprint.put("tz", info.timezone);
            fingerprint.put("lang", info.locale);
            fingerprint.put("model", info.model);
            fingerprint.put("brand", info.brand);
            fingerprint.put("osv", info.osVersion);
            fingerprint.put("localIp", info.localIp);
            fingerprint.put("appVersion", info.appVersion);
            fingerprint.put("installedAtMs", info.installedAt);
            fingerprint.put("isSimulator", info.isEmulator);
            fingerprint.put("deviceUidStatus", info.androidIdStatus);
            fingerprint.put("netType", info.networkType);
            fingerprint.put("installer", info.installer);
            fingerprint.put("initiator", info.initiator);
            fingerprint.put("localIps", info.localIps);
            map.put("fingerprint", fingerprint);
        }
        map.put("installationId", request.getInstallationId());
        map.put("attributionAttemptId", request.getSessionId());
        map.put("deviceUid", request.getAppKey());
        // Absent tokens are left out; the parser reads a missing token as null.
        if (request.getOpenToken() != null) {
            map.put("clipboardToken", request.getOpenToken());
        }
        if (request.getReferrer() != null) {
            map.put("staticChannelToken", request.getReferrer());
        }
        if (request.getUserAgent() != null) {
            map.put("launchOpenToken", request.getUserAgent());
        }
        ClipReport report = request.getPayload();
        if (report != null) {
            map.put("clipboardDiag", report.toMap());
        }
        StringBuilder builder = new StringBuilder();
        JsonCodec.write((Map) map, builder);
        String json = builder.toString();
        SdkStateStore storage = this.storage;
        String encrypted = storage.keystore.encryptColumn(storage.loadKeyAlias(),
                SdkStateStore.contextBytes("attribution_attempt.snapshot_json"), json);
        storage.updateAttempt(attempt -> {
            AttributionAttempt current = (AttributionAttempt) attempt;
            return current.copy(current.getSource(), current.getVersion(), encrypted, current.terminalJson,
                    current.getCreatedAt(), current.getExpiresAt());
        });
    }
}
