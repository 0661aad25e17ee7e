/*
 * Picks a resolver by testing link for YouTube watch pages, then Vimeo, then url for ".m3u8", then
 * an mp4 extension, with BasicMediaResolver as default; only the last three receive headers.
 */
package lib.mediafinder

import android.webkit.MimeTypeMap

object MediaResolverFactory {
    
    fun create(url: String, link: String?, headers: Map<String, String>?): IMediaResolver {
        if (link?.contains(".youtube.com/watch") == true)
            return YTMediaResolver()
        if (link?.contains("vimeo.com") == true)
            return VimeoMediaResolver()
        if (url.contains(".m3u8")) {
            val resolver = M3U8MediaResolver()
            resolver.headers = headers
            return resolver
        }
        // Written as "mp4" == ..., so a null extension simply fails the test.
        if ("mp4" == MimeTypeMap.getFileExtensionFromUrl(url)) {
            val resolver = NoCheckMediaResolver()
            resolver.headers = headers
            return resolver
        }
        val resolver = BasicMediaResolver()
        resolver.headers = headers

        return resolver
    }
    
}
