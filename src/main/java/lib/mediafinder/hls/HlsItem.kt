/*
 * Holds an HLS entry's metadata and URL, with a title that defaults to the file name from
 * parentUrl.
 */
package lib.mediafinder.hls

import lib.utils.FileUtil

open class HlsItem(val parentUrl: String, val meta:String, val url:String) {
    var title: String? = FileUtil.getFileName(parentUrl)

}
