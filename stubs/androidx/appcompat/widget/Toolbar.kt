// Stand-in for the AppCompat Toolbar: its menu view's overflow presenter and its menu providers.
package androidx.appcompat.widget

import android.content.Context
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList

class Toolbar(context: Context) : FrameLayout(context) {
    @JvmField val menuView = MenuView()
    @JvmField val menuHost = MenuHost()

    class MenuView {
        @JvmField var presenter: OverflowPresenter? = null
    }

    class OverflowPresenter(@JvmField var showing: Boolean) {
        fun isOverflowMenuShowing(): Boolean = showing
    }

    class MenuHost {
        @JvmField val menuProviders = CopyOnWriteArrayList<Any>()
    }
}
