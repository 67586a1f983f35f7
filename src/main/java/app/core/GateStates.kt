package app.core

import com.installplus.sdk.android.InstallPlusSdk

/**
 * State of a RequestGate: DefaultSink (not started or released), EmptyHandler (start pending),
 * PendingResult (failed) or SdkBridgeAdapter (ready).
 */
interface GateState

object DefaultSink : GateState

class SdkBridgeAdapter(val sdk: InstallPlusSdk) : GateState
