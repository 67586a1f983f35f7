/*
 * Assembles a JSON body from the app key, identifiers and optional device details, posts it
 * through HttpTransport.sendRouted to the trimmed base URL plus /init, and turns the JSON reply
 * into a SessionConfig. The body is a LinkedHashMap, so JsonCodec.write sees the keys in insertion
 * order. In the reply, "matched" is required, while "isReinstall", "shareId" and "activeRecorded"
 * fall back to false, empty and null when absent or of the wrong type. The only state is the
 * transport, base path and key fixed at construction.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

// Builds the /init request, sends it and parses the match result.
public final class InitRequester {
    public final HttpTransport transport;
    public final String basePath;
    public final String appKey;

    public InitRequester(String baseUrl, String appKey, HttpTransport transport) {
        this.transport = transport;
        // Trailing slashes are stripped so the path joins with exactly one slash: a base ending in
        // "/api//" becomes ".../api", and the request goes to ".../api/init".
        this.basePath = StringsKt.trimEnd(baseUrl, new char[]{'/'});
        this.appKey = appKey;
    }

    /**
     * Sends one /init request and returns the parsed match result. Null or empty optional
     * arguments are left out of the body. Throws NetworkRetryableException on a blank response or a
     * missing boolean "matched".
     */
    public final SessionConfig requestInit(String installationId, String deviceUid, String attributionAttemptId, String pasteCode, String staticChannelToken, SessionInfo sessionInfo, String launchOpenToken, ClipReport clipReport) {
        Map body = new LinkedHashMap();
        // These three keys are put on every call, even when installationId or deviceUid is null or
        // empty.
        body.put("appKey", this.appKey);
        body.put("installationId", installationId);
        body.put("deviceUid", deviceUid);
        if (attributionAttemptId != null && attributionAttemptId.length() != 0) {
            body.put("attributionAttemptId", attributionAttemptId);
        }
        // A paste code that ValueUtils.isValidCode13 rejects is dropped from the body, and the
        // request still goes out.
        if (pasteCode != null && pasteCode.length() != 0 && ValueUtils.isValidCode13(pasteCode)) {
            body.put("pasteCode", pasteCode);
        }
        if (staticChannelToken != null && staticChannelToken.length() != 0) {
            body.put("staticChannelToken", staticChannelToken);
        }

        if (sessionInfo != null) {
            // The fingerprint object is sent only when a SessionInfo is given, and model, brand
            // and OS version pass through ValueUtils.truncateUtf8 first.
            Map fingerprint = MapsKt.mapOf(
                TuplesKt.to("platform", sessionInfo.platform),
                TuplesKt.to("sw", sessionInfo.screenWidth),
                TuplesKt.to("sh", sessionInfo.screenHeight),
                TuplesKt.to("sp", sessionInfo.pixelRatio),
                TuplesKt.to("tz", sessionInfo.timezone),
                TuplesKt.to("lang", sessionInfo.locale),
                TuplesKt.to("model", ValueUtils.truncateUtf8(sessionInfo.model)),
                TuplesKt.to("brand", ValueUtils.truncateUtf8(sessionInfo.brand)),
                TuplesKt.to("osv", ValueUtils.truncateUtf8(sessionInfo.osVersion)),
                TuplesKt.to("localIp", sessionInfo.localIp)
            );
            body.put("fp", fingerprint);
            // Install time and the current device clock are sent as a pair, only for a positive
            // install time; zero or a negative value leaves both keys out.
            if (sessionInfo.installedAt > 0) {
                body.put("installedAtMs", Long.valueOf(sessionInfo.installedAt));
                body.put("deviceNowMs", Long.valueOf(System.currentTimeMillis()));
            }
        }
        if (sessionInfo != null) {
            Boolean isEmulator = sessionInfo.isEmulator;
            // isSimulator is put whenever sessionInfo exists, even when the Boolean is null.
            body.put("isSimulator", isEmulator);
            // deviceUid must not be null here when sessionInfo is given. The status is sent only
            // for an empty uid with a non-empty androidIdStatus.
            if (deviceUid.length() == 0 && sessionInfo.androidIdStatus.length() > 0) {
                body.put("deviceUidStatus", sessionInfo.androidIdStatus);
            }
        }
        // networkType must be non-null here; an empty type leaves netType out.
        if (sessionInfo != null && sessionInfo.networkType.length() > 0) {
            body.put("netType", sessionInfo.networkType);
        }
        // installer and initiator must be non-null. The nested object is sent only when at
        // least one of them is non-empty.
        if (sessionInfo != null) {
            String installer = sessionInfo.installer;
            String initiator = sessionInfo.initiator;

            Map source = new LinkedHashMap();
            if (installer.length() > 0) {
                source.put("installer", installer);
            }
            if (initiator.length() > 0) {
                source.put("initiator", initiator);
            }
            if (!source.isEmpty()) {
                body.put("installSource", source);
            }
        }
        if (sessionInfo != null && !sessionInfo.localIps.isEmpty()) {
            body.put("localIps", sessionInfo.localIps);
        }
        // A missing sessionInfo and a null truncation result both become empty, so appVersion is
        // sent only when non-empty.
        String appVersion = sessionInfo != null ? ValueUtils.truncateUtf8(sessionInfo.appVersion) : null;
        if (appVersion == null) {
            appVersion = "";
        }
        if (appVersion.length() > 0) {
            body.put("appVersion", appVersion);
        }
        // The SDK version is a fixed literal sent with every request.
        body.put("sdkVersion", "0.6.31");
        if (launchOpenToken != null && launchOpenToken.length() != 0) {
            body.put("launchOpenToken", launchOpenToken);
        }
        if (clipReport != null) {
            body.put("clipboardDiag", clipReport.toMap());
        }
        HttpTransport transport = this.transport;
        StringBuilder sb = new StringBuilder();
        // JsonCodec.write appends the serialized body to the builder, which is then sent as the
        // request text.
        JsonCodec.write(body, sb);
        String response = transport.sendRouted(this.basePath + "/init", sb.toString());
        // A blank reply, such as whitespace only, is treated as a retryable network failure
        // instead of being parsed.
        if (StringsKt.isBlank(response)) {
            throw new NetworkRetryableException("empty /init response", null);
        }
        Map json = ValueUtils.parseMap(response, "/init");
        Object matchedValue = json.get("matched");
        // Only a JSON boolean counts: a string "true" or a number leaves matched null and fails
        // the call as retryable.
        Boolean matched = matchedValue instanceof Boolean ? (Boolean) matchedValue : null;
        if (matched == null) {
            throw new NetworkRetryableException("missing matched in /init response", null);
        }
        boolean isMatched = matched.booleanValue();
        Map params = ValueUtils.toStringMap(json.get("params"));
        Object reinstallValue = json.get("isReinstall");
        Boolean reinstall = reinstallValue instanceof Boolean ? (Boolean) reinstallValue : null;
        // isReinstall falls back to false when it is absent or not a boolean.
        boolean isReinstall = reinstall != null ? reinstall.booleanValue() : false;
        Object shareIdValue = json.get("shareId");
        // shareId falls back to an empty string when it is absent or not a string.
        String shareId = shareIdValue instanceof String ? (String) shareIdValue : null;
        if (shareId == null) {
            shareId = "";
        }

        // Stays null unless the day is a string, the hour is usable and
        // ValueUtils.isValidActiveHour accepts both.
        ActiveHour activeRecorded = null;
        Object activeValue = json.get("activeRecorded");
        Map active = activeValue instanceof Map ? (Map) activeValue : null;
        if (active != null) {
            Object dayValue = active.get("activeDay");
            String activeDay = dayValue instanceof String ? (String) dayValue : null;
            if (activeDay != null) {
                Object hourValue = active.get("activeHour");
                // A numeric hour must lie in 0..23 and is sent zero-padded
                String activeHour;
                // A JSON number may decode as Long or Integer; 7 becomes "07", while 24, -1 or a
                // decimal such as 7.0 leaves the hour null and drops the record.
                if (hourValue instanceof Long || hourValue instanceof Integer) {
                    long hour = ((Number) hourValue).longValue();
                    activeHour = 0L <= hour && hour < 24L
                            ? String.format(Locale.ROOT, "%02d", hour) : null;
                } else {
                    // A string hour is passed on unpadded for ValueUtils.isValidActiveHour to
                    // judge.
                    activeHour = hourValue instanceof String ? (String) hourValue : null;
                }

                if (activeHour != null && ValueUtils.isValidActiveHour(activeDay, activeHour)) {
                    activeRecorded = new ActiveHour(activeDay, activeHour);
                }
            }
        }
        return new SessionConfig(isMatched, params, isReinstall, shareId, activeRecorded);
    }
}
