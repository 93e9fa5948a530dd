/*
 * Sends GET or POST requests over HTTPS from native code on behalf of the web layer, and hands
 * back the status, the response headers and a base64 body. The request method checks the address,
 * method, headers, body and timeout on the caller's thread, then does the network work in a
 * coroutine on the IO dispatcher. The coroutine reads the response through read, which limits its
 * size.
 */
package com.brisario.loch

import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Performs HTTPS requests outside the WebView.
 */
@CapacitorPlugin(name = "LochHttp")
class LochHttpPlugin : Plugin() {

    /**
     * The SupervisorJob keeps one failed request from cancelling the other requests running in
     * this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @PluginMethod
    fun request(call: PluginCall) {
        // A missing or malformed url becomes null here, so it is rejected by the same https check
        // below.
        val url = try {
            URL(call.getString("url"))
        } catch (_: Exception) {
            null
        }
        if (url == null || url.protocol != "https") {
            call.reject("only https addresses are reached")
            return
        }

        val method = call.getString("method") ?: "GET"
        if (method !in METHODS) {
            call.reject("method $method is not sent")
            return
        }

        val headers = call.getObject("headers") ?: JSObject()
        // The body arrives as base64 text and is decoded up front, so its exact byte length can
        // set the fixed streaming length.
        val body = call.getString("body")?.let { Base64.decode(it, Base64.NO_WRAP) }
        // This one value sets both the connect and the read timeout. A missing value gives 120000,
        // 500 becomes 1000, and 300000 becomes 120000.
        val timeout = (call.getInt("timeoutMs") ?: 120000).coerceIn(1000, 120000)

        scope.launch {
            var connection: HttpsURLConnection? = null
            try {
                connection = (url.openConnection() as HttpsURLConnection).apply {
                    // Redirects are not followed, so a 3xx status and its headers go back to the
                    // caller unchanged.
                    instanceFollowRedirects = false
                    useCaches = false
                    connectTimeout = timeout
                    readTimeout = timeout
                    requestMethod = method
                    setRequestProperty("User-Agent", "Loch")
                }
                // Caller headers are set after the default User-Agent, so a caller entry with that
                // name replaces it.
                val names = headers.keys()
                while (names.hasNext()) {
                    val name = names.next()
                    connection.setRequestProperty(name, headers.getString(name))
                }
                if (body != null) {
                    connection.doOutput = true
                    // A fixed-length mode sends Content-Length and streams the body without
                    // buffering it again.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { it.write(body) }
                }

                val status = connection.responseCode
                if (status >= 400) {
                    Log.w(TAG, "${url.host} answered $status")
                }
                // A status of 400 or more is read from errorStream. Either stream may be null, and
                // then the body is empty.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                val answer = stream?.use(::read) ?: ByteArray(0)
                val outHeaders = JSObject()
                // headerFields holds a null key for the status line, which is skipped. Names are
                // lowercased and repeated values are joined with ", ".
                for ((name, values) in connection.headerFields) {
                    if (name != null) outHeaders.put(name.lowercase(), values.joinToString(", "))
                }
                call.resolve(
                    JSObject()
                        .put("status", status)
                        .put("headers", outHeaders)
                        .put("body", Base64.encodeToString(answer, Base64.NO_WRAP))
                )
            } catch (e: Exception) {
                // Only the exception's class name is logged and returned, never its message.
                Log.w(TAG, "${url.host}: ${e.javaClass.simpleName}")
                call.reject(e.javaClass.simpleName)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Copies the stream in 16384-byte chunks and checks the size after each write. Once the total
     * passes 32 MiB it throws IllegalStateException, which request turns into a rejection.
     */
    fun read(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16384)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            if (out.size() > MAX_ANSWER_BYTES) error("answer too large")
        }
        return out.toByteArray()
    }

    private companion object {
        const val TAG = "LochHttp"
        const val MAX_ANSWER_BYTES = 32 * 1024 * 1024
        val METHODS = setOf("GET", "POST")
    }
}
