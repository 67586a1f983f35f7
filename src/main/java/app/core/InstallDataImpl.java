/*
 * Immutable InstallData value handed out through the public SDK interface, with getters returning
 * the fields fixed in the constructor. map must be non-null, while shareId and error are stored as
 * given and may be null.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InstallDataImpl implements InstallPlusSdk.InstallData {
    public final boolean matched;
    public final boolean reinstall;
    public final String shareId;
    public final InstallPlusSdk.Error error;
    public final Map params;

    public InstallDataImpl(boolean z, Map map, boolean z2, String str, InstallPlusSdk.Error error) {
        map.getClass();
        this.matched = z;
        this.reinstall = z2;
        this.shareId = str;
        this.error = error;
        // Copying into a LinkedHashMap keeps the source map's iteration order and breaks ties to
        // the caller's map. The unmodifiable wrapper makes the map returned by getParams() reject
        // changes.
        Map mapUnmodifiableMap = Collections.unmodifiableMap(new LinkedHashMap(map));
        mapUnmodifiableMap.getClass();
        this.params = mapUnmodifiableMap;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.InstallData
    public final InstallPlusSdk.Error getError() {
        return this.error;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.InstallData
    public final boolean getMatched() {
        return this.matched;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.InstallData
    public final Map getParams() {
        return this.params;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.InstallData
    public final String getShareId() {
        return this.shareId;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.InstallData
    public final boolean isReinstall() {
        return this.reinstall;
    }

    /**
     * Lists every field, including params and shareId, e.g. InstallData(matched=true, params={},
     * isReinstall=false, shareId=null, error=null).
     */
    public final String toString() {
        boolean z = this.matched;
        Map map = this.params;
        boolean z2 = this.reinstall;
        String str = this.shareId;
        InstallPlusSdk.Error error = this.error;
        StringBuilder sb = new StringBuilder();
        sb.append("InstallData(matched=");
        sb.append(z);
        sb.append(", params=");
        sb.append(map);
        sb.append(", isReinstall=");
        sb.append(z2);
        sb.append(", shareId=");
        sb.append(str);
        sb.append(", error=");
        sb.append(error);
        sb.append(")");
        return sb.toString();
    }
}
