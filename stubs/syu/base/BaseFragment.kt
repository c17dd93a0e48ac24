// Stand-in for the maker's base library (syu.base): the fragment base of the launcher's pages and cards.
package syu.base

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment

abstract class BaseFragment(layoutId: Int) : Fragment(layoutId) {
    val mh: Handler? = Handler(Looper.getMainLooper())

    /** True when the fragment took the back press. */
    open fun onBackPressed(): Boolean = false
}
