/*
 * Small helpers that start coroutines in GlobalScope: continuations on a Deferred result, blocks
 * on the main or IO dispatcher, and a channel send from non-suspending code. Only then hands back
 * its coroutine; the others give the caller nothing to cancel or join.
 */
package lib.utils

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object CoUtil {

    // 并发处理
    fun <T> Deferred<T>.then(context: CoroutineContext = EmptyCoroutineContext, callback:suspend (T)-> Any?):Any {
        // The result is the new Deferred typed only as Any, so callers must cast it to await the
        // callback's value.
        return GlobalScope.async(context) {
            callback(this@then.await())
        }
    }

    // 异步处理
    fun <T> Deferred<T>.fire(context: CoroutineContext = EmptyCoroutineContext, callback:suspend (T)-> Unit) {
        GlobalScope.launch(context) {
            callback(this@fire.await())
        }
    }


    // launch UI 线程
    fun ui(callback:suspend () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            callback()
        }
    }

    // launch IO 线程
    fun io(callback:suspend () -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            callback()
        }
    }


    // send
    fun <T> Channel<T>.doSend(item:T) {
        // Each call gets its own coroutine, so a send that suspends waits in the background and
        // items from separate calls may arrive out of order.
        GlobalScope.launch {
            this@doSend.send(item)
        }
    }
}
