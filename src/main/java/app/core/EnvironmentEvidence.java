/*
 * Holds one snapshot of device-environment signals and serializes it with toBytes into UTF-8 JSON
 * via JsonCodec. The constructor only stores the caller's values; toBytes builds an
 * insertion-ordered map, so keys appear in a fixed order, and puts version, timestamp,
 * env_checked, env_hits and launch_source unconditionally. Every other signal is written only when
 * present, timezone and locale are normalized or dropped, Build identity fields and the GPU
 * renderer pass through truncateUtf8, and the detail lists appear only when truncateEntries leaves
 * entries.
 */
package app.core;

import android.os.Build;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

public final class EnvironmentEvidence {

    public final long collectedAt;
    public final Boolean envChecked;
    /**
     * envHits, rootEvidence and hookEvidence are copied with toList when written; the three detail
     * lists go through truncateEntries instead.
     */
    public final List envHits;

    public final Boolean gpuSoftware;

    /**
     * root and hook gate their evidence lists: with root null neither root nor root_evidence is
     * written, and likewise for hook.
     */
    public final Boolean root;
    public final List rootEvidence;
    public final Boolean hook;
    public final List hookEvidence;

    public final Boolean adbEnabled;
    public final Boolean developerOptions;
    public final Boolean stayAwakeCharging;
    public final String sensorMotion;

    public final Boolean virtualDisplay;
    public final Boolean accessibilityEnabled;
    public final Boolean vpn;

    /**
     * Written under launch_source even when null, unlike the other strings.
     */
    public final String launchSource;

    public final String timezone;
    public final String locale;
    public final String screen;
    public final String gpuRenderer;

    public final List envDetail;
    public final List rootDetail;
    public final List hookDetail;

    // reservedFirst and reservedSecond are accepted but not stored.
    public EnvironmentEvidence(
            long collectedAt,
            Boolean envChecked,
            List<String> envHits,
            Boolean gpuSoftware,
            Boolean root,
            List<String> rootEvidence,
            Boolean hook,
            List<String> hookEvidence,
            Boolean adbEnabled,
            Boolean developerOptions,
            Boolean stayAwakeCharging,
            String sensorMotion,
            Boolean virtualDisplay,
            Boolean accessibility,
            Boolean vpn,
            String launchSource,
            String timezone,
            String locale,
            String screen,
            String reservedFirst,
            String reservedSecond,
            String gpuRenderer,
            List<String> envDetail,
            List<String> rootDetail,
            List<String> hookDetail) {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String device = Build.DEVICE;
        String fingerprint = Build.FINGERPRINT;
        this.collectedAt = collectedAt;
        this.envChecked = envChecked;
        this.envHits = envHits;
        this.gpuSoftware = gpuSoftware;
        this.root = root;
        this.rootEvidence = rootEvidence;
        this.hook = hook;
        this.hookEvidence = hookEvidence;
        this.adbEnabled = adbEnabled;
        this.developerOptions = developerOptions;
        this.stayAwakeCharging = stayAwakeCharging;
        this.sensorMotion = sensorMotion;
        this.virtualDisplay = virtualDisplay;
        // Stored from the accessibility parameter and written as accessibility_enabled.
        this.accessibilityEnabled = accessibility;
        this.vpn = vpn;
        this.launchSource = launchSource;
        this.timezone = timezone;
        this.locale = locale;
        this.screen = screen;
        this.gpuRenderer = gpuRenderer;
        this.envDetail = envDetail;
        this.rootDetail = rootDetail;
        this.hookDetail = hookDetail;
    }

    /**
     * Each call rebuilds the map from the fields and from Build; the result is not cached.
     */
    public final byte[] toBytes() {
        java.util.Map m = new LinkedHashMap();

        // Format version, always the first key.
        m.put("v", 1);
        m.put("collected_at", this.collectedAt);
        m.put("env_checked", this.envChecked);
        m.put("env_hits", CollectionsKt.toList(this.envHits));

        Boolean gpu = this.gpuSoftware;
        // The optional Boolean signals below share one rule: null leaves the key out, while false
        // is written as false.
        if (gpu != null) {
            m.put("gpu_software", gpu);
        }

        Boolean r = this.root;
        if (r != null) {
            m.put("root", r);
            m.put("root_evidence", CollectionsKt.toList(this.rootEvidence));
        }
        Boolean h = this.hook;
        if (h != null) {
            m.put("hook", h);
            m.put("hook_evidence", CollectionsKt.toList(this.hookEvidence));
        }
        Boolean adb = this.adbEnabled;
        if (adb != null) {
            m.put("adb_enabled", adb);
        }
        Boolean devOpts = this.developerOptions;
        if (devOpts != null) {
            m.put("developer_options", devOpts);
        }
        Boolean awake = this.stayAwakeCharging;
        if (awake != null) {
            m.put("stay_awake_charging", awake);
        }
        String motion = this.sensorMotion;
        if (motion != null) {
            m.put("sensor_motion", motion);
        }
        Boolean virtualDisplay = this.virtualDisplay;
        if (virtualDisplay != null) {
            m.put("virtual_display", virtualDisplay);
        }
        Boolean accessibility = this.accessibilityEnabled;
        if (accessibility != null) {
            m.put("accessibility_enabled", accessibility);
        }
        Boolean vpn = this.vpn;
        if (vpn != null) {
            m.put("vpn", vpn);
        }
        m.put("launch_source", this.launchSource);

        // Optional values are omitted when missing or malformed.
        String tz = this.timezone;
        if (tz != null) {
            // A timezone that fails timeZonePattern is dropped, so no "tz" key is written.
            tz = DeviceEnvironmentKt.timeZonePattern.matches(tz) ? tz : null;
        }
        if (tz != null) {
            m.put("tz", tz);
        }
        String loc = this.locale;
        if (loc != null) {
            // Keeps language, an optional 4-letter script and an optional
            // 2-letter or 3-digit region.
            List<String> parts = StringsKt.split(loc, new char[]{'-'}, false, 0);
            // parts[0], the language, is kept without any check; languageTagPattern judges the
            // final tag. Example: "en-Latn-US-x" splits to [en, Latn, US, x]; Latn passes the
            // script test so i becomes 2, US passes the region test, and x is dropped, giving
            // "en-Latn-US". For "es-419" the script test fails, i stays 1 and 419 passes as three
            // digits, giving "es-419". Only '-' splits, so "en_US" stays one part.
            Collection kept = CollectionsKt.mutableListOf(new String[]{parts.get(0)});
            int i = 1;
            // The script test looks only at index 1; i moves to 2 so the region test looks past a
            // kept script.
            if (i < parts.size()
                    && parts.get(1).length() == 4
                    && isAllLetters(parts.get(1))) {
                kept.add(parts.get(1));
                i = 2;
            }
            // The region must be two letters or three ASCII digits at index i; anything else, and
            // every later part, is left out.
            if (i < parts.size()
                    && ((parts.get(i).length() == 2
                            && isAllLetters(parts.get(i)))
                            || (parts.get(i).length() == 3
                                    && isAllDigits(parts.get(i))))) {
                kept.add(parts.get(i));
            }
            // A limit of -1 turns off joinToString truncation, so the "..." marker is never used.
            loc = CollectionsKt.joinToString(kept, "-", "", "", -1, "...", null);
            // The rebuilt tag is written as "lang" only if it matches languageTagPattern.
            String lang = DeviceEnvironmentKt.languageTagPattern.matches(loc) ? loc : null;
            if (lang != null) {
                m.put("lang", lang);
            }
        }
        String scr = this.screen;
        if (scr != null) {
            m.put("screen", scr);
        }

        // Device hardware identity from Build, then the GPU renderer.
        String boardField;
        // Each Build value goes through truncateUtf8 with limit 256, and a null result leaves its
        // key out; the one local is reused for every field.
        boardField = DeviceEnvironmentKt.truncateUtf8(256, Build.MANUFACTURER);
        if (boardField != null) {
            m.put("build_manufacturer", boardField);
        }
        boardField = DeviceEnvironmentKt.truncateUtf8(256, Build.BRAND);
        if (boardField != null) {
            m.put("build_brand", boardField);
        }
        boardField = DeviceEnvironmentKt.truncateUtf8(256, Build.MODEL);
        if (boardField != null) {
            m.put("build_model", boardField);
        }
        boardField = DeviceEnvironmentKt.truncateUtf8(256, Build.PRODUCT);
        if (boardField != null) {
            m.put("build_product", boardField);
        }
        boardField = DeviceEnvironmentKt.truncateUtf8(256, Build.DEVICE);
        if (boardField != null) {
            m.put("build_device", boardField);
        }
        boardField = DeviceEnvironmentKt.truncateUtf8(256, Build.HARDWARE);
        if (boardField != null) {
            m.put("build_hardware", boardField);
        }
        boardField = DeviceEnvironmentKt.truncateUtf8(256, Build.FINGERPRINT);
        if (boardField != null) {
            m.put("build_fingerprint", boardField);
        }
        boardField = DeviceEnvironmentKt.truncateUtf8(256, this.gpuRenderer);
        if (boardField != null) {
            m.put("gpu_renderer", boardField);
        }

        // An empty list after truncateEntries counts as absent, so no key is written for it.
        List det = DeviceEnvironmentKt.truncateEntries(this.envDetail);
        det = det.isEmpty() ? null : det;
        if (det != null) {
            m.put("env_detail", det);
        }
        det = DeviceEnvironmentKt.truncateEntries(this.rootDetail);
        det = det.isEmpty() ? null : det;
        if (det != null) {
            m.put("root_detail", det);
        }
        det = DeviceEnvironmentKt.truncateEntries(this.hookDetail);
        det = det.isEmpty() ? null : det;
        if (det != null) {
            m.put("hook_detail", det);
        }

        // JsonCodec.write appends the map's JSON text to sb, and the returned bytes are that text
        // in UTF-8.
        StringBuilder sb = new StringBuilder();
        JsonCodec.write(m, sb);
        byte[] bytes = sb.toString().getBytes(kotlin.text.Charsets.UTF_8);
        return bytes;
    }

    /**
     * Character.isLetter accepts any Unicode letter, not only ASCII, and empty input returns true;
     * callers test the length first.
     */
    private static boolean isAllLetters(CharSequence text) {
        for (int index = 0; index < text.length(); index++) {
            if (!Character.isLetter(text.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ASCII 0 to 9 pass, unlike isAllLetters; empty input returns true.
     */
    private static boolean isAllDigits(CharSequence text) {
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints a dash instead of the fields, so logging an instance shows none of its values.
     */
    @Override
    public final String toString() {
        return "-";
    }
}
