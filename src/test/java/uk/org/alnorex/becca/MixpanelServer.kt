/*
 * A JUnit rule that runs an HTTP server on a free loopback port and points Mixpanel's configured
 * server URL at it before each test. The server thread decodes each request's data form field into
 * a JSON array and queues it. awaitSent moves queued requests into its own list on the test thread
 * until one matches, so later calls still see earlier batches.
 */
package uk.org.alnorex.becca

import com.mixpanel.android.mpmetrics.MPConfig
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A loopback server that the app's Mixpanel sends to in place of Mixpanel's API; it keeps each record sent. */
class MixpanelServer : ExternalResource() {
    private val received = LinkedBlockingQueue<Pair<String, JSONArray>>()
    private val sent = mutableListOf<Pair<String, JSONArray>>()
    /**
     * Port 0 lets the system pick a free port, which is read back when Mixpanel is configured.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    override fun before() {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            body.split("&").firstOrNull { it.startsWith("data=") }?.let {
                // The field is URL-decoded, then Base64-decoded with the MIME decoder, which skips
                // line breaks.
                val json = Base64.getMimeDecoder().decode(URLDecoder.decode(it.removePrefix("data="), "UTF-8"))
                received.add(exchange.requestURI.path to JSONArray(json.decodeToString()))
            }
            exchange.sendResponseHeaders(200, 1)
            exchange.responseBody.use { it.write('1'.code) }
        }
        server.start()
        MPConfig.getInstance(RuntimeEnvironment.getApplication()).setServerURL("http://127.0.0.1:${server.address.port}")
    }

    override fun after() = server.stop(0)

    /** Waits for a request to [path] whose records hold [text]; returns every record sent to [path] so far. */
    fun awaitSent(path: String, text: String): List<String> {
        while (sent.none { it.first == path && it.second.toString().contains(text) }) {
            // Each wait allows ten seconds for the next request; a null poll fails the test.
            sent.add(received.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $path request with $text"))
        }
        // Each request's array is split, so the result holds one JSON string per record.
        return sent.filter { it.first == path }.flatMap { (_, records) -> List(records.length()) { records.getJSONObject(it).toString() } }
    }

    fun appOpens() = awaitSent("/track", "App opened").count { it.contains("\"event\":\"App opened\"") }
}
