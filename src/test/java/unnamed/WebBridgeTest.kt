/*
 * Robolectric tests for a WebView message bridge. ConnectionCallbackAdapter wraps a BridgeListener
 * built from OriginRules and a ResultRecord, and the ResultRecord holds the method map, the
 * WebView and the shared active map. Each test posts JSON through proxy handlers that act as the
 * WebView's message, payload and reply objects. It then reads the single reply posted back and
 * checks the active map of running calls. Setup loads the allowed page before building the bridge
 * and clears the feature set, so every test starts without array buffer support.
 */
package unnamed

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val replies = ArrayList<String>()
    private val reads = ArrayList<String>()
    private val active = LinkedHashMap<String, Any?>()
    /**
     * This is never completed unless a test completes it, so a "wait" call stays suspended and
     * keeps its entry in active.
     */
    private val pending = CompletableDeferred<Any?>()
    private val webView = WebView(RuntimeEnvironment.getApplication())
    private lateinit var bridge: ConnectionCallbackAdapter
    private var peer: Any? = null

    // The WebView's side of the reply proxy: keeps its peer and records what is posted
    private val replyProxy = InvocationHandler { _, method, args ->
        if (method.name == "postMessage") {
            replies.add(args[0] as String)
        } else {
            // This acts as getOrCreatePeer: the factory runs only on the first call, and later
            // calls return the same peer.
            peer = peer ?: (args[0] as Callable<*>).call()
            peer
        }
    }

    @Before
    fun setUp() {
        webView.loadUrl("https://app.example.com/index.html")
        val methods = mapOf<String, suspend (Any?) -> Any?>("echo" to { it }, "wait" to { pending.await() })
        // Unconfined runs each call on the posting thread up to its first suspension. An echo
        // reply is therefore already in replies when onPostMessage returns.
        val record = ResultRecord(CoroutineScope(Dispatchers.Unconfined), methods, webView, active)
        bridge = ConnectionCallbackAdapter(BridgeListener(OriginRules("https://app.example.com"), record), 0)
        WebFeatures.webViewFeatures.clear()
    }

    private fun post(text: String, origin: String = "https://app.example.com", mainFrame: Boolean = true): String? {
        // Type 0, with every other method returning the text, makes the payload read as a string.
        val payload = InvocationHandler { _, method, _ -> if (method.name == "getType") 0 else text }
        val message = InvocationHandler { _, method, _ ->
            reads.add(method.name)
            when (method.name) {
                "getPorts" -> arrayOf<InvocationHandler>()
                "getData" -> text
                else -> payload
            }
        }
        replies.clear()
        bridge.onPostMessage(webView, message, Uri.parse(origin), mainFrame, replyProxy)
        // This gives null when nothing was posted, or when more than one message was posted.
        return replies.singleOrNull()
    }

    private fun call(id: String, method: String, version: Int = 1) =
        post("""{"id":"$id","method":"$method","version":$version,"params":{"x":1}}""")?.let { JSONObject(it) }

    @Test
    fun allowedPageCallsTheBridge() {
        val answer = call("a1", "echo")!!
        assertEquals("a1", answer.getString("id"))
        assertTrue(answer.getBoolean("ok"))
        assertEquals(1, answer.getJSONObject("result").getInt("x"))
        // A finished call leaves no entry in active. Without the array buffer feature, the payload
        // object is never read.
        assertTrue(active.isEmpty() && "getMessagePayload" !in reads)
        WebFeatures.webViewFeatures.add("WEB_MESSAGE_ARRAY_BUFFER")
        assertTrue(call("a2", "echo")!!.getBoolean("ok") && "getMessagePayload" in reads)
        // The listener feature is expected first, followed by any features added to WebFeatures.
        assertEquals(listOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"), bridge.getSupportedFeatures().toList())
    }

    @Test
    fun refusedCallsAreAnswered() {
        assertEquals("unknown_method", call("a1", "missing")!!.getString("error"))
        assertEquals("invalid_request", call("a2", "echo", 2)!!.getString("error"))
        // Eight waiting calls stay pending with no reply. The ninth is refused as invalid_request,
        // so in this setup at most eight calls may run at once.
        for (index in 0 until 8) {
            assertNull(call("w$index", "wait"))
        }
        val ninth = call("w8", "wait")!!
        assertEquals(false, ninth.getBoolean("ok"))
        assertEquals("invalid_request", ninth.getString("error"))
    }

    @Test
    fun cancelStopsARunningCall() {
        assertNull(call("a1", "wait"))
        val job = active["a1"] as BridgeJob
        // The cancel request gets no reply of its own, and it removes the job from active.
        assertNull(post("""{"id":"a1","method":"request.cancel"}"""))
        assertTrue(job.isCancelled && active.isEmpty())
        // Completing the awaited value after the cancel must post nothing.
        pending.complete(1)
        assertTrue(replies.isEmpty())
    }

    @Test
    fun otherPagesAndBadMessagesGetNoAnswer() {
        val echo = """{"id":"a1","method":"echo","version":1}"""
        // A wrong source origin, a subframe, an id containing a space and non-JSON text all get no
        // reply at all, not an error reply.
        assertNull(post(echo, origin = "https://evil.example.com"))
        assertNull(post(echo, mainFrame = false))
        assertNull(post(echo.replace("a1", "a 1")))
        assertNull(post("not json"))
        // The source origin is still the allowed one, but the WebView now shows another origin,
        // and that also gets no reply.
        webView.loadUrl("https://evil.example.com/")
        assertNull(post(echo))
    }
}
