/*
 * Extension functions that put another fragment into the container holding the calling fragment's
 * view, either with or without a back-stack entry, and pop that back stack.
 */
package lib.utils

import android.view.ViewGroup
import androidx.fragment.app.Fragment

fun Fragment.replace(fragment: Fragment) {
    val name = fragment.javaClass.simpleName

    val ft = activity?.supportFragmentManager?.beginTransaction()
    ft?.replace((view?.parent as ViewGroup).id, fragment, name)


    CoUtil.ui { ft?.commitNow() }

}


fun Fragment.addToBackStack(fragment: Fragment) {
    var ft = activity?.supportFragmentManager?.beginTransaction()
    ft = ft?.replace((view?.parent as ViewGroup).id, fragment, fragment.toString())
    // The null name adds an unnamed back-stack entry, which popBackStack then undoes.
    ft?.addToBackStack(null)
    CoUtil.ui { ft?.commit() }

}

fun Fragment.popBackStack() {
    activity?.supportFragmentManager?.popBackStackImmediate()
}
