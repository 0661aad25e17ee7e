/*
 * Shows a dialog for browsing directories and choosing a writable one. `setup` lists the start
 * folder and wires the buttons. `openFolder` is reached from row clicks, the back button and
 * folder creation, and it updates `currentFolder`, the path label and the adapter's list together.
 * The pick button hands `currentFolder` to `onFolderPicked` and closes the dialog. `currentFolder`
 * is reset from `startFolder` in `onCreateView`, which runs before `onViewCreated` calls `setup`.
 */
package lib.downloader.fragments

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme

import java.io.File

import lib.downloader.R
import lib.utils.FileUtil
import lib.utils.Utils

import rx.functions.Action1

class FolderPickerFragment : DialogFragment() {

    /**
     * Receives the chosen folder; when null, picking only dismisses the dialog.
     */
    var onFolderPicked: Action1<File>? = null
    /**
     * Must be set before the view is created, because `onCreateView` copies it into
     * `currentFolder`.
     */
    var startFolder = Environment.getExternalStorageDirectory()
    lateinit var currentFolder: File
    lateinit var adapter: FolderAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment survives configuration changes, but each recreated view starts again at
        // `startFolder`.
        retainInstance = true
        currentFolder = startFolder
        return  inflater.inflate(R.layout.fragment_folder_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    fun setup() {
        // If `mkdirs` fails, `listFiles` below returns null and the list is simply empty.
        if (!startFolder.exists()) {
            startFolder.mkdirs()
        }

        view!!.findViewById<TextView>(R.id.text_path).text = startFolder.absolutePath

        // listFiles() is null when the folder cannot be read
        var folders = (startFolder.listFiles() ?: arrayOf()).filter { it.isDirectory }.map { it.absolutePath }
        adapter = FolderAdapter(activity!!, folders)
        adapter.onFolderOpen = object : Action1<String> {
            override fun call(s: String) {
                openFolder(s)
            }
        }

        requireView().findViewById<ImageButton>(R.id.button_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // At the filesystem root `parentFile` is null, so back does nothing there.
                val folder = currentFolder.parentFile?.absolutePath
                Log.i("button_back", "${folder}")
                if (folder != null) {
                    openFolder(folder)
                }
            }
        })
        requireView().findViewById<ImageButton>(R.id.button_pick_folder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // An unwritable folder is refused with a toast, and the dialog stays open.
                if (!FileUtil.canWrite(currentFolder.absolutePath)) {
                    Utils.toast(activity, "that folder cannot be written to")
                    return
                }
                if (onFolderPicked != null) {
                    onFolderPicked!!.call(currentFolder)
                }
                // The dialog is dismissed even when no callback is set.
                dismiss()
            }
        })
        requireView().findViewById<ImageButton>(R.id.button_create_folder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openCreateFolder()
            }
        })


        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

    }

    fun openFolder(path: String) {
        requireView().findViewById<TextView>(R.id.text_path).text = path
        currentFolder = File(path)
        // `currentFolder` changes even when the path cannot be read; an unreadable folder just
        // shows no rows.
        var folders = (currentFolder.listFiles() ?: arrayOf()).filter { it.isDirectory }.map { it.absolutePath }
        // The list is replaced rather than edited, so the whole view must be told to redraw.
        adapter.folders = folders
        adapter.notifyDataSetChanged()
    }

    fun openCreateFolder() {
        MaterialDialog.Builder(activity!!)
                .theme(Theme.DARK)
                .iconRes(R.drawable.ic_folder_black_24dp)
                .title("Create New Folder")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(null, null, object : MaterialDialog.InputCallback {
                    override fun onInput(dialog: MaterialDialog, input: CharSequence) {
                        try {
                            // `mkdir` creates one level only and returns false if the name already
                            // exists. For example, "a/b" fails unless "a" exists, and either
                            // failure shows the write-error toast.
                            val created = File(currentFolder, input.toString()).mkdir()
                            if (created) {
                                // Reloading the current folder makes the new folder appear in the
                                // list without entering it.
                                openFolder(currentFolder.absolutePath)
                                Utils.toast(activity,"folder created")
                            } else {
                                Utils.toast(activity,"cannot write to that folder")
                            }
                        } catch (e: Exception) {
                            Utils.toast(activity,e.message)
                        }
                    }
                })
                .positiveText("create")
                .show()
    }

    /**
     * Rows hold absolute directory paths; a null list gives zero rows.
     */
    class FolderAdapter(internal var activity: Activity, var folders: List<String>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var onFolderOpen: Action1<String>? = null


        override fun getItemCount(): Int {
            if (folders == null) {
                return 0
            }
            return folders!!.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder = with(viewGroup) {
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder, viewGroup, false))
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because `onCreateViewHolder` only ever builds this `ViewHolder`.
            viewHolder as ViewHolder
            var path = folders!![position]
            var file = File(path)
            // Only the last path segment is shown, e.g. "/storage/emulated/0/Download" shows
            // "Download".
            viewHolder.text_folder.text = file.name

            // The listener is set again on every bind because recycled views are reused for other
            // positions.
            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onFolderOpen != null) {
                        onFolderOpen!!.call(file.absolutePath)
                    }
                }
            })
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Looked up once per holder so binding does not repeat `findViewById`.
             */
            internal var text_folder: TextView

            init {
                text_folder = itemView.findViewById<TextView>(R.id.text_folder)
            }
        }
    }
}
