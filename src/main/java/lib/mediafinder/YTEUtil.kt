/*
 * Wraps YouTubeExtractor's callback in an RxJava 2 Observable of IMedia for a YouTube URL.
 * Subscribing starts extraction with Bootstrap.context. On completion, the files at keys 22 and 18
 * are emitted in that order when present, and then the stream completes. createMedia builds each
 * item from ContentTypeRequester._mediaClass.
 */
package lib.mediafinder

import android.util.SparseArray

import at.huber.youtubeExtractor.VideoMeta
import at.huber.youtubeExtractor.YouTubeExtractor
import at.huber.youtubeExtractor.YtFile

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

import lib.imedia.IMedia

object YTEUtil {

  fun getMedias(url: String) : Observable<IMedia> {
    return Observable.create(ObservableOnSubscribe<IMedia> { emitter ->
      object : YouTubeExtractor(Bootstrap.context) {

        override fun onExtractionComplete(ytFiles: SparseArray<YtFile>?, vMeta: VideoMeta) {
          if (ytFiles != null) {
            val file22 = ytFiles[22]
            if (file22 != null) {
              emitter.onNext(createMedia(url, file22))
            }

            val file18 = ytFiles[18]
            if (file18 != null) {
              emitter.onNext(createMedia(url, file18))
            }
            emitter.onComplete()
          }

        }
      }.extract(url, false, false)
    })

  }

  private fun createMedia(url: String, file: YtFile): IMedia{
    // newInstance needs an accessible no-argument constructor on the configured class. The stream
    // URL becomes the id, the format height becomes the description, and the page URL becomes the
    // link.
    val media = ContentTypeRequester._mediaClass.newInstance()
    media.id(file.url)
    media.description(file.format.height.toString())
    media.type("video/mp4")
    media.link(url)
    return media
  }
}
