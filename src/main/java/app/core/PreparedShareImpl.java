/*
 * Value holding the occurrence id and share token returned through the PreparedShare interface;
 * both are stored as given, without null checks.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

public final class PreparedShareImpl implements InstallPlusSdk.PreparedShare {
    public final String occurrenceId;
    public final String shareToken;

    public PreparedShareImpl(String str, String str2) {
        this.occurrenceId = str;
        this.shareToken = str2;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.PreparedShare
    public final String getOccurrenceId() {
        return this.occurrenceId;
    }

    @Override // com.installplus.sdk.android.InstallPlusSdk.PreparedShare
    public final String getShareToken() {
        return this.shareToken;
    }

    /**
     * Prints the share token in full.
     */
    public final String toString() {
        return "PreparedShare(occurrenceId=" + this.occurrenceId + ", shareToken=" + this.shareToken + ")";
    }
}
