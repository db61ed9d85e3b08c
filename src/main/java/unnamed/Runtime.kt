/*
 * Builds the parts of a runtime component: value providers for a background executor, the default
 * preferences and a handler list, plus holders for untyped values. ComponentBuilder collects
 * untyped parts, and RuntimeComponent is made from typed ones. BoundaryUtil.memoize turns a
 * provider into one that asks once and then repeats the same value.
 */
package unnamed

import android.content.Context
import android.preference.PreferenceManager
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

class ComponentBuilder {
    @JvmField var context: Any? = null
    @JvmField var backgroundProvider: Any? = null
    @JvmField var settingsProvider: Any? = null
    @JvmField var storeFactory: Any? = null
    @JvmField var handlerListProvider: Any? = null
    @JvmField var bootstrap: Any? = null
}

class RuntimeComponent(
    @JvmField val context: Context,
    @JvmField val backgroundProvider: ValueProvider?,
    @JvmField val settingsProvider: ValueProvider?,
    @JvmField val storeFactory: TaggedHolder?,
    @JvmField val handlerListProvider: ValueProvider?,
    @JvmField val bootstrap: CompatHolder?
) {
    companion object {
        // A shared background executor
        @JvmField
        val defaultProvider: ValueProvider = BoundaryUtil.memoize { Executors.newCachedThreadPool() }
    }
}

// Gives the context's default SharedPreferences
class ContextModule : ValueProvider {
    @JvmField
    var context: Context? = null

    /**
     * Asks PreferenceManager on each get, so context must be set first.
     */
    override fun get(): Any? = PreferenceManager.getDefaultSharedPreferences(context)
}

class HandlerRegistry : ValueProvider {
    @JvmField
    var handlers: List<Any?>? = null

    override fun get(): Any? = handlers
}

class HandlerAdapter(@JvmField val holder: CompatHolder)

class DefaultHandler

class CompatHolder(@JvmField val value: Any?, @JvmField val type: Int) {
    @JvmField
    var boundary: Any? = null

    /**
     * A context alone is stored with type 0.
     */
    constructor(context: Context) : this(context, 0)

    /**
     * The flag is not stored; only the type is kept, with a null value.
     */
    constructor(type: Int, flag: Boolean) : this(null, type)
}

object BoundaryUtil {
    // Asks the provider once, then gives the same value
    @JvmStatic
    fun memoize(provider: ValueProvider): ValueProvider {
        // Kotlin's lazy is synchronized by default, so concurrent first gets call the provider
        // once. If the provider throws, the next get tries again.
        val value by lazy { provider.get() }
        return ValueProvider { value }
    }

    @JvmStatic
    fun castToSuppLibClass(cls: Class<*>, handler: InvocationHandler): Any =
        Proxy.newProxyInstance(BoundaryUtil::class.java.classLoader, arrayOf(cls), handler)
}
