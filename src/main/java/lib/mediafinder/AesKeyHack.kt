/*
 * Records the most recent URL containing "key" seen after any URL containing "m3u8", then
 * applyIfNeeded hands it to each media whose anyObject() is null.
 */
package lib.mediafinder

import lib.imedia.IMedia

class AesKeyHack {
    var hlsFound: Boolean = false
    var keyUrl: String? = null

    fun check(url: String?) {
        if (url?.contains("m3u8") == true) {
            hlsFound = true
        } else if (hlsFound && url?.contains("key") == true) {
            keyUrl = url
        }
    }

    fun applyIfNeeded(medias: List<IMedia>) {
        if (keyUrl == null)
            return
        medias.filter({ t -> t.anyObject() == null }).forEach({ t -> t.anyObject(keyUrl) })
    }

}
