/*
 * Shows a report dialog for connection errors: two spinners are filled from string-array
 * resources, and a free-text field sits below them. Their values go to the caller through onReport
 * when the report button is pressed. onViewCreated does all the wiring, so onReport can be set any
 * time before the click. The dialog dismisses itself after the click whether or not a callback is
 * set.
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

import rx.functions.Action3

class ErrorConnectionReportFragment : CustomDialogFragment() {

    /**
     * Called with the devices answer, the worked-before answer and the typed text, in that order.
     * When null, the click only dismisses the dialog.
     */
    var onReport: Action3<String, String, String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_error_connection_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatSpinner>(R.id.spinner_worked_before).adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.worked_before_question, android.R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<AppCompatSpinner>(R.id.spinner_devices).adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.casting_devices_question, android.R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<AppCompatSpinner>(R.id.spinner_worked_before).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Index 2 is the third entry of the worked-before array. Picking it opens an info
                // dialog on top of this one and leaves the selection unchanged.
                if (position == 2) {
                    // Needs an attached activity; if the fragment is detached, this throws instead
                    // of showing the dialog.
                    MaterialDialog.Builder(activity ?: throw NullPointerException()).iconRes(R.drawable.ic_info).title(" ").content("Most connection problems can be resolved by restarting the streaming receiver and phone/tablet.").show()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }


        requireView().findViewById<Button>(R.id.button_report).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Values are read at click time, so they reflect whatever is selected or typed at
                // that moment.
                onReport?.call(requireView().findViewById<AppCompatSpinner>(R.id.spinner_devices).selectedItem.toString(),
                        requireView().findViewById<AppCompatSpinner>(R.id.spinner_worked_before).selectedItem.toString(),
                        requireView().findViewById<EditText>(R.id.text_info).text.toString())
                dismiss()
            }
        })
    }

}
