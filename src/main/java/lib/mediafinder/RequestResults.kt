/*
 * Counts request successes and failures per host key from UriUtil.parseHostWithDirFirst and uses
 * those counts to decide whether a URL is worth requesting. add records outcomes, and
 * shouldRequest and hadSuccess read them. resetIfTimeout and clear drop only the failure counts,
 * so recorded successes last as long as the object.
 */
package lib.mediafinder

import android.util.Log

import java.util.Calendar

import lib.utils.UriUtil

object RequestResults {
  var successes = HashMap<String, Int>()
  var failures = HashMap<String, Int>()
  var threshold = 0.50
  var minFails = 2
  /**
   * Milliseconds, compared with Calendar epoch times in resetIfTimeout.
   */
  var clearInterval = 300_000  //5min
  private var lastCleared = Calendar.getInstance().timeInMillis

  fun add(url: String, success: Boolean) {
    val host = UriUtil.parseHostWithDirFirst(url)
    if (success) {
      if (!successes.containsKey(host)) successes.put(host, 1)
      else successes.put(host, successes[host]!!.plus(1))
    } else {
      if (!failures.containsKey(host)) failures.put(host, 1)
      else failures.put(host, failures[host]!!.plus(1))
    }
  }

  /**
   * Runs only when called. For example, with the 300000 ms interval, failures are cleared once
   * more than five minutes have passed since the previous clear.
   */
  fun resetIfTimeout() {
    val timeNow = Calendar.getInstance().timeInMillis
    if (lastCleared < timeNow - clearInterval) {
      failures.clear()
      lastCleared = timeNow
    }
  }

  /**
   * The fixed prefixes are rejected before any counts are read. A host with any success is always
   * allowed. Otherwise it stays allowed while its failures are below minFails: with minFails 2,
   * one failure still allows it and two failures block it.
   */
  fun shouldRequest(url: String): Boolean {
    if (url.startsWith("https://www.facebook.com")) return false
    if (url.startsWith("https://csi.gstatic.com")) return false
    if (url.startsWith("https://www.buzzvideos.com/ajax/")) return false
    if (url == "https://www.buzzvideos.com/") return false
    val host = UriUtil.parseHostWithDirFirst(url)
    val success = successes[host] ?: 0
    if (success > 0) return true
    val fails = failures[host] ?: 0
    var should = fails < minFails

    Log.i("RequestResults", "$should: $url")
    return should
  }

  fun hadSuccess(url: String): Boolean {
    var host = UriUtil.parseHostWithDirFirst(url)
    if (host == "https://m.youtube.com/watch") return true
    val success = successes[host] ?: 0
    return success > 0
  }

  fun clear() {
    failures.clear()
  }
}
