package app.core

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

/** Determines whether the current process is the app's main process. */
internal object ProcessNameResolver {
  /** Supplies the current process name; can be replaced at runtime. */
  @JvmField
  @Volatile
  var processNameProvider: () -> String? = ::defaultProcessName

  /** Raw current process name. */
  internal fun currentProcessName(): String? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // API 28 and later expose the name directly, so no file read or worker thread is needed.
      Application.getProcessName()
    } else {
      // Older releases read /proc under a timeout, so a stalled read cannot block the caller.
      runWithTimeout { readCmdlineProcessName() }
    }

  /**
   * Runs [block] on a separate daemon thread and returns its result, or null if it does not
   * complete within 1 second.
   */
  private fun runWithTimeout(block: () -> String?): String? {
    // Only the worker writes this, and it is read only after join shows the worker finished, which
    // makes the write visible.
    var result: String? = null
    // Daemon, so a hung read does not keep the process from exiting.
    val worker =
      Thread(
        {
          result =
            try {
              block()
            } catch (_: Exception) {
              null
            }
        },
        "installplus-process-name"
      ).also { it.isDaemon = true }
    return try {
      worker.start()
      worker.join(1_000L)
      // join() returns on timeout too; a still-alive thread means we timed out.
      if (worker.isAlive) null else result
    } catch (_: InterruptedException) {
      // Restore the interrupt flag so callers further up still see it.
      Thread.currentThread().interrupt()
      null
    }
  }

  fun isMainProcess(context: Context): Boolean {
    // Falls back to the package name when no process name is declared.
    val mainProcess = context.applicationInfo?.processName?.takeIf { it.isNotEmpty() } ?: context.packageName
    // An unknown or empty current name counts as the main process.
    val current = processNameProvider()?.takeIf { it.isNotEmpty() } ?: return true
    return current == mainProcess
  }

  private fun readCmdlineProcessName(): String? =
    File("/proc/self/cmdline").inputStream().use { stream ->
      val bytes = stream.readBytes()
      // cmdline is NUL-separated, so the name is the first field, or the whole content when there
      // is no NUL.
      val end = bytes.indexOf(0.toByte()).let { if (it >= 0) it else bytes.size }
      String(bytes, 0, end, Charsets.UTF_8).trim().takeIf { it.isNotEmpty() }
    }

  private fun defaultProcessName(): String? = ProcessNameResolver.currentProcessName()
}
