/*
 * Queues analytics events and writes log lines for a measurement service. MeasurementProxy turns
 * each event into a bundle holding origin, name and params and appends it to a list.
 * MeasurementService owns one MeasurementComponent, whose LogChannels each write at a fixed
 * priority with an optional source prefix.
 */
package unnamed

import android.os.Bundle
import android.util.Log
import com.google.android.gms.common.ConnectionResult

interface ClientEventListener {
    fun onEvent(str: String?, str2: String?, bundle: Bundle?)
}

interface ConnectionFailedHandler {
    fun onConnectionFailed(connectionResult: ConnectionResult)
}

interface ConnectionHandler {
    fun handleConnectionFailure(connectionResult: ConnectionResult)
}

interface RecaptchaTokenHandler {
    fun withToken(token: String): Any?
}

class MeasurementProxy {
    // Events waiting for upload
    @JvmField
    val queue = ArrayList<Bundle>()

    /**
     * The params bundle is stored by reference, so later changes to it show in the queued event;
     * the tests check that it is the same instance.
     */
    fun logEvent(origin: String, name: String, params: Bundle?) {
        val event = Bundle()
        event.putString("origin", origin)
        event.putString("name", name)
        event.putBundle("params", params)
        queue.add(event)
    }
}

// Writes its lines to android.util.Log at one priority
class LogChannel(@JvmField val priority: Int, @JvmField val source: String?) {
    fun log(message: String) {
        // Every line goes under the tag "Measurement", and a source becomes a bracketed prefix.
        // For example, source "client" with message "slow: b" gives "[client] slow: b".
        Log.println(priority, "Measurement", if (source == null) message else "[$source] $message")
    }

    /**
     * Arguments follow a colon, e.g. logTwoArgs("a", 1, "failed") writes "failed: a, 1".
     */
    fun logOneArg(arg: Any?, message: String) = log("$message: $arg")

    fun logTwoArgs(arg: Any?, arg2: Any?, message: String) = log("$message: $arg, $arg2")

    fun logThreeArgs(message: String, arg: Any?, arg2: Any?, arg3: Any?) = log("$message: $arg, $arg2, $arg3")
}

// The logger is a component of its service holding one channel per level and source
class MeasurementComponent(@JvmField val owner: Any?) {
    @JvmField val verboseChannel = LogChannel(Log.VERBOSE, null)
    @JvmField val debugChannel = LogChannel(Log.DEBUG, null)
    @JvmField val infoChannel = LogChannel(Log.INFO, null)
    @JvmField val warningChannel = LogChannel(Log.WARN, null)
    /**
     * The service and client channels share the priority of the plain one and differ only by their
     * prefix.
     */
    @JvmField val serviceWarningChannel = LogChannel(Log.WARN, "service")
    @JvmField val clientWarningChannel = LogChannel(Log.WARN, "client")
    @JvmField val errorChannel = LogChannel(Log.ERROR, null)
    @JvmField val serviceErrorChannel = LogChannel(Log.ERROR, "service")
    @JvmField val clientErrorChannel = LogChannel(Log.ERROR, "client")
}

class MeasurementService {
    @JvmField
    val logger = MeasurementComponent(this)

    companion object {
        @JvmStatic
        fun ensureInitialized(component: Any?) {
            if (component == null) {
                throw IllegalStateException("Component not created")
            }
        }
    }
}
