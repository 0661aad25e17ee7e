/*
 * A dialog that browses directories starting at currentPath, lists each directory's entries below
 * a parent-directory row, and hands the absolute path of a file whose extension is in
 * filteredExtensions to onPicked before closing. load lists a directory, sorts it, installs a
 * fresh adapter and then records currentPath. The adapter reads files and currentPath from the
 * fragment, and its click handlers call load again to move around. load needs the fragment's view,
 * so it first runs from onViewCreated.
 */
package lib.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import lib.utils.R
import java.io.File

class FilePickerFragment(
    var currentPath: String = "", var onPicked: (path: String) -> Unit = {}
) : DialogFragment() {

    // Extensions are matched exactly, without the dot. When this is null, no file can be picked.
    var filteredExtensions: Array<String>? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_file_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        load()
    }

    lateinit var files: Array<File>


    fun isFiltered(file: File): Boolean =
        filteredExtensions?.contains(file.extension) ?: false

    // If listFiles returns null, such as for a path that is not a readable directory, files, the
    // adapter and currentPath all stay unchanged.
    fun load(path: String = currentPath) {

        File(path).listFiles()?.let {
            files = it
            // Directories first, then files
            if (files.size > 1) files.sortBy { it.isFile }
            // sortBy is stable and false sorts before true, so directories come first and each
            // group keeps its listFiles order.
            view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter =
                FilePickerAdapter()
            // The parent row reads currentPath when clicked, so it always goes up from the
            // directory being shown.
            currentPath = path

        }
    }


    inner class FilePickerAdapter : RecyclerView.Adapter<FilePickerAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var image_icon = view.findViewById<ImageView>(R.id.image_icon)
            var text_name = view.findViewById<TextView>(R.id.text_name)
            /**
             * This is captured before any recoloring, so a recycled row can get its default color
             * back.
             */
            var text_name_original_text_color: ColorStateList = view.findViewById<TextView>(R.id.text_name).textColors
        }


        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): ViewHolder =
            ViewHolder(
                layoutInflater.inflate(R.layout.item_file_folder, parent, false)
            )


        /**
         * The extra row is the parent entry, so row n shows files[n - 1]. For example, 3 entries
         * give 4 rows.
         */
        override fun getItemCount(): Int = files.size + 1


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The first row navigates to the parent directory
            if (position == 0) {
                holder.image_icon.setImageResource(R.drawable.baseline_more_vert_24)
                holder.text_name.setText("...")
                holder.itemView.setOnClickListener {
                    // At the root, parent is null and the click does nothing.
                    File(currentPath).parent?.let { load(it) }

                }

                return
            }

            val file = files[position - 1]
            holder.image_icon.setImageResource(
                if (file.isFile) R.drawable.baseline_fiber_manual_record_24 else R.drawable.baseline_folder_24
            )

            with(holder.text_name) {
                setText(file.name)
                setTextColor(if (isFiltered(file)) ColorStateList.valueOf(resources.getColor(R.color.holo_green_dark)) else holder.text_name_original_text_color)
                holder.itemView.setOnClickListener {
                    if (file.isFile) {
                        // Clicking a file that does not match does nothing.
                        if (isFiltered(file)) {
                            onPicked(file.absolutePath)
                            dismiss()
                        }

                    } else {
                        load(file.absolutePath)
                    }
                }

            }

        }


    }


}
