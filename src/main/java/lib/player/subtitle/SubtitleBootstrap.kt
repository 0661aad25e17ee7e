package lib.player.subtitle

import android.content.Context

/**
 * What SubtitleApi needs: a context for its messages and the subtitle API's address, which the
 * system property "subtitle.api.url" sets (this machine by default).
 */
object SubtitleBootstrap {
    lateinit var context: Context
    var baseUrl: String = System.getProperty("subtitle.api.url", "http://127.0.0.1:8093/")!!
}
