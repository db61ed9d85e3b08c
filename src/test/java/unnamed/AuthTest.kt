/*
 * Runs the sign-in flow end to end against a local SignInServer under Robolectric. Each test wraps
 * fresh AuthOperation records in the adapter and starts calls through the client adapter. It then
 * reads the stored token, account info or failure status at once, because the calls finish before
 * they return.
 */
package unnamed

import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.firebase_auth_api.zzahd
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.zzc
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import signin.SignInServer

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val server = SignInServer()
    private lateinit var client: ConnectionCallbackAdapter

    /**
     * Collects tokens and failure names alike, in the order the listener hears them; tests read
     * the list by position.
     */
    private val heard = ArrayList<Any?>()
    private val listener = object : TokenListener {
        override fun onToken(token: zzahd) {
            heard.add(token)
        }

        override fun onFailure(message: String?) {
            heard.add(message)
        }
    }

    @Before
    fun start() {
        server.start()
        val endpoint = ToolkitEndpoint(server.baseUrl)
        // Both endpoints point at the same server, and the API key is fixed.
        client = ConnectionCallbackAdapter(AuthApiClient("key", endpoint, endpoint), 0)
    }

    @After
    fun stop() = server.stop()

    /**
     * Type 2, because a sign-up ends with a token and account info.
     */
    private fun signUp(email: String): AuthOperation {
        val operation = AuthOperation(2)
        ConnectionCallbackAdapter.sendSignUpRequest(client, ConnectionCallbackAdapter(operation, 0), SignUpRequest(email, "secret"), null)
        return operation
    }

    private fun accountInfo(token: zzahd, listener: TokenListener? = null): AuthOperation {
        // Each lookup gets its own type-2 record, so its outcome is read apart from the others.
        val operation = AuthOperation(2)
        client.requestAccountInfo(token, "password", null, false, null, ConnectionCallbackAdapter(operation, 0), listener)
        return operation
    }

    @Test
    fun signUpDeliversTokenAndAccountInfo() {
        val operation = signUp("a@example.com")
        assertTrue(operation.resultDelivered)
        assertEquals("a@example.com", operation.accountInfo!!.email)
        assertEquals(true, operation.accountInfo!!.isNewUser)
        // Signing up the same email again fails with EMAIL_EXISTS, which is 17007 in AuthErrors.
        assertEquals(17007, signUp("a@example.com").failure!!.statusCode)
    }

    @Test
    fun accountInfoForAnIssuedToken() {
        val token = signUp("b@example.com").tokenResponse!!
        assertEquals("b@example.com", accountInfo(token, listener).accountInfo!!.email)
        // The listener hears exactly the issued token.
        assertEquals(listOf(token), heard)
        // An id token the server never issued fails as INVALID_ID_TOKEN, 17017.
        assertEquals(17017, accountInfo(zzahd("r", "unknown", 3600L)).failure!!.statusCode)
    }

    @Test
    fun exchangeTokenKeepsValidAndRefreshesExpired() {
        val token = signUp("c@example.com").tokenResponse!!
        // The stored token JSON uses refresh_token, access_token and expires_in. With no
        // issued_at, the same id token comes back.
        val stored = JSONObject().put("refresh_token", token.refreshToken).put("access_token", token.idToken).put("expires_in", 3600)
        client.exchangeToken(stored.toString(), listener)
        assertEquals(token.idToken, (heard[0] as zzahd).idToken)
        // With issued_at set to 0, the token is expected to count as expired and be refreshed, so
        // the listener gets a different id token.
        client.exchangeToken(stored.put("issued_at", 0).toString(), listener)
        val refreshed = heard[1] as zzahd
        assertNotEquals(token.idToken, refreshed.idToken)
        // The refreshed token works for an account lookup.
        assertEquals("c@example.com", accountInfo(refreshed).accountInfo!!.email)
        client.exchangeToken(stored.put("refresh_token", "unknown").toString(), listener)
        // A refresh failure reaches the listener as the raw error name rather than a status code.
        assertEquals("INVALID_REFRESH_TOKEN", heard[2])
    }

    @Test
    fun emailLinkSignsInOrMakesTheUser() {
        // The first use of the code makes the user, the second signs the same user in, and the
        // empty code fails.
        val operations = listOf("code", "code", "").map { code ->
            AuthOperation(2).also { client.requestEmailLinkSignIn(EmailLinkRequest("d@example.com", code), ConnectionCallbackAdapter(it, 0)) }
        }
        assertEquals(true, operations[0].accountInfo!!.isNewUser)
        assertEquals(false, operations[1].accountInfo!!.isNewUser)
        assertEquals(operations[0].accountInfo!!.localId, operations[1].accountInfo!!.localId)
        // INVALID_OOB_CODE maps to 17032.
        assertEquals(17032, operations[2].failure!!.statusCode)
    }

    @Test
    fun idpResponseGoesOnOrFailsWithItsCredential() {
        val token = signUp("e@example.com").tokenResponse!!
        val response = IdpResponse("idp.example", token.idToken, token.refreshToken, 3600L, "e@example.com", "tenant")
        val operation = AuthOperation(2)
        // Without confirmation, the IdP reply gives account info whose credential keeps the
        // provider id.
        ConnectionCallbackAdapter.handleAccountInfoResult(client, response, ConnectionCallbackAdapter(operation, 0), null)
        assertEquals("e@example.com", operation.accountInfo!!.email)
        assertEquals("idp.example", operation.accountInfo!!.credential!!.providerId)

        response.needsConfirmation = true
        var record: ResultRecord? = null
        // Every method of this callback casts its first argument to ResultRecord and stores it, so
        // a call that carries anything else fails the cast.
        val target = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthResponseCallback::class.java)) { _, _, args ->
            record = args[0] as ResultRecord
        } as AuthResponseCallback
        ConnectionCallbackAdapter.handleAccountInfoResult(client, response, target, null)
        // With needsConfirmation set, the record holds status 17012, a credential built from the
        // reply's id token, and the email and tenant in its last two slots.
        assertEquals(17012, (record!!.primary as Status).statusCode)
        assertEquals(token.idToken, (record!!.credential as zzc).idToken)
        assertEquals(listOf("e@example.com", "tenant"), listOf(record!!.target, record!!.entries))
    }

    @Test
    fun failureNamesBecomeCodesForTheStatusCallback() {
        val names = "MISSING_MFA_PENDING_CREDENTIAL MISSING_MFA_ENROLLMENT_ID INVALID_MFA_PENDING_CREDENTIAL " +
            "MFA_ENROLLMENT_NOT_FOUND ADMIN_ONLY_OPERATION UNVERIFIED_EMAIL SECOND_FACTOR_EXISTS " +
            "SECOND_FACTOR_LIMIT_EXCEEDED UNSUPPORTED_FIRST_FACTOR EMAIL_CHANGE_NEEDS_VERIFICATION"
        val failures = names.split(" ").map { name ->
            val operation = AuthOperation(2)
            operation.statusCallback = object : StatusCallback {
                override fun onStatus(status: Status) {
                    heard.add(status.statusCode)
                }
            }
            // Each failure carries "NAME : detail", and the adapter maps the name before the
            // separator to its own code.
            ConnectionCallbackAdapter(operation, 0).onStatusFailure(Status(17499, "$name : detail", null, null))
            operation.failure!!.statusCode
        }
        // The ten names map in order to 17081 through 17090, and the status callback hears the
        // same codes.
        assertEquals((17081..17090).toList(), failures)
        assertEquals(failures, heard)
    }

    @Test
    fun resultsCheckTheResponseType() {
        val token = zzahd("r", "t", 3600L)
        val info = AccountInfo("id", null, null, null, null, null)
        // A type-1 operation refuses a token with account info, and a type-2 operation refuses a
        // token alone.
        assertThrows(IllegalStateException::class.java) { ConnectionCallbackAdapter(AuthOperation(1), 0).onTokenWithAccountInfo(token, info) }
        assertThrows(IllegalStateException::class.java) { ConnectionCallbackAdapter(AuthOperation(2), 0).onTokenResponse(token) }
        val phone = AuthOperation(2)
        // A phone verification failure keeps its status code.
        ConnectionCallbackAdapter(phone, 0).onPhoneVerificationFailure(Status(17044, null, null, null), PhoneAuthCredential())
        assertEquals(17044, phone.failure!!.statusCode)
        val secondFactor = AuthOperation(2)
        val step = AuthStep(client, null, null)
        // A second-factor request stores the step and fails with REQUIRES_SECOND_FACTOR_AUTH,
        // 17078.
        ConnectionCallbackAdapter(secondFactor, 0).onSecondFactorRequired(step)
        assertSame(step, secondFactor.secondFactorInfo)
        assertEquals(17078, secondFactor.failure!!.statusCode)
        val signedIn = AuthOperation(1)
        // A type-1 operation keeps the very token it was given.
        ConnectionCallbackAdapter(signedIn, 0).onTokenResponse(token)
        assertSame(token, signedIn.tokenResponse)
    }
}
