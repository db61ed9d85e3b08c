/*
 * Lets one object stand in for many unrelated callback, provider and listener interfaces by
 * holding a single untyped delegate and casting it to whatever each method needs. Instances
 * therefore serve only the roles that match their delegate, and the type field picks branches
 * where one interface is shared by more than one role. Auth requests are posted to AuthApiClient
 * endpoints, and their outcomes return through the AuthOperation callbacks, which either deliver
 * success or map a Status into a failure. Further roles relay WebView script messages into
 * bounded, cancellable jobs, write length-prefixed bytes, route log messages to channels and
 * compute layout and inset values.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.util.SparseIntArray
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.firebase_auth_api.zzahd
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.zzc

import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationHandler
import java.security.GeneralSecurityException
import java.util.Collections
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.functions.Function2

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.json.JSONObject

/**
 * Every role method reads the shared delegate with an unchecked cast, so callers must build the
 * instance with a delegate of the matching type. A mismatch throws ClassCastException, and a null
 * delegate fails when cast to a non-null type.
 */
class ConnectionCallbackAdapter :
    WebMessageListenerBoundaryInterface, ChildBoundsCallback, DataStoreContract, WindowInsetsListener, OnFailureListener,
    MenuCallback, ConnectionFailedHandler, ClientEventListener, MessageInfoSource, Continuation<Any?, Any?>,
    AuthResponseCallback, ValueProvider {

    /**
     * Set once by each constructor. It selects the delegate in the single-int constructor and the
     * AppBarLayout or CoordinatorLayout branch of onApplyWindowInsets.
     */
    @JvmField
    val type: Int

    /**
     * The only mutable state. Each interface method casts it to a different type: AuthApiClient,
     * AuthOperation, Toolbar, ByteArrayOutputStream, LayoutManagerBase and so on.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Keyset role (type 2). It checks the builder's keysetName, opens preferences, either the
     * default file when prefFileName is null or the named file in private mode, and finally keeps
     * the builder's keyset manager as the delegate.
     */
    constructor(builder: KeysetManagerBuilder) {
        type = 2
        val context = builder.context
        val keysetName = builder.keysetName
        val prefFileName = builder.prefFileName
        if (keysetName == null) {
            Failures.nullArgument("keysetName cannot be null")
        }
        val applicationContext = context.getApplicationContext()
        if (prefFileName == null) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        } else {
            applicationContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit()
        }
        // getPrimitive later locks this stored object and casts its own delegate to
        // KeysetProtoBuilder, so the keyset manager must itself be an adapter of that shape.
        this.delegate = builder.keysetManager
    }

    /**
     * General form: the caller chooses both the role tag and the delegate, and is responsible for
     * keeping them consistent.
     */
    constructor(delegate: Any?, type: Int) {
        this.type = type
        this.delegate = delegate
    }

    /**
     * Type 10 gets an empty SparseIntArray. Every other value gets a TaggedHolder over two
     * factories: the generated instance first, then the shared companion cache.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            10 -> delegate = SparseIntArray()
            else -> {
                val factories = arrayOf<InfoFactory>(GeneratedFactories.instance, cache)
                delegate = TaggedHolder(factories, 20)
            }
        }
    }

    /**
     * Type 26 stores only the byte array as the delegate; the source argument is not kept.
     */
    constructor(source: KeyMaterialSource?, bytes: ByteArray?) {
        type = 26
        this.delegate = bytes
    }

    /**
     * Leaves delegate null, so only methods that don't read it can be used on such an instance.
     */
    constructor(type: Int, flag: Boolean) {
        this.type = type
    }

    /**
     * Type 5 wraps the flag in an AtomicBoolean, so it can be read and flipped across threads
     * without extra locking.
     */
    constructor(initial: Boolean) {
        type = 5
        delegate = AtomicBoolean(initial)
    }

    /**
     * Posts to "/getAccountInfo" with only the id token from the zzahd in the request body. All
     * other arguments ride along on the AccountInfoCallback, so the response handler can combine
     * them with the fetched account data.
     */
    fun requestAccountInfo(
        token: zzahd,
        providerId: String?,
        rawUserInfo: String?,
        isNewUser: Boolean?,
        credential: zzc?,
        callback: AuthCallbackTarget?,
        listener: TokenListener?
    ) {
        val idToken = token.idToken
        val request = AccountInfoRequest()
        // The check rejects a null or empty id token before any request object is sent.
        Checks.checkNotEmpty(idToken)
        request.idToken = idToken
        val client = this.delegate as AuthApiClient
        val accountCallback = AccountInfoCallback(0)
        accountCallback.listener = listener
        accountCallback.rawUserInfo = rawUserInfo
        accountCallback.providerId = providerId
        accountCallback.isNewUser = isNewUser
        accountCallback.credential = credential
        accountCallback.callback = callback
        accountCallback.token = token
        // The account endpoint builds the URL from the path and the client's API key, and it also
        // supplies the request config used by ApiRequests.post.
        val endpoint: ApiEndpoint = client.accountEndpoint
        ApiRequests.post(
            endpoint.buildUrl("/getAccountInfo", client.apiKey),
            request,
            accountCallback,
            AccountInfoResponse(),
            endpoint.requestConfig
        )
    }

    /**
     * Parses the JSON into a zzahd. When zzg() is true the listener receives it at once and no
     * network call is made. Otherwise only its refresh token is posted to "/token", and the reply
     * is decoded into a fresh zzahd handled by TokenRefreshCallback.
     */
    fun exchangeToken(tokenJson: String, listener: TokenListener) {
        Checks.checkNotEmpty(tokenJson)
        val tokenResponse = zzahd.parse(tokenJson)
        if (tokenResponse.zzg()) {
            listener.onToken(tokenResponse)
            return
        }
        val refreshToken = tokenResponse.refreshToken
        val request = RefreshTokenRequest(refreshToken)
        val client = this.delegate as AuthApiClient
        val tokenCallback = TokenRefreshCallback(this, listener)
        val endpoint: ApiEndpoint = client.tokenEndpoint
        // This call uses the token endpoint, not the account endpoint that the other requests use.
        ApiRequests.post(
            endpoint.buildUrl("/token", client.apiKey),
            request,
            tokenCallback,
            zzahd(),
            endpoint.requestConfig
        )
    }

    /**
     * Sends the caller-built request to "/emailLinkSignin"; EmailLinkCallback carries this adapter
     * and the callback target to the response handler.
     */
    fun requestEmailLinkSignIn(request: EmailLinkRequest, callback: AuthCallbackTarget) {
        val client = this.delegate as AuthApiClient
        val linkCallback = EmailLinkCallback(this, callback, 0)
        val endpoint: ApiEndpoint = client.accountEndpoint
        ApiRequests.post(
            endpoint.buildUrl("/emailLinkSignin", client.apiKey),
            request,
            linkCallback,
            EmailLinkResponse(),
            endpoint.requestConfig
        )
    }

    /**
     * Rewrites server failures whose message contains one of ten known markers into statuses 17081
     * to 17090, then notifies the optional status callback and fails the operation. The checks run
     * in order and the first substring found wins. A null or unmatched message leaves the status
     * unchanged; for example, "ADMIN_ONLY_OPERATION : ..." becomes status 17085.
     */
    override fun onStatusFailure(status: Status) {
        var status = status
        val operation = this.delegate as AuthOperation
        val str = status.statusMessage
        if (str != null) {
            if (str.contains("MISSING_MFA_PENDING_CREDENTIAL")) {
                status = Status(17081, null, null, null)
            } else if (str.contains("MISSING_MFA_ENROLLMENT_ID")) {
                status = Status(17082, null, null, null)
            } else if (str.contains("INVALID_MFA_PENDING_CREDENTIAL")) {
                status = Status(17083, null, null, null)
            } else if (str.contains("MFA_ENROLLMENT_NOT_FOUND")) {
                status = Status(17084, null, null, null)
            } else if (str.contains("ADMIN_ONLY_OPERATION")) {
                status = Status(17085, null, null, null)
            } else if (str.contains("UNVERIFIED_EMAIL")) {
                status = Status(17086, null, null, null)
            } else if (str.contains("SECOND_FACTOR_EXISTS")) {
                status = Status(17087, null, null, null)
            } else if (str.contains("SECOND_FACTOR_LIMIT_EXCEEDED")) {
                status = Status(17088, null, null, null)
            } else if (str.contains("UNSUPPORTED_FIRST_FACTOR")) {
                status = Status(17089, null, null, null)
            } else if (str.contains("EMAIL_CHANGE_NEEDS_VERIFICATION")) {
                status = Status(17090, null, null, null)
            }
        }
        if (operation.responseType == 8) {
            operation.resultDelivered = true
            throw NullPointerException()
        }
        // The status callback is optional; deliverFailure runs whether or not one is set.
        val statusCallback = operation.statusCallback
        if (statusCallback != null) {
            statusCallback.onStatus(status)
        }
        operation.deliverFailure(status)
    }

    /**
     * Only a null or empty first argument is valid here: the bundle is then logged as an "_err"
     * event with origin "auto". Any name at all is treated as a client-side misuse.
     */
    override fun onEvent(str: String?, str2: String?, bundle: Bundle?) {
        val proxy = this.delegate as MeasurementProxy
        if (TextUtils.isEmpty(str)) {
            proxy.logEvent("auto", "_err", bundle)
            return
        }
        Failures.illegalState("Unexpected call on client side")
    }

    /**
     * Forwards the result unchanged to the ConnectionHandler delegate.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        (this.delegate as ConnectionHandler).handleConnectionFailure(connectionResult)
    }

    /**
     * Valid only for response type 2; any other type fails the state check before anything is
     * touched. The credential is stored on the operation before deliverFailure, so the failure
     * path can reach it.
     */
    override fun onPhoneVerificationFailure(status: Status, credential: PhoneAuthCredential) {
        val operation = this.delegate as AuthOperation
        val responseType = operation.responseType
        Checks.checkState("Unexpected response type " + responseType, responseType == 2)
        val statusCallback = operation.statusCallback
        if (statusCallback != null) {
            statusCallback.onStatus(status)
        }
        operation.credential = credential
        val laterCallback = operation.statusCallback
        if (laterCallback != null) {
            laterCallback.onStatus(status)
        }
        operation.deliverFailure(status)
    }

    /**
     * For response type 2, stores both the zzahd and the account info, then delivers success.
     */
    override fun onTokenWithAccountInfo(token: zzahd, accountInfo: AccountInfo) {
        val operation = this.delegate as AuthOperation
        val responseType = operation.responseType
        Checks.checkState("Unexpected response type: " + responseType, responseType == 2)
        operation.tokenResponse = token
        operation.accountInfo = accountInfo
        operation.deliverSuccess()
        // deliverSuccess must set resultDelivered; otherwise this check fails after delivery.
        Checks.checkState("no success or failure set on method implementation", operation.resultDelivered)
    }

    /**
     * Same pattern as the account-info variant, but for response type 1 and with only the zzahd
     * stored.
     */
    override fun onTokenResponse(token: zzahd) {
        val operation = this.delegate as AuthOperation
        val responseType = operation.responseType
        Checks.checkState("Unexpected response type: " + responseType, responseType == 1)
        operation.tokenResponse = token
        operation.deliverSuccess()
        Checks.checkState("no success or failure set on method implementation", operation.resultDelivered)
    }

    /**
     * Pure pass-through to the DataStoreContract delegate.
     */
    override fun getData(): DataFlow {
        return (this.delegate as DataStoreContract).getData()
    }

    override fun updateData(
        transform: Function2<*, *, *>,
        continuation: SuspendContinuation
    ): Any? {
        // The transform is wrapped in UpdateTransform before it reaches the delegate, and the
        // continuation is passed through unchanged.
        return (this.delegate as DataStoreContract).updateData(UpdateTransform(transform, null, 0), continuation)
    }

    /**
     * Keeps the step on the operation and then fails it with the status mapped from
     * "REQUIRES_SECOND_FACTOR_AUTH", so that a handler reading secondFactorInfo finds it already
     * set.
     */
    override fun onSecondFactorRequired(step: AuthStep) {
        val operation = this.delegate as AuthOperation
        operation.secondFactorInfo = step
        operation.deliverFailure(AuthErrors.statusFor("REQUIRES_SECOND_FACTOR_AUTH"))
    }

    /**
     * Unpacks a ResultRecord whose primary must be a Status and whose credential must be a zzc;
     * either cast throws otherwise. It then notifies callbacks, attaches the credential and fails
     * the operation.
     */
    override fun onCredentialFailure(record: ResultRecord) {
        val status = record.primary as Status
        val credential = record.credential as zzc
        val operation = this.delegate as AuthOperation
        val statusCallback = operation.statusCallback
        if (statusCallback != null) {
            statusCallback.onStatus(status)
        }
        operation.credential = credential
        val laterCallback = operation.statusCallback
        if (laterCallback != null) {
            laterCallback.onStatus(status)
        }
        operation.deliverFailure(status)
    }

    /**
     * Stores the sign-in result and delivers success; the same resultDelivered check applies as
     * for the token callbacks.
     */
    override fun onAuthResult(result: SignInResult) {
        val operation = this.delegate as AuthOperation
        operation.authResult = result
        operation.deliverSuccess()
        Checks.checkState("no success or failure set on method implementation", operation.resultDelivered)
    }

    /**
     * The feature names reported to the WebView support library for this listener.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    /**
     * The delegate must be an array of MessageInfoSource. The answer is true as soon as any entry
     * supports the class, and false for an empty array.
     */
    override fun isSupported(cls: Class<*>): Boolean {
        for (source in this.delegate as Array<MessageInfoSource>) {
            if (source.isSupported(cls)) {
                return true
            }
        }
        return false
    }

    /**
     * Asks sources in array order, so an earlier source that supports the class shadows later
     * ones. If none supports it, UnsupportedOperationException names the class.
     */
    override fun messageInfoFor(cls: Class<*>): MessageLayout {
        for (source in this.delegate as Array<MessageInfoSource>) {
            if (source.isSupported(cls)) {
                return source.messageInfoFor(cls)
            }
        }
        throw UnsupportedOperationException("No factory is available for message type: " + cls.name)
    }

    /**
     * Computed as the layout manager's height minus its bottom padding.
     */
    override fun getRemainingCount(): Int {
        val layoutManager = this.delegate as LayoutManagerBase
        return layoutManager.height - layoutManager.bottomPadding()
    }

    /**
     * Builds a RuntimeComponent from a new ComponentBuilder whose context is the delegate. Each
     * slot still null gets a default before the six values are read back and passed to the
     * constructor.
     */
    override fun get(): Any? {
        val builder = ComponentBuilder()
        builder.context = this.delegate as Context
        if (builder.backgroundProvider as ValueProvider? == null) {
            builder.backgroundProvider = RuntimeComponent.defaultProvider
        }
        if (builder.settingsProvider as ValueProvider? == null) {
            val context = builder.context as Context
            val module = ContextModule()
            module.context = context
            // The settings provider is a ContextModule for the same context, wrapped by
            // BoundaryUtil.memoize.
            builder.settingsProvider = BoundaryUtil.memoize(module)
        }
        if (builder.storeFactory as TaggedHolder? == null) {
            builder.storeFactory = TaggedHolder(builder, 28)
        }
        // The default handler list has exactly two entries in this order: a HandlerAdapter over a
        // CompatHolder for the context, then a DefaultHandler.
        if (builder.handlerListProvider as ValueProvider? == null) {
            val context = builder.context as Context
            val handlers = ArrayList<Any?>()
            val holder = CompatHolder(context)
            val adapter = HandlerAdapter(holder)
            Collections.addAll(handlers, adapter, DefaultHandler())
            val registry = HandlerRegistry()
            registry.handlers = handlers
            builder.handlerListProvider = BoundaryUtil.memoize(registry)
        }
        // The bootstrap holder wraps the builder itself, so it is created after the other slots
        // are filled.
        if (builder.bootstrap as CompatHolder? == null) {
            builder.bootstrap = CompatHolder(builder, 23)
        }
        val context = builder.context as Context
        val backgroundProvider = builder.backgroundProvider as ValueProvider?
        val settingsProvider = builder.settingsProvider as ValueProvider?
        val storeFactory = builder.storeFactory as TaggedHolder?
        val handlerListProvider = builder.handlerListProvider as ValueProvider?
        val bootstrap = builder.bootstrap as CompatHolder?
        return RuntimeComponent(
            context,
            backgroundProvider,
            settingsProvider,
            storeFactory,
            handlerListProvider,
            bootstrap
        )
    }

    /**
     * On success, the task's result must be a String. It is passed to the RecaptchaTokenHandler
     * delegate's withToken, whose return value becomes this continuation's result.
     */
    override fun then(task: Task<Any?>): Any? {
        val tokenHandler = this.delegate as RecaptchaTokenHandler
        if (!task.isSuccessful) {
            val exception = task.exception
            Checks.checkNotNull(exception)
            Log.e(
                "RecaptchaCallWrapper",
                "Failed to get Recaptcha token, error - " + exception?.message + "\n\n Failing open with a fake token."
            )
            return tokenHandler.withToken("NO_RECAPTCHA")
        }
        return tokenHandler.withToken(task.result as String)
    }

    /**
     * Never consumes a selection; returning false leaves the item for other handlers.
     */
    override fun onMenuItemSelected(menu: MenuModel?, item: MenuItem?): Boolean {
        return false
    }

    /**
     * The delegate is a Toolbar. Each menu provider on its host is asked to dispatch
     * prepare-options-menu.
     */
    override fun onToolbarUpdate(menu: MenuModel) {
        val toolbar = this.delegate as Toolbar
        val presenter = toolbar.menuView.presenter
        // Nothing to prepare while the overflow menu is open
        if (presenter != null && presenter.isOverflowMenuShowing()) {
            return
        }
        // Every provider is cast to FragmentMenuProvider, so any other provider type throws here.
        for (next in toolbar.menuHost.menuProviders) {
            (next as FragmentMenuProvider).manager.dispatchPrepareOptionsMenu()
        }
    }

    /**
     * Turns a script message into a bridge job. The payload must be a string, and the sender must
     * be the main frame with both the sender URI and the WebView's current URL accepted by the
     * listener's origin rules. Messages that fail a check are dropped silently, apart from the
     * wrong-payload-type exception and the "invalid_request" reply.
     */
    override fun onPostMessage(
        webView: WebView,
        webMessageInternal: InvocationHandler,
        uri: Uri,
        isMainFrame: Boolean,
        messagePort: InvocationHandler
    ) {
        val message = BoundaryUtil.castToSuppLibClass(
            WebMessageBoundaryInterface::class.java,
            webMessageInternal
        ) as WebMessageBoundaryInterface
        // Each raw port is cast to the port boundary interface and stored in its own CompatHolder,
        // one slot per port.
        val ports = message.getPorts()
        val portHolders = arrayOfNulls<CompatHolder>(ports.size)
        for (index in ports.indices) {
            val holder = CompatHolder(14, false)
            holder.boundary = BoundaryUtil.castToSuppLibClass(
                WebMessagePortBoundaryInterface::class.java,
                ports[index]
            ) as WebMessagePortBoundaryInterface
            portHolders[index] = holder
        }
        val data: MessagePayload?
        if (WebFeatures.arrayBufferFeature.isSupportedByWebView()) {
            val payloadBoundary = BoundaryUtil.castToSuppLibClass(
                WebMessagePayloadBoundaryInterface::class.java,
                message.getMessagePayload()
            ) as WebMessagePayloadBoundaryInterface
            val payloadType: Int = payloadBoundary.getType()
            data = if (payloadType != 0) {
                if (payloadType != 1) {
                    null
                } else {
                    val buffer = payloadBoundary.getAsArrayBuffer()
                    MessagePayload(buffer)
                }
            } else {
                val jsPayload = payloadBoundary.getAsString()
                MessagePayload(jsPayload)
            }
        } else {
            val jsPayload: String? = message.getData()
            data = MessagePayload(jsPayload)
        }
        if (data == null) {
            return
        }
        // The reply proxy is obtained through getOrCreatePeer on the JS reply boundary, and it is
        // the only channel used to answer the page.
        val peer: IsomorphicObjectBoundaryInterface = BoundaryUtil.castToSuppLibClass(
            JsReplyProxyBoundaryInterface::class.java,
            messagePort
        ) as JsReplyProxyBoundaryInterface
        val proxy = peer.getOrCreatePeer(PeerFactory(peer, 2)) as ReplyProxy
        val listener = this.delegate as BridgeListener
        val originRules = listener.originRules
        val contextCache = listener.bridge
        // Only the main frame is accepted. Both the message's source URI and the WebView's current
        // URL must match the origin rules; a null URL is tested as an empty string.
        if (!isMainFrame) {
            return
        }
        val origin = uri.toString()
        if (!originRules.matches(origin)) {
            return
        }
        val bridgeView = contextCache.target as WebView
        val activeOperations = contextCache.entries as LinkedHashMap<String, Any?>
        val url: String? = bridgeView.getUrl()
        if (!originRules.matches(url ?: "")) {
            return
        }
        // An ArrayBuffer payload, type 1, throws an IllegalStateException with "ArrayBuffer
        // expected, but got String"; any other non-zero type yields "Unknown".
        val dataType = data.dataType
        if (dataType != 0) {
            val expected = if (dataType != 1) "Unknown" else "ArrayBuffer"
            throw IllegalStateException("Wrong data accessor type detected. $expected expected, but got String")
        }
        val text: String? = data.text
        // Null text or text longer than 180000 characters is ignored before any JSON parsing is
        // attempted.
        if (text == null || text.length > 180000) {
            return
        }
        // Requests are JSON objects carrying an id, a method and a version
        val request = runCatching { JSONObject(text) }.getOrNull() ?: return
        // A missing id gives an empty string, which fails the pattern. Ids must be 1 to 100
        // characters of letters, digits, underscore or hyphen; for example, "req_42" passes and "a
        // b" does not.
        val id = request.optString("id")
        if (!Regex("[a-zA-Z0-9_-]{1,100}").matches(id)) {
            return
        }
        // A cancel removes the id from the active map and cancels its job; an unknown id does
        // nothing. A non-cancel request whose id is already active is ignored.
        if (request.optString("method") == "request.cancel") {
            val job = activeOperations.remove(id) as BridgeJob?
            job?.cancel(null)
        } else if (!activeOperations.containsKey(id)) {
            // At most 8 operations may be active at once, and only version 1 is accepted. A
            // request that fails either test gets an {"id","ok":false,"error":"invalid_request"}
            // reply.
            if (activeOperations.size < 8 && request.optInt("version") == 1) {
                val objectRef = ObjectHolder(0)
                val scope = contextCache.primary as BridgeScope?
                objectRef.value = Launcher.launch(
                    scope, null, BridgeCall(
                        contextCache,
                        id,
                        objectRef,
                        request,
                        proxy,
                        null
                    ), 1
                )
                // The job is put in the map under its id before start() is called, so its entry
                // already exists when it begins running.
                activeOperations.put(id, objectRef.value)
                val operation = objectRef.value
                    ?: throw UninitializedPropertyAccessException("lateinit property operation has not been initialized")
                (operation as BridgeJob).start()
            } else {
                // A failure while posting the error reply is swallowed by runCatching.
                runCatching {
                    proxy.postMessage(
                        JSONObject().put("id", id).put("ok", false).put("error", "invalid_request").toString()
                    )
                }
            }
        }
    }

    /**
     * The incoming exception is not passed on: an active continuation always resumes with an
     * IllegalStateException("service_request_failed"). The isActive check keeps an already
     * completed continuation from being resumed again.
     */
    override fun onFailure(exc: Exception) {
        val continuation = this.delegate as PendingContinuation
        if (continuation.isActive()) {
            continuation.resumeWith(Result.failure(IllegalStateException("service_request_failed")))
        }
    }

    /**
     * Returns the layout manager's top padding.
     */
    override fun getVisibleCount(): Int {
        return (this.delegate as LayoutManagerBase).topPadding()
    }

    override fun getChildView(i: Int): View {
        return (this.delegate as LayoutManagerBase).childAt(i)
    }

    /**
     * The top edge of the view's outer box, with decoration and margin included. For example, top
     * 100, decor inset 8 and margin 4 give 88.
     */
    override fun getHeaderOffset(view: View): Int {
        val params = view.layoutParams as DecoratedLayoutParams
        val top = view.top - params.decorInsets.top
        return top - params.topMargin
    }

    /**
     * The bottom edge of the view's outer box. For example, bottom 300, decor inset 6 and margin
     * 10 give 316.
     */
    override fun getBottomInset(view: View): Int {
        val params = view.layoutParams as DecoratedLayoutParams
        val bottom = view.bottom + params.decorInsets.bottom
        return bottom + params.bottomMargin
    }

    override fun onApplyWindowInsets(view: View, windowInsets: InsetsCompat?): InsetsCompat? {
        when (type) {
            // AppBarLayout role: insets count only when the bar fits system windows, otherwise
            // null is stored. The insets are returned as received either way.
            4 -> {
                val appBar = this.delegate as AppBarLayout
                val insets: InsetsCompat? =
                    if (appBar.getFitsSystemWindows()) windowInsets else null
                if (!Objects.equals(appBar.lastInsets, insets)) {
                    appBar.lastInsets = insets
                    // After a change in insets the three cached scroll ranges are reset to -1, so
                    // stale values are not reused.
                    appBar.totalScrollRange = -1
                    appBar.downPreScrollRange = -1
                    appBar.downScrollRange = -1
                }
                return windowInsets
            }
            else -> {
                // CoordinatorLayout role: the insets must be non-null here, or the !! throws.
                val impl = windowInsets!!.impl
                val coordinator = this.delegate as CoordinatorLayout
                if (!Objects.equals(coordinator.lastInsets, windowInsets)) {
                    coordinator.lastInsets = windowInsets
                    // The status bar background is drawn only for a positive top inset.
                    val hasTopInset = windowInsets.topInset() > 0
                    coordinator.drawStatusBarBackground = hasTopInset
                    // Drawing is switched off only when there is neither a top inset nor a
                    // background, so onDraw still runs whenever either exists.
                    coordinator.setWillNotDraw(!hasTopInset && coordinator.getBackground() == null)
                    if (!impl.isConsumed()) {
                        val childCount = coordinator.getChildCount()
                        for (index in 0 until childCount) {
                            val child = coordinator.getChildAt(index)
                            if (child.fitsSystemWindows && (child.layoutParams as CoordinatorParams).behavior != null
                                && impl.isConsumed()
                            ) {
                                break
                            }
                        }
                    }
                    // Layout is requested only when the insets differ from those stored before.
                    coordinator.requestLayout()
                }
                return windowInsets
            }
        }
    }

    /**
     * Locks this adapter and then the keyset manager held as its delegate, and builds a KeyHandle
     * from the keyset produced by the manager's KeysetProtoBuilder. Build failures surface as
     * GeneralSecurityException.
     */
    @Synchronized
    @Throws(GeneralSecurityException::class)
    fun getPrimitive(): KeyHandle {
        val manager = this.delegate as ConnectionCallbackAdapter
        return synchronized(manager) {
            KeyHandle.fromKeyset((manager.delegate as KeysetProtoBuilder).build())
        }
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of the int.
     */
    fun writeByte(i: Int) {
        (this.delegate as ByteArrayOutputStream).write(i)
    }

    // Writes a length: short form up to 127, otherwise a count byte followed by big-endian bytes
    fun writeInt32(value: Int) {
        // Worked example for 300: one shift leaves 1 and a second leaves 0, so byteCount is 2. The
        // output is 0x82, then 300 shr 8 = 0x01, then 300 whose low byte is 0x2C.
        if (value > 127) {
            var remaining = value
            var byteCount = 1
            while (true) {
                remaining = remaining ushr 8
                if (remaining == 0) {
                    break
                }
                byteCount++
            }
            writeByte(0x80 or byteCount)
            // The most significant byte is written first, and each shifted value is cut to its low
            // byte by writeByte.
            for (index in byteCount - 1 downTo 0) {
                writeByte(value shr index * 8)
            }
        } else {
            writeByte(value)
        }
    }

    /**
     * The returned TaggedStream writes into the same buffer this adapter appends to.
     */
    fun createOutputStream(): TaggedStream {
        return TaggedStream(this.delegate as ByteArrayOutputStream, 3)
    }

    /**
     * Encodes the object's primitive form into this adapter, so its bytes follow anything already
     * written.
     */
    fun attach(encodable: Encodable?) {
        if (encodable != null) {
            encodable.toPrimitive().encodeTo(this)
            return
        }
        // A null object is reported as an I/O error rather than skipped.
        Failures.ioError("null object detected")
    }

    /**
     * Picks a channel from level and origin flags, then formats by argument count. For error (2)
     * and warning (5) levels, fromService takes priority over fromClient, and neither flag selects
     * the plain channel.
     */
    fun logAtLevel(level: Int, message: String, args: List<*>, fromService: Boolean, fromClient: Boolean) {
        val component = this.delegate as MeasurementComponent
        // Level 1 maps to verbose, 2 to the error family, 4 to debug, 5 to the warning family; any
        // other level, 3 included, goes to info. The logger is initialized before each channel is
        // read.
        val index = level - 1
        val channel: LogChannel
        if (index != 0) {
            if (index != 1) {
                if (index != 3) {
                    if (index != 4) {
                        val logger = (component.owner as MeasurementService).logger
                        MeasurementService.ensureInitialized(logger)
                        channel = logger.infoChannel
                    } else if (fromService) {
                        val logger = (component.owner as MeasurementService).logger
                        MeasurementService.ensureInitialized(logger)
                        channel = logger.serviceWarningChannel
                    } else if (!fromClient) {
                        val logger = (component.owner as MeasurementService).logger
                        MeasurementService.ensureInitialized(logger)
                        channel = logger.warningChannel
                    } else {
                        val logger = (component.owner as MeasurementService).logger
                        MeasurementService.ensureInitialized(logger)
                        channel = logger.clientWarningChannel
                    }
                } else {
                    val logger = (component.owner as MeasurementService).logger
                    MeasurementService.ensureInitialized(logger)
                    channel = logger.debugChannel
                }
            } else if (fromService) {
                val logger = (component.owner as MeasurementService).logger
                MeasurementService.ensureInitialized(logger)
                channel = logger.serviceErrorChannel
            } else if (!fromClient) {
                val logger = (component.owner as MeasurementService).logger
                MeasurementService.ensureInitialized(logger)
                channel = logger.errorChannel
            } else {
                val logger = (component.owner as MeasurementService).logger
                MeasurementService.ensureInitialized(logger)
                channel = logger.clientErrorChannel
            }
        } else {
            val logger = (component.owner as MeasurementService).logger
            MeasurementService.ensureInitialized(logger)
            channel = logger.verboseChannel
        }
        // Only 1, 2 or 3 arguments are formatted. Zero or more than three arguments log just the
        // message, with the arguments dropped.
        val size = args.size
        if (size != 1) {
            if (size != 2) {
                if (size != 3) {
                    channel.log(message)
                    return
                }
                channel.logThreeArgs(message, args[0], args[1], args[2])
                return
            }
            // The two-argument call takes the arguments first and the message last, unlike the
            // three-argument call.
            channel.logTwoArgs(args[0], args[1], message)
            return
        }
        channel.logOneArg(args[0], message)
    }

    companion object {
        /**
         * Shared factory that the single-int constructor places second in its factory array, after
         * the generated instance.
         */
        @JvmField
        val cache = TaggedFactory(10)

        @JvmField
        val lock = Any()

        /**
         * Counts only full chunks. For example, count 5 and chunkSize 2 complete chunks at the 2nd
         * and 4th items and leave 1 over, so the result is 2.
         */
        @JvmStatic
        fun countChunks(count: Int, chunkSize: Int): Int {
            var chunks = 0
            var filled = 0
            for (index in 0 until count) {
                filled++
                if (filled == chunkSize) {
                    chunks++
                    filled = 0
                } else if (filled > chunkSize) {
                    chunks++
                    filled = 1
                }
            }
            return if (filled + 1 > chunkSize) chunks + 1 else chunks
        }

        /**
         * A clean response, with no confirmation needed and no error message, continues to the
         * account-info lookup with a zzahd built from the response's refresh token, id token and
         * expiry. Otherwise the credential, email and tenant id go to the callback as a credential
         * failure.
         */
        @JvmStatic
        fun handleAccountInfoResult(
            adapter: ConnectionCallbackAdapter,
            response: IdpResponse,
            callback: AuthCallbackTarget,
            listener: TokenListener?
        ) {
            if (!response.needsConfirmation && TextUtils.isEmpty(response.errorMessage)) {
                adapter.requestAccountInfo(
                    zzahd(response.refreshToken, response.idToken, response.expiresIn),
                    response.providerId,
                    response.rawUserInfo,
                    response.isNewUser,
                    response.toCredential(),
                    callback,
                    listener
                )
                return
            }
            val credential = response.toCredential()
            val email = response.email
            val tenantId = response.tenantId
            // A confirmation request takes precedence: it yields status 17012 even when an error
            // message is also present.
            val status = if (response.needsConfirmation)
                Status(17012, null, null, null)
            else
                AuthErrors.statusFor(response.errorMessage)
            callback.onCredentialFailure(ResultRecord(status, credential, email, tenantId))
        }

        /**
         * Posts the sign-up request to "/signupNewUser". The response handler is an AuthStep
         * holding the adapter, callback and builder, and the reply is decoded into a
         * SignUpResponse.
         */
        @JvmStatic
        fun sendSignUpRequest(
            adapter: ConnectionCallbackAdapter,
            callback: AuthCallbackTarget?,
            request: SignUpRequest?,
            builder: ComponentBuilder?
        ) {
            val client = adapter.delegate as AuthApiClient
            val step = AuthStep(adapter, callback, builder)
            val endpoint: ApiEndpoint = client.accountEndpoint
            ApiRequests.post(
                endpoint.buildUrl("/signupNewUser", client.apiKey),
                request,
                step,
                SignUpResponse(),
                endpoint.requestConfig
            )
        }
    }
}
