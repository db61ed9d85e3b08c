// Stand-in for the AndroidX FragmentManager: counts the options menus it was asked to prepare.
package androidx.fragment.app

class FragmentManager {
    @JvmField var prepared = 0

    fun dispatchPrepareOptionsMenu() {
        prepared++
    }
}
