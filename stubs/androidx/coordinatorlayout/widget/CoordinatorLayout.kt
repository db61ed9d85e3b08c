// Stand-in for the AndroidX CoordinatorLayout: its last window insets and whether they have a top inset.
package androidx.coordinatorlayout.widget

import android.content.Context
import android.widget.FrameLayout
import unnamed.InsetsCompat

class CoordinatorLayout(context: Context) : FrameLayout(context) {
    @JvmField var lastInsets: InsetsCompat? = null
    @JvmField var drawStatusBarBackground = false
}
