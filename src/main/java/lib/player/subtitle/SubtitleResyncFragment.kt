/*
 * Shows a dialog whose four buttons shift the timing of a VTT subtitle file by fixed millisecond
 * amounts. The file path comes in through the "file" argument. Each press shows a spinner and
 * disables the buttons. A background task then parses the file, applies Resync, overwrites the
 * same file and hands the result to Player.setSubtitle. The spinner is then hidden and the buttons
 * re-enabled on the UI thread. Create the fragment with newInstance so that requireArguments finds
 * the path.
 */
package lib.player.subtitle

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import bolts.Task
import com.github.ybq.android.spinkit.SpinKitView
import java.io.FileInputStream
import java.io.FileOutputStream
import lib.imedia.IMedia
import lib.player.Player
import lib.player.R
import lib.player.subtitle.vtt.VttParser
import lib.player.subtitle.vtt.VttWriter

class SubtitleResyncFragment : DialogFragment() {

    protected var media: IMedia? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subtitle_reync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The subtract buttons pass positive offsets and the add buttons pass negative ones. The
        // "1" buttons use 500 ms and the "2" buttons use 2000 ms.
        requireView().findViewById<ImageButton>(R.id.button_subtract1).setOnClickListener {
            resync(500)
        }
        requireView().findViewById<ImageButton>(R.id.button_add1).setOnClickListener {
            resync(-500)
        }
        requireView().findViewById<ImageButton>(R.id.button_subtract2).setOnClickListener {
            resync(2000)
        }
        requireView().findViewById<ImageButton>(R.id.button_add2).setOnClickListener {
            resync(-2000)
        }
    }

    internal fun resync(millis: Long) {
        Log.i("resync", "" + millis.toString())

        requireView().findViewById<SpinKitView>(R.id.spin_kit_view).visibility = View.VISIBLE
        // The buttons stay disabled until the continuation runs, so further presses cannot start
        // another rewrite of the same file while one is running.
        enableButtons(false)

        // Shift the subtitle file in the background and write it back in place
        Task.callInBackground {
            // Any failure, including a null path making FileInputStream throw, is only logged. The
            // continuation still runs, so the spinner and buttons are restored either way.
            try {
                val path = requireArguments().getString("file")
                val inStream = FileInputStream(path)
                val vtt = VttParser("utf-8").parse(inStream, false)
                Resync.apply(vtt, millis)
                // The input is fully parsed before FileOutputStream truncates the same path, so
                // these steps must stay in this order.
                val outStream = FileOutputStream(path)
                VttWriter("utf-8").write(vtt, outStream)

                Player.setSubtitle(SubtitleInfoUtil.create(path!!, vtt))
                Log.i("resync", path)
            } catch (e: Exception) {
                Log.e("SubtitleResyncFragment", "resync: " + e.message, e)
            }
            null
        }.continueWith({
            requireView().findViewById<SpinKitView>(R.id.spin_kit_view).visibility = View.INVISIBLE
            enableButtons(true)
            null
        }, Task.UI_THREAD_EXECUTOR)


    }

    internal fun enableButtons(enable: Boolean) {
        requireView().findViewById<ImageButton>(R.id.button_subtract1).setEnabled(enable)
        requireView().findViewById<ImageButton>(R.id.button_subtract2).setEnabled(enable)
        requireView().findViewById<ImageButton>(R.id.button_add1).setEnabled(enable)
        requireView().findViewById<ImageButton>(R.id.button_add2).setEnabled(enable)
    }

    companion object {
        fun newInstance(file: String): SubtitleResyncFragment {
            val fragment = SubtitleResyncFragment()
            val args = Bundle()
            args.putString("file", file)
            fragment.arguments = args
            return fragment
        }
    }
}
