/*
 * Shows a progress bar for a limited time, either when start() is called directly or when a start
 * event arrives on the default EventBus. Every change to the bar runs through
 * ThreadUtil.runOnMain. Each start schedules its own stop after the given duration.
 */
package com.rendatro.core

import android.view.View
import bolts.Task
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import lib.utils.SmoothProgress.SmoothProgressStartEvent
import lib.utils.SmoothProgress.SmoothProgressStopEvent
import lib.utils.ThreadUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SmoothProgressManager(var smoothProgressBar: SmoothProgressBar) {

    init {
        smoothProgressBar.visibility = View.INVISIBLE
        // Registration lasts until unregister() is called, and until then the bus keeps this
        // instance and its bar alive.
        EventBus.getDefault().register(this)
    }

    /**
     * start SmoothProgressBar animation.
     *
     * @param duration : in milliseconds.
     */
    fun start(duration: Int = 3000) {
        ThreadUtil.runOnMain {
            smoothProgressBar.visibility = View.VISIBLE
            smoothProgressBar.progressiveStart()
        }
        // This timer is not cancelled by a later stop() or start(). For example, start(3000) at 0
        // ms, then stop and start again at 2000 ms, leaves the bar hidden at 3000 ms.
        Task.delay(duration.toLong()).continueWith {
            stop()
            null
        }
    }

    /**
     * stop SmoothProgressBar animation.
     */
    fun stop() {
        ThreadUtil.runOnMain {
            smoothProgressBar.progressiveStop()
            smoothProgressBar.visibility = View.INVISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SmoothProgressStartEvent) {
        // Start events that arrive while the bar is visible are ignored, so they do not extend the
        // time it is shown.
        if (smoothProgressBar.visibility == View.INVISIBLE) {
            start(event.duration)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: SmoothProgressStopEvent) {
        stop()
    }

    fun unregister() {
        EventBus.getDefault().unregister(this)
    }
}
