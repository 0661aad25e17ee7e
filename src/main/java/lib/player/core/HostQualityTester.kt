/*
 * Measures download bandwidth to a URL. testOne starts the shared bandwidth sampler and enqueues
 * an OkHttp GET, and TestOneCallback resumes the suspended coroutine with a Quality or an
 * exception. test wraps testOne with a new PublishProcessor that receives progress text. One
 * sampler and one manager serve all calls, so tests run at the same time share them.
 */
package lib.player.core

import com.facebook.network.connectionclass.ConnectionClassManager
import com.facebook.network.connectionclass.ConnectionQuality
import com.facebook.network.connectionclass.DeviceBandwidthSampler

import io.reactivex.processors.PublishProcessor

import java.util.concurrent.TimeUnit

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import okhttp3.OkHttpClient
import okhttp3.Request

object HostQualityTester {
    var TAG = this::class.java.simpleName
    /**
     * The 10-second read timeout bounds each wait for body data; a timeout reaches TestOneCallback
     * as an IOException thrown while reading.
     */
    val okHttpClient = OkHttpClient.Builder()
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    internal lateinit var mConnectionClassManager: ConnectionClassManager
    internal lateinit var mDeviceBandwidthSampler: DeviceBandwidthSampler
    private var mConnectionClass = ConnectionQuality.UNKNOWN
    /**
     * The number of bytes to attempt to read off the socket
     */
    var BYTES_TO_TEST = 10485760

    /**
     * Runs on first access of the object: it clears any earlier bandwidth estimate, then starts
     * and stops sampling, leaving the sampler idle until testOne starts it.
     */
    init {
        mConnectionClassManager = ConnectionClassManager.getInstance()

        mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance()

        mConnectionClassManager.reset() // Reset the concept of bandwidth being a certain value
        mDeviceBandwidthSampler.startSampling()
        mDeviceBandwidthSampler.stopSampling()
    }


    class QualityResponse(val messages: PublishProcessor<String>, val quality: Deferred<Quality>)

    class Quality(val connection: ConnectionQuality, val bitsPerSec: Double)

    fun testOne(url: String, messages: PublishProcessor<String>? = null): Deferred<Quality> {
        return GlobalScope.async {
            // The coroutine stays suspended until the callback resumes the continuation, so
            // awaiting the Deferred returns the Quality or rethrows the failure.
            suspendCoroutine<Quality> { continuation ->
                mDeviceBandwidthSampler.startSampling()
                okHttpClient.newCall(Request.Builder().url(url).build()).enqueue(TestOneCallback(continuation, url, messages))
            }
        }
    }

    fun test(url: String, bytesToTest: Int = BYTES_TO_TEST): QualityResponse {
        val messages = PublishProcessor.create<String>()
        return QualityResponse(messages, testOne(url, messages))
    }
}
