/*
 * Video renderer that keeps a reference to the latest decoded output buffer and then hands the
 * buffer to the standard MediaCodec renderer. XServer takes this renderer from its renderers
 * factory to reach that buffer.
 */
package lib.httpserver

import android.content.Context

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer

import java.nio.ByteBuffer

/**
 * A null context throws at construction because of the !!.
 */
class XServerRenderer(context: Context?, mediaCodecSelector: MediaCodecSelector): MediaCodecVideoRenderer(context!!, mediaCodecSelector) {
    override fun processOutputBuffer(
        positionUs: Long,
        elapsedRealtimeUs: Long,
        codec: MediaCodecAdapter?,
        buffer: ByteBuffer?,
        bufferIndex: Int,
        bufferFlags: Int,
        sampleCount: Int,
        bufferPresentationTimeUs: Long,
        isDecodeOnlyBuffer: Boolean,
        isLastBuffer: Boolean,
        format: Format
    ): Boolean {
        // Stores the reference, not a copy, and overwrites it on every call, so buffer holds only
        // the newest output, which may be null.
        this.buffer = buffer
        return super.processOutputBuffer(
            positionUs,
            elapsedRealtimeUs,
            codec,
            buffer,
            bufferIndex,
            bufferFlags,
            sampleCount,
            bufferPresentationTimeUs,
            isDecodeOnlyBuffer,
            isLastBuffer,
            format
        )
    }
    var buffer: ByteBuffer? = null
    lateinit var onProcessOutputBuffer: (ByteBuffer)->Unit
}
