/*
 * Builds one pipe-joined string from the device's build properties. Manufacturer and hardware are
 * captured once in the constructor, while the other five values are read from Build on each
 * getFingerprint call.
 */
package app.core;

import android.os.Build;

import kotlin.collections.CollectionsKt;

public final class DeviceFingerprint {
    public final String manufacturer;
    public final String hardware;

    public DeviceFingerprint() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
        String fingerprint = Build.FINGERPRINT;
        this.manufacturer = manufacturer;
        this.hardware = hardware;
    }

    public static final CharSequence orEmpty(String str) {
        // Used as the per-item transform so that a missing build value becomes an empty segment
        // rather than the text "null".
        return str == null ? "" : str;
    }

    public final String getFingerprint() {
        // Seven values are joined with "|" in a fixed order, and the limit of -1 means no
        // truncation. A null model with all else set gives two bars side by side, as in
        // "acme|acme||prod|dev|hw|fp".
        return CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{this.manufacturer, Build.BRAND, Build.MODEL, Build.PRODUCT, Build.DEVICE, this.hardware, Build.FINGERPRINT}), "|", "", "", -1, "...", value -> orEmpty((String) value));
    }
}
