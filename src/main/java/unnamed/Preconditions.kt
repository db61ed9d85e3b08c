/*
 * Helpers that throw when an argument or state check fails. Each Failures method throws and
 * returns Nothing, so callers can use it as an expression. The Checks methods return normally, or
 * give back the checked value, when the check passes. Encodable is a value that writes itself
 * through the adapter.
 */
package unnamed

import java.io.IOException

object Failures {
    @JvmStatic
    fun nullArgument(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun ioError(message: String): Nothing = throw IOException(message)
}

object Checks {
    @JvmStatic
    fun checkNotEmpty(s: String?): String {
        // Null and "" both fail, but a string of spaces passes.
        if (s.isNullOrEmpty()) {
            throw IllegalArgumentException("Given String is empty or null")
        }
        return s
    }

    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }

    @JvmStatic
    fun <T> checkNotNull(x: T?): T = x ?: throw NullPointerException()
}

// A value that can write itself through the adapter's encoder
interface Encodable {
    fun toPrimitive(): Encodable

    fun encodeTo(adapter: ConnectionCallbackAdapter)
}
