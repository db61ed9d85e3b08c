/*
 * Carries JSON requests from web pages into app code and posts the replies back. OriginRules
 * decides which page origins a listener accepts, and PeerFactory and ReplyProxy give a way to post
 * text back to the page. BridgeCall finds the named method in the bridge's method map, runs it and
 * posts a reply carrying the call id. Launcher starts such calls on a coroutine scope, and
 * WebFeatures records the features the WebView reports.
 */
package unnamed

import android.net.Uri
import java.util.concurrent.Callable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.json.JSONObject

object WebFeatures {
    // Filled by the WebView side with the features it reports
    @JvmField
    val webViewFeatures = ArrayList<String>()

    @JvmField
    val arrayBufferFeature = Feature("WEB_MESSAGE_ARRAY_BUFFER")

    class Feature(@JvmField val name: String) {
        // Compares exact names against the list, so a feature counts as unsupported until the
        // WebView side has added its name.
        fun isSupportedByWebView(): Boolean = name in webViewFeatures
    }
}

/**
 * The type code tells which slot is set: 0 goes with text and 1 with bytes. The private
 * constructor keeps the two from being mixed.
 */
class MessagePayload private constructor(@JvmField val dataType: Int, @JvmField val text: String?, @JvmField val bytes: ByteArray?) {
    constructor(text: String?) : this(0, text, null)

    constructor(bytes: ByteArray) : this(1, null, bytes)
}

class ReplyProxy(@JvmField val boundary: JsReplyProxyBoundaryInterface) {
    fun postMessage(message: String) = boundary.postMessage(message)
}

// Makes the reply proxy that the WebView keeps as the peer of its boundary object
class PeerFactory(@JvmField val peer: IsomorphicObjectBoundaryInterface, @JvmField val type: Int) : Callable<Any> {
    /**
     * The cast throws ClassCastException if the peer does not implement the reply proxy interface.
     */
    override fun call(): Any = ReplyProxy(peer as JsReplyProxyBoundaryInterface)
}

class BridgeListener(@JvmField val originRules: OriginRules, @JvmField val bridge: ResultRecord)

class OriginRules(vararg origins: String) {
    private val origins = origins.toList()

    // Compares scheme://host[:port] of the URL; "*" matches all
    fun matches(url: String): Boolean {
        val uri = Uri.parse(url)
        // A URL with no port gives -1, so no port is added. A URL that names its scheme's default
        // port keeps it, so that origin differs from the same one written without a port.
        val origin = uri.scheme + "://" + uri.host + (if (uri.port == -1) "" else ":" + uri.port)
        // An empty rule list matches nothing.
        return origins.any { it == "*" || it == origin }
    }
}

class ObjectHolder(@JvmField val type: Int) {
    @JvmField
    var value: Any? = null
}

object Launcher {
    @JvmStatic
    fun launch(scope: BridgeScope?, context: CoroutineContext?, call: suspend BridgeScope.() -> Unit, start: Int): BridgeJob =
        scope!!.launch(context ?: EmptyCoroutineContext, if (start == 1) CoroutineStart.LAZY else CoroutineStart.DEFAULT, call)
}

// Runs one request of the page: the bridge's methods map names to suspend functions of the params
class BridgeCall(
    @JvmField val bridge: ResultRecord,
    @JvmField val id: String,
    @JvmField val holder: ObjectHolder,
    @JvmField val request: JSONObject,
    @JvmField val proxy: ReplyProxy,
    @JvmField val completion: SuspendContinuation?
) : suspend (BridgeScope) -> Unit {
    override suspend fun invoke(scope: BridgeScope) {
        // Every reply carries the id, e.g. {"id":"7","ok":true,"result":3}.
        val reply = JSONObject().put("id", id)
        try {
            val methods = bridge.credential as Map<String, suspend (Any?) -> Any?>
            // A missing or unknown method name fails as unknown_method, which the reply reports as
            // its error.
            val method = methods[request.optString("method")] ?: throw IllegalArgumentException("unknown_method")
            // A null result leaves the result key out, because org.json drops null values.
            reply.put("ok", true).put("result", method(request.opt("params")))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled; no reply is posted
            // then, because the post comes after the try.
            throw e
        } catch (e: Exception) {
            // Any other failure goes to the page with its message, or with the exception's text
            // when it has no message.
            reply.put("ok", false).put("error", e.message ?: e.toString())
        } finally {
            (bridge.entries as MutableMap<String, Any?>).remove(id, holder.value)
        }
        // Before this post, the finally block removes this id's entry, but only while the id still
        // maps to this call's holder value, so a newer call under the same id keeps its entry.
        proxy.postMessage(reply.toString())
    }
}
