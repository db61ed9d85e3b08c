/*
 * Sends sign-in API calls as JSON POSTs and turns the replies into typed results. A request class
 * gives its body through toJson, and ApiRequests.post sends it to a URL built by ToolkitEndpoint.
 * On a 2xx reply, post fills the caller's response object in place through fromJson and hands it
 * to the ApiCallback; other replies and I/O errors go to onFailure instead. Each post calls at
 * most one of the two callback methods.
 */
package unnamed

import com.google.android.gms.internal.firebase_auth_api.zzahd
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

interface JsonRequest {
    fun toJson(): JSONObject
}

interface JsonResponse {
    fun fromJson(json: JSONObject)
}

interface ApiCallback<T> {
    fun onSuccess(response: T)

    fun onFailure(message: String?)
}

object ApiRequests {
    // Posts the request as JSON; the config's entries are sent as headers
    @JvmStatic
    fun <T : JsonResponse> post(url: String, request: JsonRequest?, callback: ApiCallback<T>, response: T, config: ResultRecord?) {
        val body: String
        val code: Int
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            (config?.entries as Map<*, *>?)?.forEach { (name, value) -> connection.setRequestProperty("$name", "$value") }
            connection.outputStream.use { it.write((request?.toJson() ?: JSONObject()).toString().toByteArray()) }
            code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            body = stream?.use { it.readBytes().decodeToString() } ?: "{}"
        } catch (e: IOException) {
            callback.onFailure(e.message)
            return
        }
        // A body that is not valid JSON becomes an empty object rather than an exception, so
        // success is still decided by the status code alone.
        val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
        if (code in 200..299) {
            response.fromJson(json)
            callback.onSuccess(response)
        } else {
            // Error replies carry their reason under error.message, e.g.
            // {"error":{"message":"EMAIL_EXISTS"}} gives "EMAIL_EXISTS", which
            // AuthErrors.statusFor can map to a code. With no error object the message is the
            // code, e.g. "HTTP 503".
            callback.onFailure(json.optJSONObject("error")?.optString("message") ?: "HTTP $code")
        }
    }
}

// The base URL is the setting that points the calls at a server
class ToolkitEndpoint(@JvmField val baseUrl: String, @JvmField val requestConfig: ResultRecord? = null) {
    /**
     * Joins the parts with no separators of its own, e.g. base "B", path "/p" and key "k" give
     * "B/p?key=k".
     */
    fun buildUrl(path: String, apiKey: String?): String = baseUrl + path + "?key=" + apiKey
}

class AuthApiClient(
    @JvmField val apiKey: String?,
    @JvmField val accountEndpoint: ToolkitEndpoint,
    @JvmField val tokenEndpoint: ToolkitEndpoint
)

class AccountInfoRequest : JsonRequest {
    @JvmField
    var idToken: String? = null

    /**
     * A null idToken leaves the key out of the body, because org.json's put drops a null value.
     */
    override fun toJson(): JSONObject = JSONObject().put("idToken", idToken)
}

class RefreshTokenRequest(@JvmField val refreshToken: String?) : JsonRequest {
    override fun toJson(): JSONObject = JSONObject().put("refreshToken", refreshToken)
}

class EmailLinkRequest(@JvmField val email: String, @JvmField val oobCode: String?) : JsonRequest {
    override fun toJson(): JSONObject = JSONObject().put("email", email).put("oobCode", oobCode)
}

class SignUpRequest(@JvmField val email: String, @JvmField val password: String) : JsonRequest {
    override fun toJson(): JSONObject = JSONObject().put("email", email).put("password", password)
}

class AccountInfoResponse : JsonResponse {
    @JvmField
    var localId: String? = null

    @JvmField
    var email: String? = null

    override fun fromJson(json: JSONObject) {
        // Reads only the first entry of users. With no array or no first entry it returns early
        // and leaves localId null, which AccountInfoCallback reports as USER_NOT_FOUND.
        val user = json.optJSONArray("users")?.optJSONObject(0) ?: return
        localId = user.optString("localId")
        email = user.optString("email")
    }
}

open class SignUpResponse : JsonResponse {
    @JvmField
    var idToken: String? = null

    @JvmField
    var refreshToken: String? = null

    @JvmField
    var expiresIn: Long? = null

    /**
     * Missing fields take org.json's defaults instead of null, e.g. expiresIn becomes 0 when the
     * reply has none.
     */
    override fun fromJson(json: JSONObject) {
        idToken = json.optString("idToken")
        refreshToken = json.optString("refreshToken")
        expiresIn = json.optLong("expiresIn")
    }

    /**
     * The zzahd constructor takes the refresh token first, then the id token, then the expiry.
     */
    fun toToken(): zzahd = zzahd(refreshToken, idToken, expiresIn)
}

class EmailLinkResponse : SignUpResponse() {
    @JvmField
    var isNewUser: Boolean = false

    /**
     * Runs the sign-up parsing first so the token fields are filled, then reads isNewUser, which
     * is false when absent.
     */
    override fun fromJson(json: JSONObject) {
        super.fromJson(json)
        isNewUser = json.optBoolean("isNewUser")
    }
}
