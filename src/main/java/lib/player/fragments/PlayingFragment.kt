/*
 * Shows the player's current media in a dialog with transport buttons, a seek bar, position and
 * duration text, and optional status buttons. When the view is created, load fills the views once
 * from Player's current media, and registerListeners then subscribes to Player.ProgressEvents and
 * wires every button to Player calls. Seek bar progress runs on a 0..PROGRESS_MAX scale that is
 * mapped to and from the media's position and duration. The companion flag isShowing is shared by
 * all instances and the subscription is held in compositeDisposable; both are reset in
 * onDestroyView.
 */
package lib.player.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.afollestad.materialdialogs.MaterialDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlin.random.Random

import lib.httpserver.Server
import lib.player.Player
import lib.player.PlayerUtil
import lib.player.PlayerUtils
import lib.player.R
import lib.player.casting.CastCapability
import lib.player.casting.ConnectableManager
import lib.player.core.BatteryOptimizationSetting
import lib.player.subtitle.SubtitleFragment
import lib.theme.Theme
import lib.theme.ThemeActionButton
import lib.theme.ThemeImageButton
import lib.thumbnail.Thumbnail
import lib.utils.Utils
import lib.utils.invisible
import lib.utils.visible

import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseButton
import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseDrawable

class PlayingFragment : DialogFragment() {

    companion object {
        /**
         * Shared by every instance: it is set when an instance is constructed, which may come
         * before it is shown, and cleared when any instance's view is destroyed.
         */
        var isShowing: Boolean = false
        /**
         * The seek bar's resolution: progress 1000 stands for the full duration, so each step is
         * one thousandth of it.
         */
        const val PROGRESS_MAX = 1000
    }

    /**
     * Holds the progress subscription made in registerListeners, which is cleared in
     * onDestroyView.
     */
    val compositeDisposable = CompositeDisposable()
    var onInfoClick: Runnable? = null
    /**
     * Receives the link of the media captured when the listeners were registered.
     */
    var onLinkClick: ((String) -> Unit)? = null
    /**
     * This is read in load, so it must be set before the view is created to take effect on first
     * display.
     */
    var showSubtitleButton = false

    init {
        isShowing = true
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        // The dialog spans the full width and is only as tall as its content.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_playing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls use requireView, so they can only run once the view exists; load sets the
        // initial state before the listeners start updating it.
        load()
        registerListeners()
    }

    fun load() {
        // If nothing is current, the views keep their layout defaults, but listeners are still
        // registered afterward.
        val mediaFile = Player.GetCurrentMedia() ?: return
        if (mediaFile.thumbnail() != null)
            Thumbnail.loadRounded(mediaFile.thumbnail(), R.drawable.ic_album_black_24dp, requireView().findViewById<ImageView>(R.id.image_thumbnail))
        else
            Thumbnail.loadRounded(getRandomBg(), R.drawable.ic_album_black_24dp, requireView().findViewById<ImageView>(R.id.image_thumbnail))
        requireView().findViewById<TextView>(R.id.text_title).text = mediaFile.title()
        // Keeps only the text after the last '%', e.g. "a%b" gives "b"; text without '%' is kept
        // whole, and a null subtitle stays null.
        requireView().findViewById<TextView>(R.id.text_subtitle).text = mediaFile.subTitle()?.split("%")?.last()
        updatePlayTimes(mediaFile.position(), mediaFile.duration())
        if (Player.IsPlaying()) requireView().findViewById<MaterialPlayPauseButton>(R.id.button_play).state = MaterialPlayPauseDrawable.State.Pause
        else requireView().findViewById<MaterialPlayPauseButton>(R.id.button_play).state = MaterialPlayPauseDrawable.State.Play
        updateSeekBar()
        requireView().findViewById<ThemeImageButton>(R.id.button_subtitle).visibility = if (showSubtitleButton) View.VISIBLE else View.GONE
        // The volume buttons appear only when the current connectable's device supports volume
        // control; with no connectable, a null device is checked.
        if (CastCapability.supportsVolumeControl(ConnectableManager.currentConnectable?.device)) {
            requireView().findViewById<ThemeImageButton>(R.id.button_volume_down).visibility = View.VISIBLE
            requireView().findViewById<ThemeImageButton>(R.id.button_volume_up).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ThemeImageButton>(R.id.button_volume_down).visibility = View.GONE
            requireView().findViewById<ThemeImageButton>(R.id.button_volume_up).visibility = View.GONE
        }
        requireView().findViewById<MaterialPlayPauseButton>(R.id.button_play).setColorFilter(Theme.getActionColor(requireContext()))
    }

    fun registerListeners() {
        // Captured once, so the link button below reflects the media at registration and is not
        // updated when the track changes.
        val media = Player.media
        // Drops progress events that the main thread can't keep up with, and moves handling to the
        // main thread so views are touched only there.
        compositeDisposable.add(Player.ProgressEvents
            .onBackpressureDrop()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                updateSeekBar()
                // The times come from the event itself, while updateSeekBar reads
                // Player.GetCurrentMedia again.
                updatePlayTimes(it.position(), it.duration())
            })
        requireView().findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags change the position; progress set by updateSeekBar arrives with
                // fromUser false, so it does not feed back into the media.
                if (fromUser) {
                    val mediaFile = Player.GetCurrentMedia()
                    if (mediaFile != null) {
                        // Maps progress back to a position, e.g. progress 250 with duration 200000
                        // gives 0.25 × 200000 = 50000; only the stored position and the labels
                        // change here.
                        val position = ((progress * 1.0 / PROGRESS_MAX) * mediaFile.duration()).toInt()
                        mediaFile.position(position.toLong())
                        updatePlayTimes(mediaFile.position(), mediaFile.duration())
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // The actual seek happens on release and only while playing; when paused, the dragged
            // position stays stored on the media file.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val mediaFile = Player.GetCurrentMedia()
                if (mediaFile != null && Player.IsPlaying()) {
                    // Seeking requires a duration above 10_000; shorter media only shows a toast.
                    if (mediaFile.duration() > 10_000) Player.Seek(Player.GetCurrentMedia()!!.position())
                    else Utils.toast(context, "cannot seek for this format")
                }
            }

        })

        // Rewinding, like fast-forwarding below, does nothing unless something is playing.
        requireView().findViewById<ThemeImageButton>(R.id.button_rew).setOnClickListener {
            if (Player.IsPlaying()) {
                if (Player.media != null) Player.Rewind()
                else Utils.toast(context, "cannot seek for this format")
            }
        }
        requireView().findViewById<ThemeImageButton>(R.id.button_stop).setOnClickListener {
            Player.Stop()
            // Stops playback before closing the dialog.
            dismiss()
        }
        requireView().findViewById<MaterialPlayPauseButton>(R.id.button_play).setOnClickListener { onPlayPause(requireView().findViewById(R.id.button_play)) }
        requireView().findViewById<ThemeImageButton>(R.id.button_ff).setOnClickListener {
            if (Player.IsPlaying()) {
                if (Player.media != null) Player.Forward()
                else Utils.toast(context, "cannot seek for this format")
            }
        }
        requireView().findViewById<ThemeImageButton>(R.id.button_next).setOnClickListener {
            if (Player.IsPlaying()) Player.PlayNext()
            else Player.moveNext()
        }
        // Past five seconds, restart the current item; otherwise go to the previous one
        requireView().findViewById<ThemeImageButton>(R.id.button_back).setOnClickListener {
            // A null media counts as position 0 and so falls to the previous-item branch; e.g.
            // position 7000 restarts the item, while 3000 moves back.
            if (Player.media?.position() ?: 0L > 5_000) {
                Player.media?.position(0)
                Player.Seek(0)
                if (!Player.IsPlaying()) {
                    // When not playing, load redraws the seek bar and times from the reset
                    // position.
                    load()
                }
            } else {
                if (Player.IsPlaying()) Player.PlayPrev()
                else Player.movePrev()
            }
        }
        requireView().findViewById<ThemeActionButton>(R.id.button_stream_phone).setOnClickListener {
            streamingByPhone()
        }
        requireView().findViewById<ThemeImageButton>(R.id.button_subtitle).setOnClickListener {
            // Requires the host activity to be an AppCompatActivity; the dialog is shown with an
            // empty tag.
            Player.GetCurrentMedia()?.let { mediaFile -> SubtitleFragment(mediaFile).show((activity as AppCompatActivity).supportFragmentManager, "") }
        }
        requireView().findViewById<ThemeImageButton>(R.id.button_info).setOnClickListener {
            onInfoClick?.run()
        }
        requireView().findViewById<ThemeImageButton>(R.id.button_volume_down).setOnClickListener {
            Player.volumeUpDown(false)
        }
        requireView().findViewById<ThemeImageButton>(R.id.button_volume_up).setOnClickListener {
            Player.volumeUpDown(true)
        }

        // The link button is shown only when the media captured at registration has a link.
        if (media?.link() != null) {
            requireView().findViewById<ThemeImageButton>(R.id.button_link).visible()
            requireView().findViewById<ThemeImageButton>(R.id.button_link).setOnClickListener {
                // The toast is shown even when no onLinkClick callback is set.
                if (onLinkClick != null) onLinkClick?.invoke(media!!.link()!!)
                Utils.toast(context, "website loaded")
            }
        } else requireView().findViewById<ThemeImageButton>(R.id.button_link).invisible()

        // The battery button is offered only while the app is not exempt from battery
        // optimizations; tapping it asks again.
        if (!BatteryOptimizationSetting.isIgnoringBatteryOptimizations(context)) {
            requireView().findViewById<ImageButton>(R.id.button_battery).visible()
            requireView().findViewById<ImageButton>(R.id.button_battery).setOnClickListener {
                BatteryOptimizationSetting.checkAndAskIfNeeded(activity, true)
            }
        } else requireView().findViewById<ImageButton>(R.id.button_battery).invisible()
        // Indicates an active server; tapping it only shows an informational dialog.
        if (Server.isActive()) {
            requireView().findViewById<ImageButton>(R.id.button_server_active).visible()
            requireView().findViewById<ImageButton>(R.id.button_server_active).setOnClickListener {
                MaterialDialog.Builder(activity!!).iconRes(R.drawable.ic_phone_android_black_24dp).title(R.string.text_stream_by_phone).content(R.string.text_stream_by_phone_2).show()
            }
        } else requireView().findViewById<ImageButton>(R.id.button_server_active).invisible()
    }

    /**
     * The choice between pause and play follows the button's drawn state rather than
     * Player.IsPlaying, and the button is flipped to match the call made.
     */
    fun onPlayPause(button: MaterialPlayPauseButton) {
        val gotMedia = Player.GetCurrentMedia()
        if (gotMedia == null) {
            Utils.toast(activity, "nothing queued")
            return
        }
        if (button.state == MaterialPlayPauseDrawable.State.Pause) {
            Player.pause()
            button.state = MaterialPlayPauseDrawable.State.Play
        } else {
            Player.Play()
            button.state = MaterialPlayPauseDrawable.State.Pause
        }
    }

    /**
     * Progress is position / duration × PROGRESS_MAX, e.g. 30000 / 120000 × 1000 = 250; with
     * position and duration both 0 the result is NaN, which toInt turns into 0.
     */
    fun updateSeekBar() {
        val mediaFile = Player.GetCurrentMedia()
        if (mediaFile != null) {
            if (requireView().findViewById<SeekBar?>(R.id.seek_bar) != null)
                requireView().findViewById<SeekBar?>(R.id.seek_bar).progress =
                    ((mediaFile.position() * 1.0 / mediaFile.duration()) * PROGRESS_MAX).toInt()

        }

    }

    /**
     * Both labels are formatted with PlayerUtils.formatPlayTime.
     */
    protected fun updatePlayTimes(playPosition: Long, duration: Long) {
        requireView().findViewById<TextView>(R.id.text_position).text = PlayerUtils.formatPlayTime(playPosition)
        requireView().findViewById<TextView>(R.id.text_duration).text = PlayerUtils.formatPlayTime(duration)
    }

    /**
     * Builds the dialog on the UI thread; the current media is read again when the positive button
     * is pressed, so a queue change while the dialog is open is reflected.
     */
    fun streamingByPhone() {
        activity?.runOnUiThread {
            MaterialDialog.Builder(activity!!).iconRes(R.drawable.baseline_tap_and_play_black_24)
                .title(R.string.text_stream_by_phone).content(R.string.text_stream_by_phone_2)
                .negativeText(R.string.text_cancel).positiveText(R.string.text_stream_by_phone)
                .onPositive { _, _ ->
                    val mediaFile = Player.GetCurrentMedia()
                    if (mediaFile != null) {
                        PlayerUtil.playThroughPhone(mediaFile)
                    } else Utils.toast(activity, "nothing queued")
                }.show()
        }
    }

    /**
     * Clearing the subscriptions stops progress events from touching the destroyed view; clear
     * rather than dispose keeps the composite usable if listeners are registered again.
     */
    override fun onDestroyView() {
        isShowing = false
        super.onDestroyView()
        compositeDisposable.clear()
    }

    /**
     * Random.nextInt(14) gives an index from 0 to 13, so one of 14 images is picked per call.
     */
    fun getRandomBg(): String {

        return "http://media-host.example/bg/${Random.nextInt(14)}.jpg"
    }
}
