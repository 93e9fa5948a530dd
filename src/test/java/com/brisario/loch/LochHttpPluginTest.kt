/*
 * Tests the LochHttp plugin through the bridge. Each test posts a request call with post from
 * Start.kt and reads the data or error object that comes back. The companion starts one HttpsEcho
 * server for the class and points the JVM's trust store at that server's keystore, so the plugin's
 * HTTPS client accepts it. setUp gives each test a fresh activity.
 */
package com.brisario.loch

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

// The JDK's HTTPS server does not start beside Conscrypt, so the device's TLS here is the JDK's.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class LochHttpPluginTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = start()
    }

    private fun request(options: String) =
        post(activity, JSONObject("""{"pluginId":"LochHttp","methodName":"request","options":$options}"""))

    /**
     * Response bodies arrive Base64-encoded in data.body, and HttpsEcho's body starts with the
     * request line.
     */
    private fun body(answer: JSONObject) = String(Base64.getDecoder().decode(answer.getJSONObject("data").getString("body")))

    @Test
    fun getAndPost() {
        val get = request("""{"url":"$origin/hello"}""")
        assertEquals(200, get.getJSONObject("data").getInt("status"))
        assertEquals("GET /hello\n", body(get))

        val json = Base64.getEncoder().encodeToString("""{"a":1}""".toByteArray())
        val post = request("""{"url":"$origin/echo","method":"POST","headers":{"X-Loch":"yes"},"body":"$json"}""")
        val headers = post.getJSONObject("data").getJSONObject("headers")
        // Header keys come back lowercase. The User-Agent value Loch was set by the plugin,
        // because the call itself named only X-Loch.
        assertEquals("yes", headers.getString("echo-x-loch"))
        assertEquals("Loch", headers.getString("echo-user-agent"))
        assertEquals("POST /echo\n{\"a\":1}", body(post))
    }

    @Test
    fun rejectsWhatItDoesNotSend() {
        for (options in listOf("{}", """{"url":"http://127.0.0.1/"}""", """{"url":"not a url"}""")) {
            // A missing url, a plain http url and an unparsable url all fail with the same
            // message.
            assertEquals("only https addresses are reached", request(options).getJSONObject("error").getString("message"))
        }
        val put = request("""{"url":"$origin/","method":"PUT"}""")
        assertEquals("method PUT is not sent", put.getJSONObject("error").getString("message"))
    }

    @Test
    fun answersErrorsAndRedirectsAsTheyCame() {
        // A 404 comes back as data with its body, not as an error.
        val missing = request("""{"url":"$origin/x?404"}""")
        assertEquals(404, missing.getJSONObject("data").getInt("status"))
        assertEquals("GET /x?404\n", body(missing))

        val moved = request("""{"url":"$origin/x?302"}""").getJSONObject("data")
        // The 302 is not followed: its status and Location header reach the page as sent.
        assertEquals(302, moved.getInt("status"))
        assertEquals("/", moved.getJSONObject("headers").getString("location"))
    }

    @Test
    fun failedRequestGivesOnlyTheExceptionClass() {
        val answer = request("""{"url":"https://127.0.0.1:1/","timeoutMs":500}""")
        assertEquals("ConnectException", answer.getJSONObject("error").getString("message"))
    }

    companion object {
        /**
         * Port 0 lets the system pick a free port. The server starts once, on first use of the
         * companion, before the init block below runs.
         */
        private val origin = "https://127.0.0.1:${HttpsEcho.start(0).address.port}"

        init {
            System.setProperty("javax.net.ssl.trustStore", HttpsEcho.KEYSTORE)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }
}
