/*
 * Finds the layout description of a message class through sources that are first asked whether
 * they support the class. GeneratedFactories supports classes that implement MessageLayout and
 * answers by building an instance through the no-argument constructor. TaggedFactory supports
 * none.
 */
package unnamed

interface MessageInfoSource {
    fun isSupported(cls: Class<*>): Boolean

    fun messageInfoFor(cls: Class<*>): MessageLayout
}

// Implemented by a message class to describe its own layout
interface MessageLayout

object GeneratedFactories {
    @JvmField
    val instance: MessageInfoSource = object : MessageInfoSource {
        override fun isSupported(cls: Class<*>): Boolean = MessageLayout::class.java.isAssignableFrom(cls)

        // Each call builds a new instance, so two lookups for one class give different objects. A
        // class without a no-argument constructor fails with NoSuchMethodException.
        override fun messageInfoFor(cls: Class<*>): MessageLayout =
            cls.getDeclaredConstructor().newInstance() as MessageLayout
    }
}

// The fallback source: supports no class
class TaggedFactory(@JvmField val type: Int) : MessageInfoSource {
    override fun isSupported(cls: Class<*>): Boolean = false

    /**
     * Callers ask isSupported first, and it is false for every class.
     */
    override fun messageInfoFor(cls: Class<*>): MessageLayout =
        throw IllegalStateException("This should never be called.")
}
