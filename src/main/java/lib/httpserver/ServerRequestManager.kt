package lib.httpserver

import android.util.Log
import kotlin.math.abs

/**
 * Global registry of request info maps, looked up by the numeric id in the request path
 */
object ServerRequestManager {

    private val requestInfo: MutableMap<Int, Map<String, Any?>> = mutableMapOf()

    fun get(path: String): Map<String, Any?>? {
        Log.d("ServerRequestManager", "get: ${path}")

        // Takes the first dash followed by digits, e.g. "/video-12345.mp4" gives 12345.
        val matchResult = """-(\d+)[\.\?]?""".toRegex().find(path)
        val idAsString = matchResult?.groups?.get(1)?.value ?: return null


        // Digit runs too large for Int, e.g. 11 digits, give null.
        if (idAsString.toIntOrNull() == null)
            return null

        val id: Int = idAsString.toInt()
        return requestInfo.get(id)
    }

    /**
     * Given certain string, we create a key for it
     * @param str the string which we will use to create the key
     */
    fun createKey(str: String): Int {
        // Different strings with equal hash codes share a key.
        return abs(str.hashCode())
    }

    /**
     * Register a new map with a key
     */
    fun createMap(str: String, queriesMap: Map<String, Any?>): Int {
        val reqKey = createKey(str)
        Log.d("ServerRequestManager", "createMap: ${reqKey} ${str}")
        // Registering an equal string again replaces the earlier map.
        requestInfo[reqKey] = queriesMap
        return reqKey
    }
}
