/*
 * Gate states: GateIdle is a singleton object, and GateReady carries the started SDK instance.
 */
package app.core

import com.installplus.sdk.android.InstallPlusSdk

/**
 * State of a RequestGate: GateIdle (not started or released), GateStarting (start pending),
 * GateFailed (failed) or GateReady (ready).
 */
interface GateState

object GateIdle : GateState

class GateReady(val sdk: InstallPlusSdk) : GateState
