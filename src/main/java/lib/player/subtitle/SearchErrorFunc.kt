package lib.player.subtitle

import android.util.Log
import java.io.File
import rx.functions.Func1

/**
 * Ends a failed file scan with a null item (skipped by the list) instead of an error.
 */
object SearchErrorFunc : Func1<Throwable, File?> {
    override fun call(t: Throwable): File? {
        Log.e("SearchErrorFunc", "file search: " + t.message)
        return null
    }
}
