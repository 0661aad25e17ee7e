/*
 * Fetches the JSON at baseUrl on a background thread and returns it through a Bolts Task.
 */
package lib.utils

import bolts.Task

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object IPUtil {

    val okHttpClient = OkHttpClient()

    var baseUrl = "http://ip-api.com/json"
        private set

    fun get(): Task<JSONObject> {
        return Task.callInBackground {

            try {
                val request = Request.Builder()
                        .url(baseUrl)
                        .build()

                val response = okHttpClient.newCall(request).execute()
                val ob = JSONObject(response.body?.string())
                response.close()
                ob
            } catch (ex: Exception) {

                // Any exception from the request or the parse yields an empty JSONObject, so the
                // task does not fail.
                JSONObject()
            }
        }
    }

}
