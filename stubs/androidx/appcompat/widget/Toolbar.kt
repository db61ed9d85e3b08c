// Stand-in for the AppCompat Toolbar: its menu view's overflow presenter and its menu providers.
package androidx.appcompat.widget

import android.content.Context
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList

class Toolbar(context: Context) : FrameLayout(context) {
    @JvmField val a = MenuView()
    @JvmField val w0 = MenuHost()

    class MenuView {
        @JvmField var j0: OverflowPresenter? = null
    }

    class OverflowPresenter(@JvmField var showing: Boolean) {
        fun h(): Boolean = showing
    }

    class MenuHost {
        @JvmField val b = CopyOnWriteArrayList<Any>()
    }
}
