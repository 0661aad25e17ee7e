/*
 * Routes media through the phone's local HTTP server when needed.
 */
package lib.player

import bolts.Task
import bolts.TaskCompletionSource

import java.util.concurrent.TimeUnit

import lib.httpserver.M3U8Util
import lib.imedia.IMedia
import lib.player.casting.ConnectableManager
import lib.utils.Utils

object PlayerUtil {
    /**
     * Runs on first access to PlayerUtil. It starts the server for media that is about to play,
     * and when playback fails it retries that media once through the phone.
     */
    init {
        Player.OnPreparingEvents.onBackpressureLatest().subscribe({
            it?.let {

                val id = it.id()
                if(id.startsWith("/") || it.useLocalServer()) {
                    HttpServerUtil.start(it)
                }
            }
        }, {
            Utils.toast(Player._context, it.message)
        })
        Player.OnErroredEvents.subscribe() {
            val media = it.media
            // Media that already uses the local server is not retried, which stops the retry from
            // looping.
            if (!media.useLocalServer()) {
                Task.delay(2000).continueWith {
                    playThroughPhone(media)
                }
            }
        }
    }

    /**
     * Marks the media as local, starts the server and plays it. Resolves true only if playback
     * completes within 3 seconds.
     */
    fun playThroughPhone(media: IMedia) : Task<Boolean> {
        val completionSource = TaskCompletionSource<Boolean>()
        Task.call({

            media.useLocalServer(true)
            HttpServerUtil.start(media)
            val completed = Player.Play(media)
                    .waitForCompletion(3, TimeUnit.SECONDS)
            completionSource.setResult(completed)
        }, Task.BACKGROUND_EXECUTOR)
        return completionSource.task
    }

    /**
     * Local paths or flagged media give true, and no connected device gives false. Otherwise a
     * CORS header of "*" gives false, and any other or missing header gives true.
     */
    fun shouldUseLocalServer(media: IMedia) : Task<Boolean> {
        val id = media.id()
        if(id.startsWith("/") || media.useLocalServer()) {
            return Task.forResult(true);
        }
        if(!ConnectableManager.isConnected()) {
            return Task.forResult(false)
        }
        return M3U8Util.getCORSHeader(media.id()).continueWith({
            val corsHeaders = it.result
            if(corsHeaders != null && corsHeaders == "*") {
                false
            } else {
                true
            }
        })
    }
}
