/*
 * Shows a dialog grid of colour swatches, one per theme index from 0 up to Theme.THEME_COUNT, and
 * reports the picked theme's name to the onPicked callback given to the constructor. onViewCreated
 * calls load, which needs both the activity and the inflated view, so it can run only after
 * onCreateView. load builds the colour list and hands it to MyAdapter, whose click listeners send
 * back "Theme_" plus the tapped position. Swatches are added in index order, so a position equals
 * the theme index: tapping the third swatch reports "Theme_2".
 */
package lib.theme

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import lib.external.AutofitRecyclerView

/**
 * A simple [Fragment] subclass.
 */
@SuppressLint("ValidFragment")
class ThemesFragment(val onPicked: (String) -> Unit) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_themes, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog window exists by then; the dialog spans the screen
        // width while its height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load()
    }

    internal fun load() {
        val themes = arrayListOf<Int>()

        for (i in 0 until Theme.THEME_COUNT) {
            val id = Theme.getIdentifierFromTheme(activity!!, "Theme_$i")
            themes.add(Theme.getColorFromTheme(activity!!, id))
        }

        val recyclerView = view!!.findViewById<AutofitRecyclerView>(R.id.recycler_view)
        recyclerView.adapter = MyAdapter(themes)
    }

    inner class MyAdapter(var themes: List<Int>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_theme, viewGroup, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as ViewHolder
            val theme = themes!![position]
            holder.itemView.setBackgroundColor(theme)
            holder.itemView.setOnClickListener {
                onPicked("Theme_$position")
            }
        }

        override fun getItemCount(): Int {
            // A null list shows an empty grid instead of failing.
            return if (themes == null) 0 else themes!!.size
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        }
    }
}
