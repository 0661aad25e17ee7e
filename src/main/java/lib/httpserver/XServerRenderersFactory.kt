/*
 * Builds the renderer set each time the player asks for one. The handler, listeners and outputs
 * passed in are all ignored, so no video, text or metadata renderer is made. The single
 * XServerRenderer uses the default codec selector.
 */
package lib.httpserver

import android.content.Context
import android.os.Handler

import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.video.VideoRendererEventListener

/**
 * Gives the player one XServerRenderer, which XServer reads the decoded buffers from; the
 * renderers made are kept in renderersList.
 */
class XServerRenderersFactory(val context: Context) : RenderersFactory {
    val renderersList = mutableListOf<Renderer>()

    override fun createRenderers(
        eventHandler: Handler,
        videoRendererEventListener: VideoRendererEventListener,
        audioRendererEventListener: AudioRendererEventListener,
        textRendererOutput: TextOutput,
        metadataRendererOutput: MetadataOutput
    ): Array<Renderer> {
        // Clearing first means renderersList holds only the renderers from the latest call, even
        // when the player is rebuilt.
        renderersList.clear()
        renderersList.add(XServerRenderer(context, MediaCodecSelector.DEFAULT))
        return renderersList.toTypedArray()
    }
}
