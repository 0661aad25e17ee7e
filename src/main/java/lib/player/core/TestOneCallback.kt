/*
 * Turns the outcome of one bandwidth test request into the result of the coroutine suspended in
 * HostQualityTester.testOne. A failed call or a non-success code completes the message stream and
 * resumes with an exception. A successful body is read byte by byte while the sampler measures,
 * and then the manager's estimate is reported and returned as a Quality.
 */
package lib.player.core

import android.util.Log

import io.reactivex.processors.PublishProcessor

import java.io.IOException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import lib.player.core.HostQualityTester.BYTES_TO_TEST
import lib.player.core.HostQualityTester.Quality
import lib.player.core.HostQualityTester.TAG
import lib.player.core.HostQualityTester.mConnectionClassManager
import lib.player.core.HostQualityTester.mDeviceBandwidthSampler

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class TestOneCallback(val continuation: Continuation<Quality>, val url: String, val messages: PublishProcessor<String>?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e(TAG, "onFailure " + e)
        messages?.onNext("Failed to reached " + url + ": " + e);
        // Stopping here ends the measurement window that testOne opened before the coroutine is
        // resumed.
        mDeviceBandwidthSampler.stopSampling()
        messages?.onComplete()
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        Log.i(TAG, "onResponse " + url + " " + response.code);
        // Reaching here means the call returned an unsuccessful code. The body is closed unread,
        // and the exception message carries the code, e.g. 404.
        if (!response.isSuccessful) {
            response.close()
            messages?.onNext("Error code: " + response.code)
            messages?.onComplete()
            continuation.resumeWithException(Exception("Error code: " + response.code))
            return
        }

        var totalBytesRead = 0
        val responseBody = response.body!!
        val input = responseBody.byteStream()

        try {
            // Reading stops at end of stream, once BYTES_TO_TEST bytes are counted, or when
            // available() reports 0 bytes readable without blocking. Each byte read emits one
            // progress message.
            do {
                val nextByte = input.read()
                // read() returns a single byte value, or -1 at the end of the stream
                if (nextByte == -1) break
                totalBytesRead++
                messages?.onNext("Read: "+totalBytesRead+" bytes...")
            } while (input.available() > 0 && totalBytesRead < BYTES_TO_TEST)
        } catch (e: IOException) {
            // a dropped connection or a read timeout ends the test as a failed call does
            return onFailure(call, e)
        } finally {
            // This runs after the catch as well, so the response is closed even after onFailure
            // has resumed the continuation.
            response.close()
        }

        mDeviceBandwidthSampler.stopSampling()

        Log.i(TAG, "onResponse: " + url + " " + mConnectionClassManager.downloadKBitsPerSecond);
        // The message truncates the rate, e.g. 1234.9 shows as (1234)kbps, while the Quality keeps
        // the unrounded value.
        messages?.onNext("Result: " + mConnectionClassManager.currentBandwidthQuality + " "+"(${mConnectionClassManager.downloadKBitsPerSecond.toInt()})kbps")
        messages?.onComplete()
        continuation.resume(Quality(mConnectionClassManager.currentBandwidthQuality, mConnectionClassManager.downloadKBitsPerSecond))
    }
}
