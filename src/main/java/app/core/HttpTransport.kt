/*
 * Sends one JSON POST and bounds the whole exchange with a single deadline. sendRouted labels the
 * request by endpoint suffix and runs post on the shared HTTP executor. The live connection is
 * shared through an AtomicReference, so a timeout or interrupt can disconnect it from the caller's
 * thread. post turns anything but a non-202 2xx into HttpException, and readText caps how much of
 * a body is read.
 */
package app.core

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

/**
 * Plain JSON POST over HttpURLConnection. A 2xx other than 202 returns the response body; 202 and
 * every other status throw HttpException with the Retry-After delay and the JSON "error" code.
 */
class HttpTransport(private val connectTimeoutMillis: Int, private val readTimeoutMillis: Int) {

    fun sendRouted(url: String, body: String): String {
        // The first endpoint pair whose suffix ends the url gives the label used in error
        // messages; with no match the label is "server".
        val label = HttpUtils.endpointLabels.firstOrNull { url.endsWith(it.first) }?.second ?: "server"
        val connection = AtomicReference<HttpURLConnection?>()
        // The call runs on the daemon HTTP pool so that the caller can be interrupted and one
        // deadline covers connect, upload and download together.
        val future = HttpUtils.executor.submit(Callable { post(url, body, label, connection) })
        return try {
            // The deadline is the sum of both timeouts: 10000 ms connect plus 15000 ms read gives
            // 25000 ms for the whole call.
            future.get(connectTimeoutMillis.toLong() + readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        } catch (error: TimeoutException) {
            future.cancel(true)
            // Cancelling alone does not unblock socket I/O, so the connection is closed too; it is
            // still null if post has not opened it yet.
            connection.get()?.disconnect()
            throw SocketTimeoutException("$label request timed out")
        } catch (error: InterruptedException) {
            future.cancel(true)
            connection.get()?.disconnect()
            Thread.currentThread().interrupt()
            throw InterruptedIOException("$label request interrupted")
        } catch (error: ExecutionException) {
            // The exception thrown inside post, such as HttpException or an I/O error, reaches the
            // caller unwrapped.
            throw error.cause ?: error
        }
    }

    private fun post(url: String, body: String, label: String, holder: AtomicReference<HttpURLConnection?>): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        holder.set(conn)
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeoutMillis
            conn.readTimeout = readTimeoutMillis
            conn.useCaches = false
            conn.instanceFollowRedirects = false
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            val bytes = body.toByteArray(Charsets.UTF_8)
            // No streaming mode: in it the JVM's HttpURLConnection drops a 401 body (its error code).
            conn.outputStream.use { it.write(bytes) }
            val status = conn.responseCode
            if (status in 200..299 && status != 202) {
                return conn.inputStream.use { readText(it, Int.MAX_VALUE) }
            }
            val errorBody = try {
                // 202 is the only 2xx that reaches this point; its body is read from inputStream,
                // because errorStream serves only error statuses.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                stream?.use { readText(it, MAX_ERROR_BODY) }.orEmpty()
            } catch (error: InterruptedIOException) {
                // A read timeout just drops the body, while any other interruption is rethrown so
                // the caller's interrupt is kept.
                if (error !is SocketTimeoutException) throw error
                ""
            } catch (error: Exception) {
                ""
            }
            throw HttpException(
                status,
                url,
                HttpUtils.parseRetryAfter(conn.getHeaderField("Retry-After"), System.currentTimeMillis()),
                status == 408 || status == 429 || status >= 500,
                label,
                HttpUtils.parseErrorMessage(errorBody),
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun readText(stream: InputStream, limit: Int): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        // Reading stops at limit bytes even when the stream has more; with limit 65536, a larger
        // error body is cut at that point.
        while (out.size() < limit) {
            val read = stream.read(buffer, 0, minOf(buffer.size, limit - out.size()))
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private companion object {
        const val MAX_ERROR_BODY = 64 * 1024
    }
}
