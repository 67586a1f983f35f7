/*
 * Turns an InstallRequest into an ordered JSON object, encrypts it and writes it into the attempt
 * row. persistPayload flattens SessionInfo into a nested fingerprint object with short keys. It
 * then adds the identifiers, any tokens that are present and the clipboard report. The map is
 * written with JsonCodec and encrypted through the store's keystore, under the stored key alias
 * and with context bytes for the attribution_attempt.snapshot_json column. Finally updateAttempt
 * copies the ciphertext into the row.
 */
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
        // LinkedHashMap keeps insertion order, so the JSON lists keys in the order they are put
        // here on every call.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("schemaVersion", request.getSchemaVersion());
        SessionInfo info = request.getSessionInfo();
        // Without session info, the fingerprint key is left out entirely rather than written as
        // null.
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
        map.put("attributionAttemptId", request.getAttributionAttemptId());
        map.put("deviceUid", request.getDeviceUid());
        // Absent tokens are left out; the parser reads a missing token as null.
        if (request.getPasteCode() != null) {
            map.put("clipboardToken", request.getPasteCode());
        }
        if (request.getStaticChannelToken() != null) {
            map.put("staticChannelToken", request.getStaticChannelToken());
        }
        if (request.getLaunchOpenToken() != null) {
            map.put("launchOpenToken", request.getLaunchOpenToken());
        }
        ClipReport report = request.getClipReport();
        // The clipboard report is added as a nested map only when the request has one.
        if (report != null) {
            map.put("clipboardDiag", report.toMap());
        }
        StringBuilder builder = new StringBuilder();
        JsonCodec.write(map, builder);
        String json = builder.toString();
        // The context bytes come from the column name and go to encryptColumn together with the
        // key alias.
        String encrypted = storage.keystore.encryptColumn(storage.loadKeyAlias(),
                SdkStateStore.contextBytes("attribution_attempt.snapshot_json"), json);
        // The copy replaces only snapshotJson. Id, schema version, terminal JSON and both
        // timestamps come from the current row, so updatedAt is not changed here.
        storage.updateAttempt(current -> current.copy(current.getId(), current.getSchemaVersion(), encrypted,
                current.terminalJson, current.getCreatedAt(), current.getUpdatedAt()));
    }
}
