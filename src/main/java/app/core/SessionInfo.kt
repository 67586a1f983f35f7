/*
 * Holds one immutable snapshot of device, app, network and install details; none of its eighteen
 * fields has a default, so every one must be passed.
 */
package app.core

/**
 * Only toString is overridden, so equals, hashCode and copy still use every field.
 */
data class SessionInfo(
  @JvmField val platform: String,
  @JvmField val screenWidth: Int,
  @JvmField val screenHeight: Int,
  @JvmField val pixelRatio: Float,
  @JvmField val timezone: String,
  @JvmField val locale: String,
  @JvmField val model: String,
  @JvmField val brand: String,
  @JvmField val osVersion: String,
  @JvmField val localIp: String,
  @JvmField val appVersion: String,
  @JvmField val installedAt: Long,
  @JvmField val isEmulator: Boolean,
  @JvmField val androidIdStatus: String,
  @JvmField val networkType: String,
  @JvmField val installer: String,
  @JvmField val initiator: String,
  @JvmField val localIps: List<String>
) {
  // Field values are kept out of the string form.
  override fun toString(): String = "-"
}
