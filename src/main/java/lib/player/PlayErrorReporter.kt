/*
 * Checks whether playback has started once a delay has passed. If it has not started on
 * Chromecast, Fire TV or the local device, it asks the user whether it played. The shared
 * companion id makes sure only the most recently created reporter acts.
 */
package lib.player

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import bolts.Task

import com.afollestad.materialdialogs.MaterialDialog

import java.util.Random

import lib.player.casting.ConnectableManager
import lib.player.fragments.ErrorPlayReportFragment

import rx.functions.Action2

class PlayErrorReporter(val activity: AppCompatActivity, val onPlay: Runnable, val onReport: Action2<String?, String?>) {
    /**
     * A copy of the shared id taken at construction, compared later to see whether this reporter
     * is still the latest one.
     */
    var currentId: Int

    fun start() {
        // Runs on a background continuation after `timeout` milliseconds, which is 35 s by
        // default.
        Task.delay(timeout).continueWith {
            // A newer reporter has been created since this one started
            if (currentId != id) return@continueWith
            Log.i("PlayErrorReporter", "" + id)
            if (!Player.IsPlaying()) {
                // On any other connectable target the check ends here and no dialog is shown.
                if (!shouldReportError()) return@continueWith
                activity?.runOnUiThread {
                    try {
                        // Only "No" leads anywhere: it opens the report form, which passes its
                        // result to onReport; "Yes" just closes the dialog.
                        MaterialDialog.Builder(activity)
                                .iconRes(R.drawable.ic_info_outline_black_24dp)
                                .title("Did it play?")
                                .negativeText("No")
                                .positiveText("Yes")
                                .onNegative { _, _ ->
                                    val fragment = ErrorPlayReportFragment()
                                    fragment.onReport = onReport
                                    fragment.show(activity.supportFragmentManager, "ErrorPlayReportFragment")
                                }.show()
                    } catch (_: Exception) {
                    }
                }
            } else {
                // Playback is under way, so no dialog is shown and onPlay runs.
                onPlay.run()
            }
        }
    }

    companion object {
        var timeout: Long = 35000
        /**
         * Shared by all instances and replaced each time a reporter is constructed.
         */
        var id = 0
    }

    /**
     * Creating a new reporter replaces the shared id, so older reporters whose delay has not yet
     * run will stop when their check fails.
     */
    init {
        id = Random().nextInt()
        currentId = PlayErrorReporter.id;
    }


    internal fun shouldReportError(): Boolean {
        return ConnectableManager.isOnChromecast() || ConnectableManager.isOnFireTV() || ConnectableManager.isOnLocal()
    }
}
