/*
 * Rebuilds a stored install request from a decoded JSON map, validating as it goes. Only schema
 * version 1 is accepted. The optional fingerprint object is checked field by field, and the
 * optional clipboard diagnostics are read loosely, with bad or missing values turning into null or
 * defaults. The require helpers at the bottom give errors in one form for fields that must be
 * present, sending each through ErrorHelper.fail with the field name.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public abstract class SnapshotParser {
    public static final InstallRequest parseSnapshot(Map payload) {
        Object schemaVersionValue = payload.get("schemaVersion");
        // Any JSON number type is accepted. intValue truncates, so a stored 1.0 passes the version
        // check.
        Number schemaVersionNumber = schemaVersionValue instanceof Number ? (Number) schemaVersionValue : null;
        if (schemaVersionNumber == null) {
            throw new StorageException("snapshot schemaVersion missing", null, 6);
        }
        int schemaVersion = schemaVersionNumber.intValue();
        if (schemaVersion != 1) {
            throw new StorageException("snapshot schemaVersion unsupported: " + schemaVersion, null, 6);
        }
        SessionInfo fingerprint;
        Object fingerprintValue = payload.get("fingerprint");
        // A missing or explicit null fingerprint yields a request with no fingerprint. Any other
        // non-object value is an error rather than being ignored.
        if (fingerprintValue == null) {
            fingerprint = null;
        } else {
            Map fingerprintObj = fingerprintValue instanceof Map ? (Map) fingerprintValue : null;
            if (fingerprintObj == null) {
                throw new StorageException("snapshot fingerprint JSON must be an object", null, 6);
            }
            // Passing true lets these strings be empty, but they must still be present as strings.
            String platform = requireString(fingerprintObj, "platform", true);
            // Screen width and height are truncated to int, and sp is narrowed to float.
            int sw = requireNumber(fingerprintObj, "sw").intValue();
            int sh = requireNumber(fingerprintObj, "sh").intValue();
            float sp = requireNumber(fingerprintObj, "sp").floatValue();
            String tz = requireString(fingerprintObj, "tz", true);
            String lang = requireString(fingerprintObj, "lang", true);
            // These three keys must exist in the map, but their value may be JSON null, which
            // becomes "" rather than null.
            String model = requireNullableString(fingerprintObj, "model");
            String brand = requireNullableString(fingerprintObj, "brand");
            String osv = requireNullableString(fingerprintObj, "osv");
            String localIp = requireString(fingerprintObj, "localIp", true);
            String appVersion = requireString(fingerprintObj, "appVersion", true);
            long installedAtMs = requireNumber(fingerprintObj, "installedAtMs").longValue();
            Object isSimulatorValue = fingerprintObj.get("isSimulator");
            Boolean valueOf = isSimulatorValue instanceof Boolean ? (Boolean) isSimulatorValue : null;
            // Unlike the optional strings below, isSimulator has no default: a missing or
            // non-boolean value fails the parse.
            if (valueOf == null) {
                throw new StorageException("snapshot isSimulator missing", null, 6);
            }
            boolean isSimulator = valueOf.booleanValue();
            Object deviceUidStatusValue = fingerprintObj.get("deviceUidStatus");
            // These four fields are optional. A missing or non-string value becomes "", never
            // null.
            String deviceUidStatus = deviceUidStatusValue instanceof String ? (String) deviceUidStatusValue : null;
            if (deviceUidStatus == null) {
                deviceUidStatus = "";
            }
            Object netTypeValue = fingerprintObj.get("netType");
            String netType = netTypeValue instanceof String ? (String) netTypeValue : null;
            if (netType == null) {
                netType = "";
            }
            Object installerValue = fingerprintObj.get("installer");
            String installer = installerValue instanceof String ? (String) installerValue : null;
            if (installer == null) {
                installer = "";
            }
            Object initiatorValue = fingerprintObj.get("initiator");
            String initiator = initiatorValue instanceof String ? (String) initiatorValue : null;
            if (initiator == null) {
                initiator = "";
            }
            Object localIpsValue = fingerprintObj.get("localIps");
            // Non-string entries are dropped; a missing or non-list value falls back to an empty list.
            List localIpsRaw = localIpsValue instanceof List ? (List) localIpsValue : null;
            List list = null;
            if (localIpsRaw != null) {
                ArrayList out = new ArrayList();
                for (Object item : localIpsRaw) {
                    if (item instanceof String) {
                        out.add(item);
                    }
                }
                list = out;
            }
            if (list == null) {
                list = CollectionsKt.emptyList();
            }
            fingerprint = new SessionInfo(
                    platform, sw, sh, sp,
                    tz, lang, model, brand,
                    osv, localIp, appVersion,
                    installedAtMs, isSimulator,
                    deviceUidStatus, netType,
                    installer, initiator, list);
        }
        // Both ids must be present and non-empty, while deviceUid may be an empty string.
        String installationId = requireString(payload, "installationId", false);
        String attributionAttemptId = requireString(payload, "attributionAttemptId", false);
        String deviceUid = requireString(payload, "deviceUid", true);
        Object clipboardTokenValue = payload.get("clipboardToken");
        // The three tokens are optional: anything other than a string, including a missing key,
        // gives null.
        String clipboardToken = clipboardTokenValue instanceof String ? (String) clipboardTokenValue : null;
        Object staticChannelTokenValue = payload.get("staticChannelToken");
        String staticChannelToken = staticChannelTokenValue instanceof String ? (String) staticChannelTokenValue : null;
        Object launchOpenTokenValue = payload.get("launchOpenToken");
        String launchOpenToken = launchOpenTokenValue instanceof String ? (String) launchOpenTokenValue : null;
        Object clipboardDiagValue = payload.get("clipboardDiag");
        // A clipboardDiag that is not an object is ignored, leaving clipReport null.
        Map clipboardDiagObj = clipboardDiagValue instanceof Map ? (Map) clipboardDiagValue : null;
        ClipReport clipReport = null;
        if (clipboardDiagObj != null) {
            Object mimesValue = clipboardDiagObj.get("mimes");
            // Mimes are filtered to strings only, and a missing or non-list value falls back to an
            // empty list.
            List mimesRaw = mimesValue instanceof List ? (List) mimesValue : null;
            List mimes = null;
            if (mimesRaw != null) {
                ArrayList mimeStrings = new ArrayList();
                for (Object mime : mimesRaw) {
                    if (mime instanceof String) {
                        mimeStrings.add(mime);
                    }
                }
                mimes = mimeStrings;
            }
            if (mimes == null) {
                mimes = CollectionsKt.emptyList();
            }
            Object itemsValue = clipboardDiagObj.get("items");
            Number items = itemsValue instanceof Number ? (Number) itemsValue : null;
            // -1 stands for a missing or non-numeric item count, so a real count of zero stays
            // distinct.
            int itemsInt = items != null ? items.intValue() : -1;
            Object resultValue = clipboardDiagObj.get("result");
            String result = resultValue instanceof String ? (String) resultValue : null;
            // A diagnostic with no string result produces no report at all, even if other fields
            // are set.
            if (result != null) {
                // The summary supplies mimes, items and result. The remaining fields are then
                // filled by the copy below.
                ClipReport mimeReport = ValueUtils.buildMimeSummary(mimes, itemsInt, result);
                Object waitMsValue = clipboardDiagObj.get("waitMs");
                // Each optional number is narrowed to Integer or Long when present. A wrong type
                // or missing key gives null, not an error.
                Integer waitMs = waitMsValue instanceof Number ? Integer.valueOf(((Number) waitMsValue).intValue()) : null;
                Object timedOutValue = clipboardDiagObj.get("timedOut");
                Boolean timedOut = timedOutValue instanceof Boolean ? (Boolean) timedOutValue : null;
                Object matchModeValue = clipboardDiagObj.get("matchMode");
                String matchMode = matchModeValue instanceof String ? (String) matchModeValue : null;
                Object clipTsMsValue = clipboardDiagObj.get("clipTsMs");
                Long clipTsMs = clipTsMsValue instanceof Number ? Long.valueOf(((Number) clipTsMsValue).longValue()) : null;
                Object markerStateValue = clipboardDiagObj.get("markerState");
                String markerState = markerStateValue instanceof String ? (String) markerStateValue : null;
                Object markerTailValue = clipboardDiagObj.get("markerTail");
                Integer markerTail = markerTailValue instanceof Number ? Integer.valueOf(((Number) markerTailValue).intValue()) : null;
                Object tailLowerValue = clipboardDiagObj.get("tailLower");
                Boolean tailLower = tailLowerValue instanceof Boolean ? (Boolean) tailLowerValue : null;
                Object markerItemValue = clipboardDiagObj.get("markerItem");
                Integer markerItem = markerItemValue instanceof Number ? Integer.valueOf(((Number) markerItemValue).intValue()) : null;
                Object htmlLenValue = clipboardDiagObj.get("htmlLen");
                Integer htmlLen = htmlLenValue instanceof Number ? Integer.valueOf(((Number) htmlLenValue).intValue()) : null;
                Object plainLenValue = clipboardDiagObj.get("plainLen");
                Integer plainLen = plainLenValue instanceof Number ? Integer.valueOf(((Number) plainLenValue).intValue()) : null;
                Object plainClsValue = clipboardDiagObj.get("plainCls");
                String plainCls = plainClsValue instanceof String ? (String) plainClsValue : null;
                Object cand13Value = clipboardDiagObj.get("cand13");
                Integer cand13 = cand13Value instanceof Number ? Integer.valueOf(((Number) cand13Value).intValue()) : null;
                // Keeps the three summary fields from buildMimeSummary and replaces the rest with
                // the values read from the stored map.
                clipReport = mimeReport.copy(mimeReport.getMimes(), mimeReport.getItems(), mimeReport.getResult(), waitMs, timedOut, matchMode, clipTsMs, markerState, markerTail, tailLower, markerItem, htmlLen, plainLen, plainCls, cand13);
            }
        }
        return new InstallRequest(schemaVersion, installationId, attributionAttemptId, deviceUid, clipboardToken, staticChannelToken, fingerprint, launchOpenToken, clipReport);
    }

    public static final String requireNullableString(Map map, String field) {
        // Presence is what is checked here. A key mapped to JSON null passes, while a missing key
        // is reported.
        if (!map.containsKey(field)) {
            ErrorHelper.fail("stored JSON missing required nullable string field: ", field);
            return null;
        }
        Object obj = map.get(field);
        if (obj == null) {
            // JSON null is turned into an empty string, so callers never receive null for a
            // present key.
            return "";
        }
        String value = obj instanceof String ? (String) obj : null;
        if (value == null) {
            // A present value that is neither string nor null, for example a number, is reported.
            // null is returned if ErrorHelper.fail returns.
            ErrorHelper.fail("stored JSON field must be string or null: ", field);
            return null;
        }
        return value;
    }

    public static final String requireString(Map map, String field, boolean allowEmpty) {
        Object raw = map.get(field);
        // A missing key, a null value and a non-string value all take the same "missing" path.
        String value = raw instanceof String ? (String) raw : null;
        if (value == null) {
            ErrorHelper.fail("stored JSON missing required string field: ", field);
            return null;
        } else if (!allowEmpty && value.length() == 0) {
            ErrorHelper.fail("stored JSON has empty required string field: ", field);
            return null;
        } else {
            return value;
        }
    }

    public static final Number requireNumber(Map map, String field) {
        Object raw = map.get(field);
        // Any Number subtype is accepted. Callers narrow it themselves with intValue, longValue or
        // floatValue.
        Number num = raw instanceof Number ? (Number) raw : null;
        if (num != null) {
            return num;
        }
        ErrorHelper.fail("stored JSON missing required number field: ", field);
        return null;
    }
}
