/*
 * Declares the callback and value types that layout, insets, menu and data-store code are written
 * against. It also holds thin wrappers over Android views, layout params, window insets and
 * coroutine continuations. Each wrapper forwards to the object it wraps. The params classes are
 * the exception: they add a decor-insets rectangle or a behavior slot.
 */
package unnamed

import android.graphics.Rect
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.fragment.app.FragmentManager
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CancellableContinuation

interface ChildBoundsCallback {
    fun getRemainingCount(): Int

    fun getVisibleCount(): Int

    fun getChildView(i: Int): View

    fun getHeaderOffset(view: View): Int

    fun getBottomInset(view: View): Int
}

interface WindowInsetsListener {
    fun onApplyWindowInsets(view: View, windowInsets: InsetsCompat?): InsetsCompat?
}

interface MenuCallback {
    fun onMenuItemSelected(menu: MenuModel?, item: MenuItem?): Boolean

    fun onToolbarUpdate(menu: MenuModel)
}

interface DataStoreContract {
    fun getData(): DataFlow

    // The transform is a suspend function of the current value
    fun updateData(transform: Function2<*, *, *>, continuation: SuspendContinuation): Any?
}

fun interface ValueProvider {
    fun get(): Any?
}

class LayoutManagerBase(@JvmField val view: ViewGroup) {
    /**
     * Read from the view on each access, so it is 0 until the view has been laid out.
     */
    val height: Int
        get() = view.height

    fun topPadding(): Int = view.paddingTop

    fun bottomPadding(): Int = view.paddingBottom

    fun childAt(i: Int): View = view.getChildAt(i)
}

class DecoratedLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    /**
     * The field is final, so the rectangle is changed in place and never replaced; it starts
     * empty.
     */
    @JvmField
    val decorInsets = Rect()
}

class CoordinatorParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField
    var behavior: Any? = null
}

data class InsetsCompat(@JvmField val impl: WindowInsets) {
    fun topInset(): Int = impl.systemWindowInsetTop
}

class FragmentMenuProvider(@JvmField val manager: FragmentManager)

/**
 * Lets a listener check that the coroutine is still waiting before resuming it, since a
 * cancellable continuation can be resumed only once.
 */
class PendingContinuation(@JvmField val continuation: CancellableContinuation<Any?>) {
    fun isActive(): Boolean = continuation.isActive

    fun resumeWith(result: Result<Any?>) = continuation.resumeWith(result)
}

// Runs the caller's transform, a suspend function compiled to (value, continuation)
class UpdateTransform(
    @JvmField val transform: Function2<*, *, *>,
    @JvmField val completion: SuspendContinuation?,
    @JvmField val type: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Casts the caller's transform to take any value and calls it directly. A suspend lambda
     * compiled to Function2 may return the COROUTINE_SUSPENDED marker instead of a value, so the
     * result is not always the new value.
     */
    override fun invoke(value: Any?, continuation: Any?): Any? =
        (transform as Function2<Any?, Any?, Any?>).invoke(value, continuation)
}
