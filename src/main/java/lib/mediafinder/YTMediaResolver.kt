/*
 * Implements IMediaResolver with YouTubeExtractor on an RxJava 1 Observable. resolve extracts only
 * when url is given and html is null, and otherwise returns an empty stream. get_video_info URLs
 * are rewritten to watch URLs before extraction, but the created media keep the caller's original
 * URL as their link. Headers are only stored and returned in this class.
 */
package lib.mediafinder

import android.util.SparseArray

import at.huber.youtubeExtractor.VideoMeta
import at.huber.youtubeExtractor.YouTubeExtractor
import at.huber.youtubeExtractor.YtFile

import lib.imedia.IMedia

import rx.Observable

class YTMediaResolver : IMediaResolver {
  internal var headers: Map<String, String>? = null

  companion object {
    /**
     * The trailing & is required: for video_id=abc-1&el=x the group is abc-1, but an id at the
     * very end of the URL does not match.
     */
    val videoIdRegex = Regex("video_id=([\\w\\d-]+)&")
  }

  override fun getHeaders(): Map<String, String>? {
    return headers
  }

  override fun setHeaders(headers: Map<String, String>) {
    this.headers = headers
  }

  override fun resolve(url: String?, html: String?, cls: Class<out IMedia>): Observable<IMedia> {
    if (html == null && url != null)
      return Observable.create(Observable.OnSubscribe<IMedia> { subscriber ->
        object : YouTubeExtractor(Bootstrap.context) {

          // Emits the files at keys 22 and 18, when present and in that order, and then completes.
          override fun onExtractionComplete(ytFiles: SparseArray<YtFile>?, vMeta: VideoMeta?) {
            if (ytFiles != null) {
              val file22 = ytFiles[22]
              if (file22 != null) {
                subscriber.onNext(createMedia(url, file22))
              }

              val file18 = ytFiles[18]
              if (file18 != null) {
                subscriber.onNext(createMedia(url, file18))
              }
              subscriber.onCompleted()
            }

          }
        }.extract(parseUrl(url), false, false)
      })
    return Observable.empty()
  }

  private fun parseUrl(url: String): String {
    var watchUrl = url
    if (url.startsWith("https://www.youtube.com/get_video_info"))
      videoIdRegex.find(url)?.groups?.get(1)?.value?.let {
        watchUrl = "https://www.youtube.com/watch?v=$it"
      }
    return watchUrl
  }

  private fun createMedia(url: String, file: YtFile): IMedia{
    val media = ContentTypeRequester._mediaClass.newInstance()
    media.id(file.url)
    media.description(file.format.height.toString())
    media.type("video/mp4")
    media.link(url)
    return media
  }

}
