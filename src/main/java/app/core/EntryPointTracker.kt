package app.core

import android.content.Intent
import android.os.Bundle
import java.util.Locale

/**
 * Captures how the app's current process was launched and classifies that entry as
 * `"launcher"`, `"browser"`, `"other"`, or `"unknown"`.
 *
 * Entry-context (intent action/categories/scheme) is kept in memory only.
 */
internal object EntryPointTracker {
  /** action, categories, and scheme from the process's launching intent, kept in memory only. */
  var action: String? = null
  var categories: Set<String> = emptySet()
  var scheme: String? = null
  var launched: Boolean = false

  /** Records the entry context of the first fresh launch of this process. */
  fun recordEntry(
    intent: Intent?,
    savedInstanceState: Bundle?
  ) {
    // Only a fresh start without saved state is recorded.
    if (savedInstanceState != null || intent == null) return
    // The intent is read outside the lock, and only the check-and-assign must be atomic.
    val capturedAction = intent.action
    val capturedCategories = intent.categories?.toSet() ?: emptySet()
    val capturedScheme = intent.data?.scheme?.lowercase(Locale.ROOT)
    synchronized(this) {
      // The first recorded launch wins, and later calls leave the stored context unchanged.
      if (!launched) {
        launched = true
        action = capturedAction
        categories = capturedCategories
        scheme = capturedScheme
      }
    }
  }

  @Synchronized
  fun classify(): String {
    if (!launched) return "unknown"
    if (action == Intent.ACTION_MAIN && categories.contains(Intent.CATEGORY_LAUNCHER)) return "launcher"
    // VIEW counts as a browser entry with BROWSABLE or an http/https data scheme, which was
    // lowercased at capture.
    if (action == Intent.ACTION_VIEW &&
      (categories.contains(Intent.CATEGORY_BROWSABLE) || scheme == "http" || scheme == "https")
    ) {
      return "browser"
    }
    return "other"
  }
}
