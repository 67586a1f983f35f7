package app.core

/**
 * Only source, value, quantity, timestamp, path and isSampled have defaults, so every other field
 * must be passed.
 */
internal data class EventRecord(
  val name: String,
  val title: String,
  val category: String,
  val action: String,
  val params: Map<String, String>,
  val label: String,
  val source: String = "event",
  val medium: String?,
  val campaign: String,
  val value: Int = 0,
  val quantity: Int = 0,
  val timestamp: Long = 0L,
  val path: String = "",
  val duration: Long,
  val isInteractive: Boolean,
  val isSampled: Boolean = true
) {
  // Field values are kept out of the string form.
  override fun toString(): String = "-"
}
