/*
 * Keeps the application context in a lateinit field; call initialize before reading it.
 */
package lib.mediafinder

import android.content.Context

object Bootstrap {
    lateinit var context: Context
    lateinit var extractors: Array<String>

    fun initialize(context: Context) {
        this.context = context
        ContentTypeRequester.initialize(Mediastore.mediaClass)
    }
}
