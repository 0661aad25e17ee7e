package lib.player.subtitle

import lib.player.subtitle.model.SubtitleObject
import lib.player.subtitle.model.SubtitleTimeCode

/**
 * Moves every cue earlier by millis (later when millis is negative); no time goes below zero.
 */
object Resync {
    fun apply(subtitle: SubtitleObject, millis: Long) {
        subtitle.cues.forEach {
            it.startTime = SubtitleTimeCode(maxOf(0, it.startTime.time - millis))
            it.endTime = SubtitleTimeCode(maxOf(0, it.endTime.time - millis))
        }
    }
}
