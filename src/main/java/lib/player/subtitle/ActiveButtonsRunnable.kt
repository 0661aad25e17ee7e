package lib.player.subtitle

import android.view.View
import lib.player.Player
import lib.player.R
import lib.utils.Utils

/**
 * Sets up the buttons that work only while the fragment's media plays: resync (shifting the
 * media's .vtt subtitle) looks active then, and otherwise tells that the media must be playing.
 */
class ActiveButtonsRunnable(val fragment: SubtitleFragment) : Runnable {
    override fun run() {
        val button = fragment.view?.findViewById<View>(R.id.button_resync) ?: return
        button.alpha = if (Player.IsPlaying(fragment.media.id())) 1f else 0.4f
        button.setOnClickListener {
            val subtitle = fragment.media.subTitle()
            when {
                !Player.IsPlaying(fragment.media.id()) -> fragment.showMustBePlaying()
                subtitle == null || !subtitle.endsWith(".vtt") -> Utils.toast(fragment.activity, "choose a subtitle first")
                else -> SubtitleResyncFragment.newInstance(subtitle).show(fragment.parentFragmentManager, "")
            }
        }
    }
}
