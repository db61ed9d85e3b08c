/*
 * Checks the adapter's other roles one by one under Robolectric: keyset handle, message info
 * lookup, measurement events and logs, connection failures, data-store updates, runtime defaults,
 * the recaptcha wrapper, failing tasks, DER length writing and grid rows. Each test wraps a plain
 * object in ConnectionCallbackAdapter and checks what the wrapper does with it.
 */
package unnamed

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import androidx.datastore.core.MemoryDataStore
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.tasks.Task
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.aead.AeadConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Implements MessageLayout with a no-argument constructor, so GeneratedFactories can build it.
     */
    class Described : MessageLayout

    @Test
    fun keysetManagerHandsOutTheKeysetHandle() {
        AeadConfig.register()
        // A fresh AES128_GCM keyset; the handle must keep its primary key id.
        val keyset = CleartextKeysetHandle.getKeyset(KeysetHandle.generateNew(KeyTemplates.get("AES128_GCM")))
        val manager = ConnectionCallbackAdapter(keyset.toBuilder(), 0)
        val handle = ConnectionCallbackAdapter(KeysetManagerBuilder(context, "keys", null, manager)).getPrimitive()
        assertEquals(keyset.primaryKeyId, handle.handle.keysetInfo.primaryKeyId)
        // A missing keyset name is refused even when a preference file name is given.
        assertThrows(IllegalArgumentException::class.java) { ConnectionCallbackAdapter(KeysetManagerBuilder(context, null, "prefs", manager)) }
    }

    @Test
    fun messageInfoComesFromTheFirstSupportingSource() {
        val fixed = Described()
        val any = object : MessageInfoSource {
            override fun isSupported(cls: Class<*>) = true

            override fun messageInfoFor(cls: Class<*>) = fixed
        }
        // Sources are asked in array order, so the cache and GeneratedFactories come before the
        // source that accepts everything.
        val sources = ConnectionCallbackAdapter(arrayOf(ConnectionCallbackAdapter.cache, GeneratedFactories.instance, any), 20)
        // Described is answered by GeneratedFactories with a new instance, so the fixed object is
        // not returned.
        assertTrue(sources.messageInfoFor(Described::class.java) !== fixed)
        // String implements no MessageLayout, so the lookup falls through to the source that
        // accepts everything.
        assertSame(fixed, sources.messageInfoFor(String::class.java))
        val default = ConnectionCallbackAdapter(0).delegate as MessageInfoSource
        assertTrue(default.messageInfoFor(Described::class.java) is Described)
        // The default source refuses an unsupported class with a message that ends in the class
        // name.
        val refused = assertThrows(UnsupportedOperationException::class.java) { default.messageInfoFor(String::class.java) }
        assertTrue(refused.message!!.endsWith("java.lang.String"))
    }

    @Test
    fun clientErrorEventsAreQueuedAsErr() {
        val proxy = MeasurementProxy()
        val params = Bundle()
        // An empty origin is queued with origin "auto" and name "_err", and the given name is
        // dropped.
        ConnectionCallbackAdapter(proxy, 0).onEvent("", "ignored", params)
        val event = proxy.queue.single()
        assertEquals(listOf("auto", "_err"), listOf(event.getString("origin"), event.getString("name")))
        assertSame(params, event.getBundle("params"))
        // A real origin with a null name is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { ConnectionCallbackAdapter(proxy, 0).onEvent("app", null, params) }
    }

    @Test
    fun logLinesGoToTheirLevelAndChannel() {
        val logger = ConnectionCallbackAdapter(MeasurementService().logger, 0)
        // Level 2 writes at ERROR with no source. Level 5, with the last flag set, writes at WARN
        // through the client channel.
        logger.logAtLevel(2, "failed", listOf("a", 1), false, false)
        logger.logAtLevel(5, "slow", listOf("b"), false, true)
        val lines = ShadowLog.getLogsForTag("Measurement")
        assertEquals(listOf(Log.ERROR, Log.WARN), lines.map { it.type })
        assertEquals(listOf("failed: a, 1", "[client] slow: b"), lines.map { it.msg })
    }

    @Test
    fun connectionFailureIsHandedOn() {
        val seen = ArrayList<ConnectionResult>()
        val result = ConnectionResult(7)
        ConnectionCallbackAdapter(object : ConnectionHandler {
            override fun handleConnectionFailure(connectionResult: ConnectionResult) {
                seen.add(connectionResult)
            }
        }, 0).onConnectionFailed(result)
        // The same result object is passed on.
        assertEquals(listOf(result), seen)
    }

    @Test
    fun dataStoreUpdatesThroughTheWrapper() = runBlocking {
        val store = ConnectionCallbackAdapter(MemoryDataStore(1), 0)
        // A suspend lambda of one argument compiles to a Function2 that also takes the
        // continuation, which is why the cast to Function2 works.
        val increment: suspend (Any?) -> Any? = { (it as Int) + 1 }
        // suspendCoroutine hands the continuation to updateData, which resumes it with the new
        // value, 2 after incrementing 1.
        val updated = suspendCoroutine<Any?> { store.updateData(increment as Any as Function2<*, *, *>, it) }
        assertEquals(2, updated)
        // The stored value changes too, not only the returned one.
        assertEquals(2, store.getData().first())
    }

    @Test
    fun runtimeComponentGetsItsDefaults() {
        val component = ConnectionCallbackAdapter(context, 0).get() as RuntimeComponent
        // The settings provider gives the default SharedPreferences, and the same instance on each
        // get.
        val settings = component.settingsProvider!!.get()
        assertSame(PreferenceManager.getDefaultSharedPreferences(context), settings)
        assertSame(settings, component.settingsProvider!!.get())
        val handlers = component.handlerListProvider!!.get() as List<*>
        // The handler list holds the adapter first, then the default handler.
        assertTrue(handlers[0] is HandlerAdapter && handlers[1] is DefaultHandler)
        assertTrue(component.bootstrap!!.value is ComponentBuilder)
        // The bootstrap builder is the same object the store factory wraps.
        assertSame(component.bootstrap!!.value, component.storeFactory!!.delegate)
    }

    @Test
    fun recaptchaTokenFailsOpen() {
        val tokens = ConnectionCallbackAdapter(object : RecaptchaTokenHandler {
            override fun withToken(token: String) = "sent $token"
        }, 0)
        // A successful task's token is passed to withToken as it is.
        assertEquals("sent abc", tokens.then(Task("abc", null)))
        // A failed task falls back to the NO_RECAPTCHA token and logs the failure's message under
        // RecaptchaCallWrapper.
        assertEquals("sent NO_RECAPTCHA", tokens.then(Task(null, Exception("offline"))))
        assertTrue(ShadowLog.getLogsForTag("RecaptchaCallWrapper").single().msg.contains("offline"))
    }

    @Test
    fun failedTaskFailsTheWaitingCoroutineOnce() = runBlocking {
        val result = runCatching {
            suspendCancellableCoroutine<Any?> {
                val listener = ConnectionCallbackAdapter(PendingContinuation(it), 0)
                // The second failure must not resume the coroutine again, since resuming a
                // cancellable continuation twice throws.
                listener.onFailure(Exception())
                listener.onFailure(Exception())
            }
        }
        // The waiting coroutine fails once, with IllegalStateException "service_request_failed".
        assertEquals("service_request_failed", (result.exceptionOrNull() as IllegalStateException).message)
    }

    @Test
    fun derLengthsAndSubStream() {
        val bytes = ByteArrayOutputStream()
        val writer = ConnectionCallbackAdapter(bytes, 0)
        writer.writeInt32(5)
        writer.writeInt32(200)
        // The sub-stream writes into the same bytes as the writer.
        writer.createOutputStream().writeInt32(70000)
        writer.attach(object : Encodable {
            override fun toPrimitive() = this

            override fun encodeTo(adapter: ConnectionCallbackAdapter) = adapter.writeInt32(1)
        })
        // The lengths follow DER. 5 fits in one byte. 200 needs the long form, 0x81 then 0xC8.
        // 70000 is 0x011170, so three bytes follow 0x83. The encodable then writes 1 through the
        // same writer.
        assertArrayEquals(byteArrayOf(5, 0x81.toByte(), 0xC8.toByte(), 0x83.toByte(), 1, 0x11, 0x70, 1), bytes.toByteArray())
        // Attaching null fails with IOException.
        assertThrows(IOException::class.java) { writer.attach(null) }
    }

    @Test
    fun countChunksGivesTheRowOfAGridItem() {
        // Both cases equal the first number divided by the second, rounded down: 5 / 2 gives 2 and
        // 3 / 3 gives 1.
        assertEquals(2, ConnectionCallbackAdapter.countChunks(5, 2))
        assertEquals(1, ConnectionCallbackAdapter.countChunks(3, 3))
    }
}
