/*
 * Holds the result and callback types of the sign-in flow and the callbacks that chain one API
 * call into the next. A sign-up or email-link reply becomes a zzahd token and goes to the
 * adapter's requestAccountInfo. The AccountInfoCallback there joins the lookup reply with what the
 * earlier step knew into an AccountInfo and reports it on the AuthResponseCallback. Failure names
 * from the server become Status objects through AuthErrors, and AuthOperation stores the outcome
 * of one operation.
 */
package unnamed

import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.firebase_auth_api.zzahd
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.zzc

interface TokenListener {
    fun onToken(token: zzahd)

    fun onFailure(message: String?)
}

interface StatusCallback {
    fun onStatus(status: Status)
}

interface AuthResponseCallback {
    fun onStatusFailure(status: Status)

    fun onPhoneVerificationFailure(status: Status, credential: PhoneAuthCredential)

    fun onTokenWithAccountInfo(token: zzahd, accountInfo: AccountInfo)

    fun onTokenResponse(token: zzahd)

    fun onSecondFactorRequired(step: AuthStep)

    fun onCredentialFailure(record: ResultRecord)

    fun onAuthResult(result: SignInResult)
}

/**
 * A general four-slot record whose slots mean different things per use. In ApiRequests.post its
 * entries are the header map. In BridgeCall the credential slot is the method map and entries is
 * the map of calls in progress. For a credential failure the tests read a status, a credential, an
 * email and a tenant from it.
 */
class ResultRecord(
    @JvmField val primary: Any?,
    @JvmField val credential: Any?,
    @JvmField val target: Any?,
    @JvmField val entries: Any?
)

class AccountInfo(
    @JvmField val localId: String?,
    @JvmField val email: String?,
    @JvmField val providerId: String?,
    @JvmField val rawUserInfo: String?,
    @JvmField val isNewUser: Boolean?,
    @JvmField val credential: zzc?
)

class SignInResult(@JvmField val accountInfo: AccountInfo?)

object AuthErrors {
    /**
     * Maps an error name sent by the server to a status code; statusFor gives 17499 to any name
     * not in this table.
     */
    private val codes = mapOf(
        "EMAIL_EXISTS" to 17007,
        "INVALID_ID_TOKEN" to 17017,
        "INVALID_REFRESH_TOKEN" to 17021,
        "INVALID_OOB_CODE" to 17032,
        "REQUIRES_SECOND_FACTOR_AUTH" to 17078
    )

    @JvmStatic
    fun statusFor(message: String?): Status = Status(codes[message] ?: 17499, message, null, null)
}

/**
 * Stores the outcome that the adapter delivers for one sign-in operation. responseType picks which
 * success shape is accepted: the tests expect 1 for a token alone and 2 for a token with account
 * info, and the other shape throws IllegalStateException.
 */
class AuthOperation(@JvmField val responseType: Int) {
    @JvmField var statusCallback: StatusCallback? = null
    @JvmField var resultDelivered = false
    @JvmField var credential: Any? = null
    @JvmField var tokenResponse: zzahd? = null
    @JvmField var accountInfo: AccountInfo? = null
    @JvmField var secondFactorInfo: AuthStep? = null
    @JvmField var authResult: SignInResult? = null
    @JvmField var failure: Status? = null

    fun deliverSuccess() {
        resultDelivered = true
    }

    /**
     * Records the status and marks the operation done, while deliverSuccess only marks it done.
     */
    fun deliverFailure(status: Status) {
        failure = status
        resultDelivered = true
    }
}

/**
 * Reply of an identity-provider sign-in; the fields from rawUserInfo down are set after
 * construction. The tests show that needsConfirmation makes the adapter report a credential
 * failure instead of account info.
 */
class IdpResponse(
    @JvmField val providerId: String?,
    @JvmField val idToken: String?,
    @JvmField val refreshToken: String?,
    @JvmField val expiresIn: Long?,
    @JvmField val email: String?,
    @JvmField val tenantId: String?
) {
    @JvmField var rawUserInfo: String? = null
    @JvmField var isNewUser: Boolean? = null
    @JvmField var needsConfirmation = false
    @JvmField var errorMessage: String? = null

    /**
     * Only the provider id and id token go into the credential; email and tenant stay out of it.
     */
    fun toCredential(): zzc = zzc(providerId, idToken)
}

/**
 * Carries what the step before the lookup knew. The caller must set token before the call and
 * fills listener, providerId, rawUserInfo, isNewUser, credential and callback as needed.
 */
class AccountInfoCallback(@JvmField val type: Int) : ApiCallback<AccountInfoResponse> {
    @JvmField var listener: TokenListener? = null
    @JvmField var rawUserInfo: String? = null
    @JvmField var providerId: String? = null
    @JvmField var isNewUser: Boolean? = null
    @JvmField var credential: zzc? = null
    @JvmField var callback: AuthCallbackTarget? = null
    @JvmField var token: zzahd? = null

    override fun onSuccess(response: AccountInfoResponse) {
        val token = this.token!!
        // A lookup that finds no user leaves localId null. USER_NOT_FOUND is not in AuthErrors'
        // table, so it reaches the callback as status 17499.
        if (response.localId == null) {
            onFailure("USER_NOT_FOUND")
            return
        }
        val info = AccountInfo(response.localId, response.email, providerId, rawUserInfo, isNewUser, credential)
        // The optional token listener hears first, then the callback gets the token with the
        // joined info.
        listener?.onToken(token)
        callback?.onTokenWithAccountInfo(token, info)
    }

    override fun onFailure(message: String?) {
        callback?.onStatusFailure(AuthErrors.statusFor(message))
    }
}

class TokenRefreshCallback(
    @JvmField val adapter: ConnectionCallbackAdapter,
    @JvmField val listener: TokenListener
) : ApiCallback<zzahd> {
    /**
     * Passes the refreshed token or the failure name straight through; unlike the other callbacks
     * here, it does not turn the name into a Status.
     */
    override fun onSuccess(response: zzahd) = listener.onToken(response)

    override fun onFailure(message: String?) = listener.onFailure(message)
}

class EmailLinkCallback(
    @JvmField val adapter: ConnectionCallbackAdapter,
    @JvmField val callback: AuthCallbackTarget,
    @JvmField val type: Int
) : ApiCallback<EmailLinkResponse> {
    /**
     * Chains the email-link reply into an account lookup that carries the server's isNewUser flag;
     * the other optional values stay null.
     */
    override fun onSuccess(response: EmailLinkResponse) =
        adapter.requestAccountInfo(response.toToken(), null, null, response.isNewUser, null, callback, null)

    override fun onFailure(message: String?) = callback.onStatusFailure(AuthErrors.statusFor(message))
}

// The sign-up step; it is also what a second factor continues from
class AuthStep(
    @JvmField val adapter: ConnectionCallbackAdapter,
    @JvmField val callback: AuthCallbackTarget?,
    @JvmField val builder: ComponentBuilder?
) : ApiCallback<SignUpResponse> {
    /**
     * Passes isNewUser as true for every sign-up reply.
     */
    override fun onSuccess(response: SignUpResponse) =
        adapter.requestAccountInfo(response.toToken(), null, null, true, null, callback, null)

    override fun onFailure(message: String?) {
        callback?.onStatusFailure(AuthErrors.statusFor(message))
    }
}
