package app.core

/**
 * Every field is required, and equality and hashing still compare all eighteen fields even though
 * toString is fixed.
 */
data class SessionInfo(
  val deviceId: String,
  val width: Int,
  val height: Int,
  val density: Float,
  val locale: String,
  val osVersion: String,
  val model: String,
  val brand: String,
  val carrier: String,
  val appVersion: String,
  val buildNumber: String,
  val firstSeen: Long,
  val isTablet: Boolean,
  val networkType: String,
  val userAgent: String,
  val referrer: String,
  val installSource: String,
  val tags: List<String>
) {
  // Field values are kept out of the string form.
  override fun toString(): String = "-"
}
