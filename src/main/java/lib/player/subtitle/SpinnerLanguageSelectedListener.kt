package lib.player.subtitle

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import lib.player.R

/**
 * A new language searches again for the query typed, if there is one.
 */
class SpinnerLanguageSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val root = parent.rootView
        if (root.findViewById<EditText>(R.id.text_search)?.text?.isNotBlank() == true)
            root.findViewById<View>(R.id.button_search)?.performClick()
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
