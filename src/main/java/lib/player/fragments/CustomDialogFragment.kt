/*
 * Shows the dialog with commitAllowingStateLoss, so showing it after the activity has saved its
 * state does not throw IllegalStateException.
 */
package lib.player.fragments

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class CustomDialogFragment : DialogFragment() {

    override fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction()?.apply {
            add(this@CustomDialogFragment, tag)
        }?.commitAllowingStateLoss()
    }
}
