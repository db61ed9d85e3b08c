// Stand-in for the sign-in service: a small HTTP server on this machine, users kept in memory.
package signin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SignInServer {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val users = HashMap<String, String>() // email -> localId
    private val emails = HashMap<String, String>() // localId -> email
    private val idTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()

    val baseUrl: String
        get() = "http://localhost:" + server.address.port

    init {
        route("/signupNewUser") { body ->
            val email = body.getString("email")
            if (email in users) throw SignInError("EMAIL_EXISTS")
            session(newUser(email))
        }
        route("/getAccountInfo") { body ->
            val localId = idTokens[body.optString("idToken")] ?: throw SignInError("INVALID_ID_TOKEN")
            val user = JSONObject().put("localId", localId).put("email", emails[localId])
            JSONObject().put("users", JSONArray().put(user))
        }
        route("/token") { body ->
            val localId = refreshTokens[body.optString("refreshToken")] ?: throw SignInError("INVALID_REFRESH_TOKEN")
            val session = session(localId)
            JSONObject().put("access_token", session.get("idToken"))
                .put("refresh_token", session.get("refreshToken")).put("expires_in", "3600")
        }
        route("/emailLinkSignin") { body ->
            if (body.optString("oobCode").isEmpty()) throw SignInError("INVALID_OOB_CODE")
            val email = body.getString("email")
            val localId = users[email]
            session(localId ?: newUser(email)).put("isNewUser", localId == null)
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    @Synchronized
    private fun newUser(email: String): String {
        val localId = UUID.randomUUID().toString()
        users[email] = localId
        emails[localId] = email
        return localId
    }

    @Synchronized
    private fun session(localId: String): JSONObject {
        // These tokens are random UUIDs, not the signed JWT ID tokens the real service returns.
        val idToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        idTokens[idToken] = localId
        refreshTokens[refreshToken] = localId
        return JSONObject().put("localId", localId).put("email", emails[localId])
            .put("idToken", idToken).put("refreshToken", refreshToken).put("expiresIn", "3600")
    }

    private fun route(path: String, handler: (JSONObject) -> JSONObject) {
        server.createContext(path) { exchange: HttpExchange ->
            val (code, reply) = try {
                200 to handler(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            } catch (e: SignInError) {
                // The error body here carries only a message, while the real service's error also
                // carries a numeric code.
                400 to JSONObject().put("error", JSONObject().put("message", e.message))
            }
            val bytes = reply.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private class SignInError(message: String) : Exception(message)
}
