/*
 * Robolectric tests that wrap a list layout, a toolbar, an app bar and a coordinator layout in
 * ConnectionCallbackAdapter and check what it reports or changes for each. Each case sets up views
 * with fixed sizes, menus or insets, calls the adapter one or more times, and then checks the
 * adapter's answers or the view's fields. The second constructor argument is 0 in every case
 * except the app bar, where it is 4.
 */
package unnamed

import android.graphics.Insets
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.appbar.AppBarLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listChildBounds() {
        val list = object : ViewGroup(context) {
            // The empty onLayout leaves the child where child.layout puts it, so the child's
            // bounds come only from the test.
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }
        list.setPadding(0, 10, 0, 20)
        val child = View(context)
        val params = DecoratedLayoutParams(100, 50)
        params.setMargins(0, 3, 0, 4)
        params.decorInsets.set(0, 5, 0, 6)
        list.addView(child, params)
        list.layout(0, 0, 100, 300)
        child.layout(0, 40, 100, 90)
        val bounds = ConnectionCallbackAdapter(LayoutManagerBase(list), 0)
        // The expected 10 is the top padding, and 280 is the 300 height less the 20 bottom
        // padding.
        assertEquals(listOf(10, 280), listOf(bounds.getVisibleCount(), bounds.getRemainingCount()))
        assertSame(child, bounds.getChildView(0))
        // 32 is the child top of 40, less the top margin of 3, less the top decor inset of 5. 100
        // is the child bottom of 90, plus the bottom margin of 4, plus the bottom decor inset of
        // 6.
        assertEquals(listOf(32, 100), listOf(bounds.getHeaderOffset(child), bounds.getBottomInset(child)))
    }

    @Test
    fun toolbarPreparesFragmentMenusUnlessTheOverflowShows() {
        val toolbar = Toolbar(context)
        val managers = listOf(FragmentManager(), FragmentManager())
        managers.forEach { toolbar.menuHost.menuProviders.add(FragmentMenuProvider(it)) }
        val menus = ConnectionCallbackAdapter(toolbar, 0)
        val menu = RoboMenu(context)
        // There is no overflow presenter yet, so each fragment manager is expected to prepare its
        // menu once.
        menus.onToolbarUpdate(menu)
        toolbar.menuView.presenter = Toolbar.OverflowPresenter(true)
        // The presenter now reports the overflow as showing, so this update must not prepare the
        // menus again, and both counts stay at 1.
        menus.onToolbarUpdate(menu)
        assertEquals(listOf(1, 1), managers.map { it.prepared })
        toolbar.menuView.presenter!!.showing = false
        // With the overflow hidden again, both managers prepare their menus a second time.
        menus.onToolbarUpdate(menu)
        assertEquals(listOf(2, 2), managers.map { it.prepared })
        assertFalse(menus.onMenuItemSelected(menu, null))
    }

    @Test
    fun windowInsetsForAppBarAndCoordinator() {
        val insets = InsetsCompat(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build())
        val appBar = AppBarLayout(context)
        appBar.fitsSystemWindows = true
        appBar.totalScrollRange = 5
        appBar.downPreScrollRange = 6
        appBar.downScrollRange = 7
        // The insets come back unchanged. Because fitsSystemWindows is set, they are also stored,
        // and all three cached scroll ranges are reset to -1.
        assertSame(insets, ConnectionCallbackAdapter(appBar, 4).onApplyWindowInsets(appBar, insets))
        assertSame(insets, appBar.lastInsets)
        assertEquals(listOf(-1, -1, -1), listOf(appBar.totalScrollRange, appBar.downPreScrollRange, appBar.downScrollRange))

        val coordinator = CoordinatorLayout(context)
        val listener = ConnectionCallbackAdapter(coordinator, 0)
        assertSame(insets, listener.onApplyWindowInsets(coordinator, insets))
        assertSame(insets, coordinator.lastInsets)
        // The 24 px top system inset turns on the status bar background and turns off willNotDraw.
        assertTrue(coordinator.drawStatusBarBackground && !coordinator.willNotDraw())
        // Insets with no top inset reverse both flags.
        listener.onApplyWindowInsets(coordinator, InsetsCompat(WindowInsets.Builder().build()))
        assertTrue(!coordinator.drawStatusBarBackground && coordinator.willNotDraw())
    }
}
