package lib.httpserver

import android.content.Context
import android.media.MediaCodec

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer

import java.nio.ByteBuffer

class XServerRenderer(context: Context?, mediaCodecSelector: MediaCodecSelector): MediaCodecVideoRenderer(context, mediaCodecSelector) {
    override fun processOutputBuffer(
        positionUs: Long,
        elapsedRealtimeUs: Long,
        codec: MediaCodec?,
        buffer: ByteBuffer?,
        bufferIndex: Int,
        bufferFlags: Int,
        bufferPresentationTimeUs: Long,
        shouldSkip: Boolean,
        format: Format?
    ): Boolean {
        this.buffer = buffer
        return super.processOutputBuffer(
            positionUs,
            elapsedRealtimeUs,
            codec,
            buffer,
            bufferIndex,
            bufferFlags,
            bufferPresentationTimeUs,
            shouldSkip,
            format
        )
    }
    var buffer: ByteBuffer? = null
    lateinit var onProcessOutputBuffer: (ByteBuffer)->Unit
}
