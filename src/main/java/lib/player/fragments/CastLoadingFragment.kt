/*
 * Shows a dialog while media is being prepared for a connected cast target, and dismisses it after
 * a successful play or after a timeout. register subscribes, through the companion's disposable,
 * to Player.OnPreparingEvents and calls show on the main thread; unregister clears that
 * subscription. The shared isShowing flag is set in onCreateView and cleared in onDestroyView, and
 * show does nothing while it is set. Each instance listens to CastingEvents for status text and
 * for play results.
 */
package lib.player.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.delay

import lib.player.Player
import lib.player.R
import lib.player.casting.CastingEvents
import lib.player.casting.ConnectableManager
import lib.utils.CoUtil
import lib.utils.SmoothProgress.SmoothProgressStopEvent

import org.greenrobot.eventbus.EventBus

import rx.subscriptions.CompositeSubscription

class CastLoadingFragment : CustomDialogFragment() {
    companion object {
        var isShowing = false
        val compositeDisposable = CompositeDisposable()
        fun register(activity: Activity) {
            compositeDisposable.add(
                Player.OnPreparingEvents.onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe { media ->
                    if (ConnectableManager.isConnected()) {
                        show(activity)
                    }
                }
            )
        }

        fun unregister() {
            compositeDisposable.clear()
        }

        internal fun show(activity: Activity) {
            if (isShowing)
                return;
            if (activity is AppCompatActivity) {
                val dialog = CastLoadingFragment()
                dialog.show(activity.supportFragmentManager, "CastLoadingFragment")
            }
        }
    }

    val compositeSubscription = CompositeSubscription()
    val compositeDisposable = CompositeDisposable()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isShowing = true
        EventBus.getDefault().post(SmoothProgressStopEvent())
        // Dismisses after 30 seconds even if no successful play event ever arrives.
        dismissOn(30000)
        return inflater.inflate(R.layout.fragment_castloading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Status text is observed on the main thread because it changes a TextView. With
        // onBackpressureDrop, messages that arrive while the subscriber has no pending request are
        // discarded.
        compositeDisposable.add(CastingEvents.OnPlayMessages.onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe { message ->
            this@CastLoadingFragment.view!!.findViewById<TextView>(R.id.text_message)?.run {
                text = message
            }
        })
        compositeDisposable.add(CastingEvents.OnPlay.subscribe { playState ->
            if (playState.success) {
                // After a successful play, the dialog stays up for one more second before it
                // closes.
                dismissOn(1000)
            }
        })
    }

    /**
     * Each call launches its own delayed dismissal. The isAdded check skips a fragment that is
     * already removed, and any exception from dismiss is ignored.
     */
    fun dismissOn(milli: Long) {
        CoUtil.ui {
            delay(milli)
            try {
                if (isAdded) {
                    dismiss()
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onDestroyView() {
        // Clearing the flag lets the next preparing event show a new dialog.
        isShowing = false
        super.onDestroyView()
        compositeSubscription.clear()
        compositeDisposable.clear()
    }
}
