/*
 * Master playlist entry that takes its title and optional logo from its metadata line.
 */
package lib.mediafinder.hls

import java.util.regex.Pattern

class HlsMasterItem(parentUrl: String, meta: String, url: String) : HlsItem(parentUrl, meta, url) {
    var logo: String? = null
    private val patternLogo = Pattern.compile(".*tvg-logo=\"?([^\"\\s,]+)\"?.*")

    init {
        // Takes the text after the last comma, so `#EXTINF:-1 tvg-logo="a.png",News` gives the
        // title "News".
        title = meta.split(",").last()
        val matcher = patternLogo.matcher(meta)
        if (matcher.find()) {
            logo = matcher.group(1)
        }
    }
}
