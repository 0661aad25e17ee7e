/*
 * Lists the chapters of one album and lets the user start playback from any of them. The album id
 * given to newInstance picks audio files from the media store. Each file is appended to
 * audioBook.chapters and drawn by the inner adapter. Loading starts only after storage read
 * permission is granted. While the view exists, player progress and state events redraw every row,
 * so the active chapter, its position and its button stay current; onDestroyView drops these
 * subscriptions.
 */
package com.dradefen.fragments

import android.Manifest
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.LoadRequestBuilder
import coil.util.CoilUtils
import com.dradefen.R
import com.dradefen.classes.AudioBook
import com.dradefen.classes.Chapter
import com.dradefen.core.AppPrefs
import com.dradefen.core.PlayUtil
import com.tbruyelle.rxpermissions.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import kotlinx.coroutines.flow.collect
import lib.mediafinder.Mediastore
import lib.player.Player
import lib.player.PlayerUtils
import lib.theme.Theme
import lib.utils.CoUtil
import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseButton
import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseDrawable
import rx.subscriptions.CompositeSubscription

class AlbumItemsFragment : Fragment() {

    companion object {
        /**
         * The id is stored under "_id", and both load and the play button read it back by that
         * key, so the keys must match.
         */
        fun newInstance(albumId: String): AlbumItemsFragment {
            val fragment = AlbumItemsFragment()
            val bundle = Bundle()
            bundle.putString("_id", albumId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The adapter reads this list by position, and load appends to it on the main thread.
     */
    var audioBook = AudioBook()
    /**
     * Two containers are needed because the player's events come from two Rx libraries:
     * io.reactivex Disposables here and rx Subscriptions below.
     */
    val compositeDisposable = CompositeDisposable()
    val compositeSubscription = CompositeSubscription()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_album_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list loads only if permission is granted; a refusal leaves it empty. activity!!
        // throws if the fragment is not attached.
        val rxPermissions = RxPermissions(activity!!)
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe {
                if (it) load()
            }
        registerEvents()
    }

    fun registerEvents() {
        // Every progress tick rebinds all rows rather than one, because onBindViewHolder
        // recomputes which chapter is active.
        val disp = Player.ProgressEvents.observeOn(AndroidSchedulers.mainThread()).subscribe {
            requireView().findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
        }
        compositeDisposable.add(disp)

        val sub = Player.OnStateChangedEvents.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
            requireView().findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
        }
        compositeSubscription.add(sub)
    }

    fun unregisterEvents() {
        // clear rather than dispose keeps both containers usable, so registerEvents can add to
        // them again when the view is recreated.
        compositeDisposable.clear()
        compositeSubscription.clear()
    }

    override fun onDestroyView() {
        unregisterEvents()
        super.onDestroyView()
    }

    fun load() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter is attached before any chapter arrives, so the list starts empty and grows.
        recyclerView.adapter = MyAdapter()
        // Chapters are streamed from the media store and the list is refreshed on each one
        CoUtil.io {
            // If the argument is missing, a null id is passed on.
            Mediastore.findAudios(arguments?.getString("_id"), "")
                .collect {
                    // The list and the adapter change on the main thread, while collection runs on IO.
                    CoUtil.ui {
                        audioBook.chapters.add(it as Chapter)
                        // The view may be gone by then (the user left the album): nothing to refresh.
                        (view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter as? MyAdapter)
                            ?.notifyDataSetChanged()
                    }
                }
        }
    }

    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chapter, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return audioBook.chapters.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val chapter = audioBook.chapters[position]
            // This one flag drives both the button state and the row background below.
            val isActive = Player.IsPlaying(chapter.id())

            // A thumbnail path is read as a local file and loaded into the row image.
            chapter.thumbnail?.also { thumbnail ->
                val img = holder.itemView.findViewById<ImageView>(R.id.image_thumbnail)
                val loader = Coil.loader()
                val builder = LoadRequestBuilder(img.context, loader.defaults).data(File(thumbnail))
                builder.target(img)
                loader.load(builder.build())
            } ?: holder.itemView.findViewById<ImageView>(R.id.image_thumbnail).let { img ->
                // A recycled row drops the art it showed, and any load of it still running.
                CoilUtils.clear(img)
                img.setImageDrawable(null)
            }
            val textChrono = holder.itemView.findViewById<TextView>(R.id.text_chrono)
            textChrono.text = PlayerUtils.formatProgress(chapter.position * 1000, chapter.duration())

            val textTitle = holder.itemView.findViewById<TextView>(R.id.text_title)
            textTitle.text = chapter.title()

            val progress = holder.itemView.findViewById<ProgressBar>(R.id.progress)
            // This gives a percentage, e.g. position 30 and duration 120000 give 30000 / 120000 =
            // 0.25, which becomes 25. A zero duration yields Infinity or NaN, and toInt turns
            // these into Int.MAX_VALUE or 0.
            progress.progress = ((chapter.position * 1000.0 / chapter.duration()) * 100).toInt()

            val actionButton = holder.itemView.findViewById<MaterialPlayPauseButton>(R.id.button_play)
            // The listener is set again on every bind, so a recycled row plays its current
            // chapter, not the one it showed before.
            actionButton.setOnClickListener {
                // The album is recorded as current before the whole audiobook and the tapped
                // chapter go to the player.
                arguments?.getString("_id")?.let { AppPrefs.currentAudiobook = it }
                PlayUtil.setPlaylistAndPlay(audioBook, chapter)
            }
            actionButton.setState(if (isActive) MaterialPlayPauseDrawable.State.Pause else MaterialPlayPauseDrawable.State.Play)

            // Both backgrounds are set explicitly so a recycled row does not keep the active look.
            holder.itemView.setBackgroundResource(if (isActive) R.drawable.bg_list_item_active else R.drawable.bg_list_item)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Theme tinting is done once per holder, not on every bind, since it does not vary by
             * row.
             */
            init {
                val progress = itemView.findViewById<ProgressBar>(R.id.progress)
                // The cast requires the progress drawable to be a LayerDrawable; layer 1, the
                // fill, is tinted.
                val d = (progress.progressDrawable as LayerDrawable).getDrawable(1)
                d.setColorFilter(Theme.getActionColor(itemView.context), PorterDuff.Mode.SRC_IN)

                val textChrono = itemView.findViewById<TextView>(R.id.text_chrono)
                textChrono.setTextColor(Theme.getActionColor(itemView.context))

                val actionButton =
                    itemView.findViewById<MaterialPlayPauseButton>(R.id.button_play)
                actionButton.setColorFilter(Theme.getActionColor(itemView.context))
            }
        }
    }
}
