/*
 * Two helpers over one container id in a FragmentManager: one switches which child is visible, the
 * other finds it.
 */
package com.valdetra.launcher.style

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Shows fragment in the container id among this fragment's children and hides the others there. */
fun Fragment.replayContent(id: Int, fragment: Fragment, enterAnim: Int, exitAnim: Int) {
    val fm = childFragmentManager
    // Only visible ones are taken, so hidden fragments are left alone and the target itself is
    // never hidden.
    val others = fm.fragments.filter { it.id == id && it !== fragment && !it.isHidden }
    // The transaction runs at once and ignores saved state, so the switch is visible immediately
    // and a call after state saving does not throw.
    fm.beginTransaction().setCustomAnimations(enterAnim, exitAnim).apply {
        others.forEach { hide(it) }
        if (fragment.isAdded) show(fragment) else add(id, fragment)
    }.commitNowAllowingStateLoss()
}

/** The fragment that shows in the container id, or null. */
fun currentShowFragment(fm: FragmentManager, id: Int): Fragment? =
    fm.fragments.firstOrNull { it.id == id && !it.isHidden }
