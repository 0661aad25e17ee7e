/*
 * Sets the playlist on Player and, once that task finishes, plays the given media.
 */
package com.dradefen.core

import lib.imedia.IMedia
import lib.player.IPlaylist
import lib.player.Player

object PlayUtil {
    fun setPlaylistAndPlay(playlist: IPlaylist, media: IMedia) {
        Player.SetCurrentPlaylist(playlist).continueWith { Player.Play(media) }
    }
}
