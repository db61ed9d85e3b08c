// Stand-in for the material AppBarLayout: its window insets and cached scroll ranges (-1 = stale).
package com.google.android.material.appbar

import android.content.Context
import android.widget.LinearLayout
import unnamed.InsetsCompat

class AppBarLayout(context: Context) : LinearLayout(context) {
    @JvmField var lastInsets: InsetsCompat? = null
    @JvmField var totalScrollRange = -1
    @JvmField var downPreScrollRange = -1
    @JvmField var downScrollRange = -1
}
