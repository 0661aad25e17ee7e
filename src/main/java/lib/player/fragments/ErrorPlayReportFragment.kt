/*
 * Shows a report dialog for playback errors, passes its values to the caller through onReport when
 * the report button is pressed, then dismisses itself. The layout holds a worked-before spinner
 * and a text field, which are wired up and then hidden. The user sees only the report button,
 * while the callback still receives the current contents of the two hidden views.
 */
package lib.player.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.widget.AppCompatSpinner

import com.afollestad.materialdialogs.MaterialDialog

import lib.player.R

import rx.functions.Action2

class ErrorPlayReportFragment : CustomDialogFragment() {

    /**
     * Receives the spinner's selected item and the text field's content, in that order. If left
     * null, the click just closes the dialog.
     */
    var onReport: Action2<String?, String?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_error_play_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatSpinner>(R.id.spinner_worked_before).adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.worked_before_question, android.R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<AppCompatSpinner>(R.id.spinner_worked_before).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Position 2 is the third entry of the worked-before array. Selecting it shows a
                // note about time-limited video sources on top of this dialog.
                if (position == 2) {
                    MaterialDialog.Builder(activity ?: throw NullPointerException()).iconRes(R.drawable.ic_info).title(" ").content("Some video sources are time-based, meaning they only work for a period of time. For example, resume watching a video hours later may not work. Please go back to the original site to re-add the video.").show()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        //make invisible
        requireView().findViewById<AppCompatSpinner>(R.id.spinner_worked_before).visibility = View.GONE
        // GONE takes both views out of the layout but keeps their state, so the click handler
        // below can still read them.
        requireView().findViewById<EditText>(R.id.text_info).visibility = View.GONE

        requireView().findViewById<Button>(R.id.button_report).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onReport?.call(requireView().findViewById<AppCompatSpinner>(R.id.spinner_worked_before).selectedItem.toString(),
                        requireView().findViewById<EditText>(R.id.text_info).text.toString())
                dismiss()
            }
        })
    }

}
