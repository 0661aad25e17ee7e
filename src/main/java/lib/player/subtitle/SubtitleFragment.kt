/*
 * Shows a full-screen dialog that lists subtitle candidates for one media item: files on external
 * storage whose names end in .srt or .vtt, then online search results for the language picked in
 * the spinner. Both sources fill the one shared adapter. Each new search first cancels the earlier
 * file-search streams. Picking an entry goes through setSubtitle, which downloads http urls,
 * converts local .srt files to a .vtt copy or uses the url as is, and then enableSubtitle stores
 * it on the media and pushes it to the player when that media is queued. The subscriptions made in
 * onCreateView are released in onDestroyView.
 */
package lib.player.subtitle

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment

import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.core.SubtitleInfo
import com.github.ybq.android.spinkit.SpinKitView

import java.io.File
import java.util.regex.Pattern

import lib.imedia.IMedia
import lib.player.Player
import lib.player.R
import lib.utils.CoUtil
import lib.utils.FileUtil
import lib.utils.KeyboardUtil
import lib.utils.PermissionUtil
import lib.utils.Utils

import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

open class SubtitleFragment(val media: IMedia): DialogFragment() {

    /**
     * compositeSubscriptions holds the player state listener for the whole view's life, while
     * searchSubscriptions holds only the file-search streams and is cleared on every search.
     */
    protected lateinit var compositeSubscriptions: CompositeSubscription
    protected lateinit var searchSubscriptions: CompositeSubscription
    protected lateinit var adapter: ArrayAdapter<SubtitleInfo>
    /**
     * Runs parallel to R.array.subtitle_languages, so a spinner position is also an index into
     * this array.
     */
    protected lateinit var languageCodes:Array<String>
    /**
     * Uri of the subtitle last enabled, seeded from the media in load() and reset by
     * enableSubtitle before the list is refreshed.
     */
    protected var selectedSubtitle:String?=null
    /**
     * Can be set before the view exists to choose the first spinner item; when it is null, load()
     * falls back to "eng".
     */
    var languageCode:String?=null

    init {
        // Keeps this instance, and with it the media passed to the constructor, when the activity
        // is recreated.
        retainInstance = true
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null)
            // Done in onStart because the dialog window exists by then; it makes the dialog fill
            // the screen.
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_subtitle, container, false)
        // Both are created here, so load() and every search depend on onCreateView having run
        // first.
        compositeSubscriptions = CompositeSubscription()
        searchSubscriptions = CompositeSubscription()

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        load()
    }

    /**
     * Order matters: setupListView must create the adapter before searchFiles adds to it, and
     * languageCodes must be loaded before the spinner selection is looked up.
     */
    fun load() {
        setTitle()

        requireView().findViewById<ImageButton>(R.id.button_search).setOnClickListener {
            val searchTerm = requireView().findViewById<EditText>(R.id.text_search).text.toString()
            search(searchTerm)
        }

        requireView().findViewById<EditText>(R.id.text_search).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(requireView().findViewById<EditText>(R.id.text_search).text.toString())
                true
            } else {
                false
            }
        }

        requireView().findViewById<AppCompatSpinner>(R.id.spinner_language).adapter = ArrayAdapter.createFromResource(activity!!,
                R.array.subtitle_languages,
                android.R.layout.simple_spinner_dropdown_item)
        languageCodes = resources.getStringArray(R.array.subtitle_languages_codes)

        setupListView()

        // An empty query lists every subtitle file on external storage.
        searchFiles("")
        selectedSubtitle = media?.subTitle()

        compositeSubscriptions.add(Player.OnStateChangedEvents.subscribe {
            setupActiveButtons()
        })

        setupActiveButtons()

        val languageCode = languageCode ?: "eng"
        // The selection works because both resource arrays line up, so the index of the code is
        // also the spinner position.
        requireView().findViewById<AppCompatSpinner>(R.id.spinner_language).setSelection(
                languageCodes.toList().indexOf(languageCode))

        requireView().findViewById<AppCompatSpinner>(R.id.spinner_language).onItemSelectedListener = SpinnerLanguageSelectedListener()
    }

    fun setupActiveButtons() {
        // After the fragment is detached, activity would be null, so late player events return
        // here.
        if(!isAdded) {
            return
        }

        activity!!.runOnUiThread(ActiveButtonsRunnable(this))
    }

    fun showMustBePlaying() {
        Utils.toast(activity, "must be playing to do this")
    }

    suspend fun searchApi(query: String) {
        requireView().findViewById<SpinKitView>(R.id.spin_kit_view)?.visibility = View.VISIBLE

        adapter.clear()

        val languageCodes = languageCodes
        // The spinner position picks the code, so position 0 maps to the first entry of
        // languageCodes.
        val languageCode = languageCodes[requireView().findViewById<AppCompatSpinner>(R.id.spinner_language)?.selectedItemPosition!!]
        val subtitles = SubtitleApi.search(query, languageCode
        ).await()
        adapter.addAll(convertSubtitleInfo(subtitles))
        adapter.notifyDataSetChanged()

        requireView().findViewById<SpinKitView>(R.id.spin_kit_view)?.visibility = View.INVISIBLE
    }

    fun convertSubtitleInfo(list: List<SubTitle>): List<SubtitleInfo> {
        val newList:MutableList<SubtitleInfo> = mutableListOf()

        list.forEach {
            val mimeType = when {
                it.filename.endsWith(".srt") -> "text/srt"
                it.filename.endsWith(".vtt") -> "text/vtt"
                else -> "text/*"
            }

            newList += SubtitleInfo.Builder(it.url)
                .setLanguage(it.lang)
                .setMimeType(mimeType)
                .setLabel(it.filename)
                .build()
        }

        return newList
    }

    override fun onDestroyView() {
        super.onDestroyView()

        compositeSubscriptions.unsubscribe()
        searchSubscriptions.unsubscribe()
    }

    internal fun setTitle() {
        media?.let { requireView().findViewById<TextView>(R.id.text_title).text = it.title() }
    }

    protected fun setupListView() {
        adapter = SubtitleListAdapter(this, activity!!, R.layout.item_subtitle, R.id.text_title)

        requireView().findViewById<ListView>(R.id.list_view).adapter = adapter
    }

    protected open fun search(query: String) {
        KeyboardUtil.hideAlways(activity)
        // Dropping the old file search stops results for an earlier query from landing in the new
        // list.
        searchSubscriptions.clear()

        searchFiles(query)
        adapter.clear()
        CoUtil.ui {
            searchApi(query)
        }
    }

    protected fun searchFiles(query: String) {
        requireView().findViewById<SpinKitView>(R.id.spin_kit_view)?.visibility = View.VISIBLE
        val strip = query.trim()
        var reg = ""

        if(strip == "") {
            // Case-insensitive, so "A.SRT" matches as well.
            reg = "\\.srt$|\\.vtt$"
        } else {
            // the query is matched literally inside the file name pattern
            val quoted = Pattern.quote(strip)
            // Pattern.quote makes regex characters in the query literal. For example, "office"
            // matches "The.Office.S01E01.srt" once CASE_INSENSITIVE is applied below.
            reg = ".*%s.*\\.srt$|.*%s.*\\.vtt$".format(quoted, quoted)

        }

        val path = Environment
                .getExternalStorageDirectory().absolutePath

        val sub = FileUtil.createFileObservable(File(path),
            Pattern.compile(reg, Pattern.CASE_INSENSITIVE))
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(SearchErrorFunc)
                .doOnError {
                    Utils.toast(context, "" + it.toString())
                }
                .doOnCompleted{
                    // The progress spinner is hidden only when the stream completes.
                    requireView().findViewById<SpinKitView>(R.id.spin_kit_view)?.visibility = View.INVISIBLE
                }
                .subscribe {
                    it?.let {
                        // Local entries use the absolute path as the url and the file name as the
                        // label, and they have no mime type.
                        val info = SubtitleInfo.Builder(it.absolutePath)
                                .setLabel(it.name)
                                .build()

                        adapter.add(info)
                    }
                }

        searchSubscriptions.add(sub)
    }

    fun setSubtitle(subtitle: SubtitleInfo?) {
        if(media == null) return

        // A null subtitle throws here. Any url starting with "http" (including https) is
        // downloaded, not applied directly.
        if (subtitle!!.url.startsWith("http")) {
            downloadSubtitle(subtitle)
        } else if (subtitle.url.toLowerCase().endsWith(".srt")) {
            // The converted copy sits beside the source, so /sdcard/a.srt becomes
            // /sdcard/a.srt.vtt. The lowercase check means ".SRT" is converted too.
            val vttPath = subtitle.url + ".vtt"
            SubTitleUtil
                .convertSrt2Vtt(subtitle.url, vttPath)
                .continueWith {
                    // Only a true Boolean result counts as success; a null or false result shows
                    // the warning dialog.
                    if(it.result != null && it.result as Boolean) {
                        enableSubtitle(vttPath)
                        Utils.toast(activity, "converted srt to vtt")
                    } else {
                        showCannotConvert()
                    }

                    null
                }
        } else {
            enableSubtitle(subtitle.url)
        }
    }

    fun enableSubtitle(uri: String) {
        media!!.subTitle(uri)

        // When the player is idle the uri is only stored with a toast. When it is playing and this
        // media is queued, the subtitle is also sent to the player. When it is playing other
        // media, the uri is only stored.
        when {
            !Player.IsPlaying() -> {
                Utils.toast(activity, "subtitle set")
            }
            Player.isQueued(media!!.id()) -> {
                Player.setSubtitle(SubtitleInfoUtil.create(uri))
            }
        }

        selectedSubtitle = uri

        // The list is refreshed through runOnUiThread so that the selection redraws even when this
        // is called from the conversion continuation.
        activity!!.runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }

    fun showCannotConvert() {
        activity!!.runOnUiThread {
            MaterialDialog.Builder(activity!!)
                .icon(resources.getDrawable(R.drawable.ic_warn))
                .title("Invalid File")
                .content("Could not convert srt file. Please try another file")
                .show()
        }
    }

    fun downloadSubtitle(subtitle: SubtitleInfo) {
        // The download starts only through the storage permission request, whose result goes to
        // DownloadSubtitleAction along with this fragment and subtitle.
        PermissionUtil.requestStoragePermission(activity!!).subscribe(DownloadSubtitleAction(this, subtitle))
    }
}
