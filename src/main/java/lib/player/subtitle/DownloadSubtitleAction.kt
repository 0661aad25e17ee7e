package lib.player.subtitle

import com.connectsdk.core.SubtitleInfo
import lib.utils.Utils
import rx.functions.Action1

/**
 * Once storage may be written, downloads the subtitle (an .srt is converted to .vtt) and enables
 * it on the fragment's media.
 */
class DownloadSubtitleAction(val fragment: SubtitleFragment, val subtitle: SubtitleInfo) : Action1<Boolean> {
    override fun call(granted: Boolean) {
        if (!granted) {
            Utils.toast(fragment.activity, "storage permission is needed to download subtitles")
            return
        }
        SubTitleUtil.download(subtitle).continueWith {
            val path = it.result
            if (path != null)
                fragment.enableSubtitle(path)
            else
                Utils.toast(fragment.activity, "could not download " + subtitle.label)
            null
        }
    }
}
