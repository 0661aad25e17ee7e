package lib.player.subtitle

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.connectsdk.core.SubtitleInfo
import java.io.File

/**
 * Lists subtitles by label (or file name); the media's current one is shown in bold, and a tap
 * sets the tapped one on the media.
 */
class SubtitleListAdapter(val fragment: SubtitleFragment, context: Context, resource: Int, val textViewResourceId: Int) :
    ArrayAdapter<SubtitleInfo>(context, resource, textViewResourceId) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val info = getItem(position)!!
        val current = fragment.media.subTitle()
        val textView = view.findViewById<TextView>(textViewResourceId)
        textView.text = info.label ?: File(info.url).name
        textView.setTypeface(null, if (current != null && (current == info.url || current == info.url + ".vtt")) Typeface.BOLD else Typeface.NORMAL)
        view.setOnClickListener { fragment.setSubtitle(info) }
        return view
    }
}
