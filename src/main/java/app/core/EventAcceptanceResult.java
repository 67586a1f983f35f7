/*
 * Immutable result of submitting an event, exposed to SDK callers through the
 * InstallPlusSdk.EventAcceptance interface. It holds the accepted flag, the event id and the
 * error, and toString shows all three.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

public final class EventAcceptanceResult implements InstallPlusSdk.EventAcceptance {
    public final boolean accepted;
    public final String eventId;
    /**
     * Returned through getError as an InstallPlusSdk.Error, so SdkError has to be a subtype of it.
     */
    public final SdkError error;

    public EventAcceptanceResult(boolean accepted, String eventId, SdkError error) {
        this.accepted = accepted;
        this.eventId = eventId;
        this.error = error;
    }

    @Override
    public final boolean getAccepted() {
        return this.accepted;
    }

    @Override
    public final InstallPlusSdk.Error getError() {
        return this.error;
    }

    @Override
    public final String getEventId() {
        return this.eventId;
    }

    @Override
    public final String toString() {
        return "EventAcceptance(accepted=" + this.accepted + ", eventId=" + this.eventId + ", error=" + this.error + ")";
    }
}
