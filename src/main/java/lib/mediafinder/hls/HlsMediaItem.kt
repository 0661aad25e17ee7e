/*
 * Variant stream entry that reads its resolution from the metadata line.
 */
package lib.mediafinder.hls

import java.util.regex.Pattern

class HlsMediaItem(parentUrl: String, meta: String, url: String) : HlsItem(parentUrl, meta, url) {

    var resolution: String? = null

    /**
     * Captures digits and 'x', so `RESOLUTION=1280x720` gives "1280x720"; if that attribute is
     * missing, resolution stays null.
     */
    private val patternDesc = Pattern.compile(".*RESOLUTION=\"?([\\dx]+)\"?.*");

    init {
        parseResolution()
    }

    private fun parseResolution() {
        val matcher = patternDesc.matcher(meta)
        if (matcher.find()) {
            resolution = matcher.group(1)
        }
    }

}
