// Stand-in for the WebView support library's boundary interfaces: the WebView's side, called through proxies.
package org.chromium.support_lib_boundary

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable

interface WebMessageListenerBoundaryInterface {
    fun onPostMessage(view: WebView, message: InvocationHandler, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: InvocationHandler)
    fun getSupportedFeatures(): Array<String>
}

interface WebMessageBoundaryInterface {
    fun getData(): String?
    fun getPorts(): Array<InvocationHandler>
    fun getMessagePayload(): InvocationHandler
}

interface WebMessagePayloadBoundaryInterface {
    fun getType(): Int
    fun getAsString(): String?
    fun getAsArrayBuffer(): ByteArray
}

/**
 * This is empty here, while the library's port interface declares postMessage, close and
 * setWebMessageCallback.
 */
interface WebMessagePortBoundaryInterface

interface IsomorphicObjectBoundaryInterface {
    fun getOrCreatePeer(factory: Callable<Any>): Any
}

interface JsReplyProxyBoundaryInterface : IsomorphicObjectBoundaryInterface {
    fun postMessage(message: String)
}
