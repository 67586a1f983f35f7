/*
 * Gathers device-environment evidence for one snapshot. collectDeviceInfo runs the root and hook
 * scanners, buildEnvironment, an optional GL renderer query, several Settings.Global flags, a
 * foreground-only accelerometer sample, and display, accessibility and VPN checks, then packs the
 * results with locale and screen data into one EnvironmentEvidence. Each probe runs inside
 * catchingOrNull, so a failing probe yields null for its own slot instead of aborting the whole
 * collection, while InterruptedException still propagates. The root and hook scanners return pairs
 * of source tags and detailed evidence strings, and the two halves go to separate
 * EnvironmentEvidence arguments. No state is kept between calls, and sampleMotionState blocks the
 * calling thread for its two-second sampling window.
 */
package app.core

import android.content.Context
import android.content.res.Resources
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

/**
 * 设备环境证据采集：root/hook 痕迹、容器环境、GL 渲染器、系统设置、传感器状态等。
 * 单项采集失败只记为缺席（null），线程中断除外。
 */
object DeviceEvidence {

    /** 与 runCatching 相同，但线程中断照常抛出。 */
    private inline fun <T> catchingOrNull(block: () -> T): T? = try {
        block()
    } catch (e: InterruptedException) {
        // Rethrowing keeps interrupts visible: the Thread.sleep in sampleMotionState throws
        // InterruptedException, and swallowing it here would turn an interrupt into a silent null.
        throw e
    } catch (e: Throwable) {
        null
    }

    /**
     * Reads the raw inputs (the fingerprint string, /proc/self/cgroup text or null if unreadable,
     * whether /.dockerenv exists, the data dir and the package name) and hands them unchanged to
     * collectSignals.
     */
    fun buildEnvironment(context: Context, fingerprint: DeviceFingerprint): ListPair<String, String> {
        val source = fingerprint.fingerprint
        val cgroup = readFileText("/proc/self/cgroup")
        val hasDockerEnv = File("/.dockerenv").exists()
        val dataDir = context.applicationInfo?.dataDir
        val packageName = context.packageName
        return collectSignals(
            source,
            cgroup,
            hasDockerEnv,
            dataDir,
            packageName ?: "",
        )
    }

    fun collectDeviceInfo(context: Context, loadLaunchSource: () -> String?, guard: GuardedRunner): EnvironmentEvidence {
        // Falls back to the given context when applicationContext is null.
        val app = context.applicationContext ?: context

        val rootArtifacts = catchingOrNull { detectRootArtifacts() }
        val hookArtifacts = catchingOrNull { detectHookArtifacts() }

        val build = DeviceFingerprint()
        val environment = catchingOrNull { buildEnvironment(app, build) }
        // 标志位 2 未置位时才查询 GL 渲染器
        val renderer = if ((guard.flags and 2) == 0) {
            // The guarded result is cast to String?, and a bad cast or any thrown error becomes
            // null. So renderer is null both when flag 2 skips the query and when the query fails.
            catchingOrNull { guard.runGuarded(2, ::queryGlRenderer) as String? }
        } else null
        val timestamp = System.currentTimeMillis()

        // Argument order must match EnvironmentEvidence's constructor. The boolean slots are
        // nullable, so null means undetermined: if the root scan throws, its flag is null and its
        // list is empty, while a scan with no findings gives false and an empty list.
        return EnvironmentEvidence(
            timestamp,
            environment != null,
            environment?.first ?: emptyList(),
            renderer?.let {
                val normalized = it.lowercase(Locale.ROOT)
                // Case-insensitive substring match: "SwiftShader Device" lowercases to contain
                // "swiftshader" and yields true. A null renderer yields null, not false.
                listOf("swiftshader", "llvmpipe", "softpipe", "software rasterizer").any { marker -> normalized.contains(marker) }
            },
            rootArtifacts?.let { it.first.isNotEmpty() },
            rootArtifacts?.first ?: emptyList(),
            hookArtifacts?.let { it.first.isNotEmpty() },
            hookArtifacts?.first ?: emptyList(),
            catchingOrNull {
                // getInt with default 0 returns 0 for an absent key, so a missing setting reads as
                // false. Only a thrown exception gives null.
                android.provider.Settings.Global.getInt(
                    app.contentResolver,
                    android.provider.Settings.Global.ADB_ENABLED,
                    0,
                ) != 0
            },
            catchingOrNull {
                android.provider.Settings.Global.getInt(
                    app.contentResolver,
                    android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                    0,
                ) != 0
            },
            catchingOrNull {
                android.provider.Settings.Global.getInt(
                    app.contentResolver,
                    android.provider.Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    0,
                ) != 0
            },
            run {
                // This local try catches only Exception and falls back to false, so a failure here
                // just skips motion sampling and leaves the other fields unaffected.
                val foreground = try {
                    val appState = android.app.ActivityManager.RunningAppProcessInfo()
                    android.app.ActivityManager.getMyMemoryState(appState)
                    appState.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                } catch (e: Exception) {
                    false
                }
                // 仅在前台时采样运动状态
                if (foreground) catchingOrNull { sampleMotionState(app) } else null
            },
            catchingOrNull {
                // A missing DisplayManager makes the lambda return null. Two displays give true
                // and one gives false.
                val dm = (app.getSystemService(Context.DISPLAY_SERVICE) as? android.hardware.display.DisplayManager)
                    ?: return@catchingOrNull null
                dm.displays.size > 1
            },
            catchingOrNull {
                val am = (app.getSystemService(Context.ACCESSIBILITY_SERVICE) as? android.view.accessibility.AccessibilityManager)
                    ?: return@catchingOrNull null
                am.isEnabled
            },
            catchingOrNull {
                isVpnActive(app)
            },
            run {
                val raw = catchingOrNull { loadLaunchSource() }
                // A failed lookup, a null result, and any value outside launchSourceCategories all
                // collapse to "unknown".
                if (raw != null && raw in launchSourceCategories) raw else "unknown"
            },
            catchingOrNull { TimeZone.getDefault().id },
            catchingOrNull { Locale.getDefault().toLanguageTag() },
            catchingOrNull {
                // Pixels are divided by density and truncated to dp before bucketing. For example,
                // 1080x2400 at density 2.75 becomes 392x872. A non-positive density returns null
                // instead of dividing by zero.
                val metrics = Resources.getSystem().displayMetrics
                val density = metrics.density
                if (density <= 0f) null
                else {
                    val width = (metrics.widthPixels / density).toInt()
                    val height = (metrics.heightPixels / density).toInt()
                    resolutionBucket(width, height)
                }
            },
            Build.MANUFACTURER,
            Build.HARDWARE,
            renderer,
            environment?.second ?: emptyList(),
            rootArtifacts?.second ?: emptyList(),
            hookArtifacts?.second ?: emptyList(),
        )
    }

    /**
     * The finally block runs eglReleaseThread even when readGlRendererString returns early or
     * throws, so this thread does not keep its EGL binding.
     */
    fun queryGlRenderer(): String? {
        try {
            return readGlRendererString()
        } finally {
            EGL14.eglReleaseThread()
        }
    }

    /**
     * Builds a 1x1 pbuffer with an ES 2.0 context only so that glGetString has a current context.
     * Every early return before the context exists yields null with nothing to destroy.
     */
    fun readGlRendererString(): String? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) return null
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null
        val attribs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Asks for at most one config. A numConfigs[0] of 0 means no config matched, even when the
        // call itself succeeded.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) return null
        val config = configs[0] ?: return null
        val contextAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
        if (context == EGL14.EGL_NO_CONTEXT) return null
        val surface = EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        return try {
            // A missing pbuffer or a failed makeCurrent gives null, and glGetString can itself
            // return null.
            if (surface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, surface, surface, context)) null
            else GLES20.glGetString(GLES20.GL_RENDERER)
        } finally {
            // Unbinds first so the surface and context are no longer current when destroyed. The
            // surface is destroyed only if it was created, while the context is known to be valid
            // at this point.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
        }
    }

    /**
     * Fewer than 10 readings in the 2 s window gives null. A magnitude variance at or below 0.0001
     * is "still", at or below 0.01 is "low", and anything above is "normal".
     */
    private const val SENSOR_SAMPLING_WINDOW_MS: Long = 2_000L
    private const val MIN_SAMPLES_FOR_CLASSIFICATION: Int = 10
    private const val STILL_VARIANCE_THRESHOLD: Double = 0.0001
    private const val LOW_VARIANCE_THRESHOLD: Double = 0.01

    fun sampleMotionState(context: Context): String? {
        val sensorManager = try {
            context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        } catch (e: RuntimeException) {
            null
        } ?: return null
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return null
        val magnitudes = ArrayList<Double>()
        // Sensor callbacks go to this dedicated daemon thread so that they keep arriving while the
        // calling thread sleeps. The finally block quits it.
        val thread = HandlerThread("installplus-evidence-sensor").apply {
            isDaemon = true
            ThreadFailureHandler.installHandler(this)
            start()
        }
        val handler = Handler(thread.looper)
        val listener = SensorCollector(magnitudes)
        try {
            val registered = sensorManager.registerListener(
                listener,
                sensor,
                SensorManager.SENSOR_DELAY_GAME,
                handler,
            )
            // This early return still runs the finally block, which unregisters the listener and
            // quits the thread.
            if (!registered) return null
            Thread.sleep(SENSOR_SAMPLING_WINDOW_MS)
            // Unregistering before the snapshot stops further appends. The list is copied while
            // holding its own monitor because the listener fills it on the handler thread.
            sensorManager.unregisterListener(listener)
            val snapshot = synchronized(magnitudes) { ArrayList(magnitudes) }
            if (snapshot.size < MIN_SAMPLES_FOR_CLASSIFICATION) return null
            val mean = snapshot.average()
            // Computes the population variance, dividing by n. For example, readings of 9.80, 9.81
            // and 9.79 give a mean of 9.80 and a variance of about 0.0000667, which is "still".
            val variance = snapshot.fold(0.0) { acc, value -> acc + (value - mean) * (value - mean) } / snapshot.size
            // A NaN reading spreads to the variance. Without this check, NaN would fail every <=
            // test and land in "normal".
            if (variance.isNaN()) return null
            return when {
                variance <= STILL_VARIANCE_THRESHOLD -> "still"
                variance <= LOW_VARIANCE_THRESHOLD -> "low"
                else -> "normal"
            }
        } finally {
            // A second unregister covers the early-return and exception paths. runCatching stops
            // it from masking an exception already in flight.
            runCatching { sensorManager.unregisterListener(listener) }
            thread.quitSafely()
        }
    }

    /**
     * Returns null for lines that detectHookFramework does not match, and mapNotNull in
     * detectHookArtifacts drops them.
     */
    fun normalizeMapLine(line: String): String? = detectHookFramework(line)

    fun isVpnActive(context: Context): Boolean? {
        val connectivity = try {
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        } catch (e: RuntimeException) {
            null
        } ?: return null
        // No active network counts as definitely no VPN (false). An existing network with no
        // capabilities is unknown (null).
        val network = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(network) ?: return null
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    fun readFileText(path: String): String? {
        return try {
            File(path).inputStream().use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8 * 1024)
                var total = 0
                // The cap is checked before each read, so the text can reach just under 2 MiB plus
                // one 8 KiB chunk.
                while (total < 2 * 1024 * 1024) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    buffer.write(chunk, 0, read)
                    total += read
                }
                // Decodes as UTF-8, so a multibyte character cut at the cap becomes a replacement
                // character. Any failure, including a missing file, returns null.
                buffer.toString(Charsets.UTF_8.name())
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * sources gets at most one "su" and one "abnormal_mount" tag, while evidence lists every path
     * with an su: or mount: prefix. An unreadable mounts file just skips the mount check.
     */
    fun detectRootArtifacts(): Pair<List<String>, List<String>> {
        val sources = mutableListOf<String>()
        val evidence = mutableListOf<String>()
        val suPaths = suBinaryPaths.filter { File(it).exists() }
        if (suPaths.isNotEmpty()) {
            sources += "su"
            suPaths.forEach { evidence += "su:$it" }
        }
        readFileText("/proc/self/mounts")?.let { mounts ->
            findWritableMounts(mounts).let { writable ->
                if (writable.isNotEmpty()) {
                    sources += "abnormal_mount"
                    writable.forEach { evidence += "mount:$it" }
                }
            }
        }
        return sources to evidence
    }

    fun detectHookArtifacts(): Pair<List<String>, List<String>> {
        val sources = mutableListOf<String>()
        val evidence = mutableListOf<String>()

        // Matches are deduplicated before the cap, so MAX_COLLECTED_ENTRIES counts distinct
        // entries, and the lazy sequence stops reading once the cap is reached. A read failure
        // gives null, so the maps check adds nothing.
        val found = try {
            File("/proc/self/maps").bufferedReader().use { reader ->
                reader.lineSequence()
                    .mapNotNull(::normalizeMapLine)
                    .distinct()
                    .take(MAX_COLLECTED_ENTRIES)
                    .toList()
            }
        } catch (e: Exception) {
            null
        }
        if (!found.isNullOrEmpty()) {
            sources += "maps_injection"
            found.forEach { evidence += "maps:$it" }
        }

        try {
            // A loopback connect to port 27042 that succeeds within 200 ms adds the "frida_socket"
            // tag with no evidence entry. use closes the socket either way.
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", 27042), 200)
            }
            sources += "frida_socket"
        } catch (e: Exception) {
            // 端口无法连接即视为无此证据
        }

        return sources to evidence
    }
}
