/*
 * Lists the device's albums in a grid and opens one when tapped. Once the view exists it asks for
 * read access to external storage, and only a granted request calls load(). load() empties the
 * shared albums list and installs a fresh adapter. It then collects albums from Mediastore inside
 * CoUtil.io, appending each one through CoUtil.ui and refreshing the whole adapter. Each row shows
 * the album's art file, name and item count.
 */
package com.dradefen.fragments

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.LoadRequestBuilder
import coil.util.CoilUtils
import com.dradefen.R
import com.tbruyelle.rxpermissions.RxPermissions
import java.io.File
import kotlinx.coroutines.flow.collect
import lib.external.AutofitRecyclerView
import lib.mediafinder.Mediastore
import lib.utils.CoUtil
import lib.utils.replace

/**
 * Fragment displaying available albums.
 */
class AlbumsFragment : Fragment() {
    /**
     * The adapter keeps no copy of its own: its count and every bound row are read from this list,
     * which load() clears and then grows one album at a time.
     */
    val albums = mutableListOf<Mediastore.Album>()

    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_album, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = albums.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val album = albums[position]

            // art holds a file path. Coil's default loader targets the thumbnail view, so the new
            // image replaces whatever the recycled row showed before.
            if (album.art != null) {
                val iv: ImageView = holder.itemView.findViewById(R.id.image_thumbnail)
                val file = File(album.art!!)
                val loader = Coil.loader()
                val builder = LoadRequestBuilder(iv.context, loader.defaults).data(file)
                builder.target(iv)
                loader.load(builder.build())
            } else {
                // A recycled row drops the art it showed, and any load of it still running.
                val iv: ImageView = holder.itemView.findViewById(R.id.image_thumbnail)
                CoilUtils.clear(iv)
                iv.setImageDrawable(null)
            }

            val textTitle: TextView = holder.itemView.findViewById(R.id.text_title)
            textTitle.text = album.name

            val textCount: TextView = holder.itemView.findViewById(R.id.text_count)
            textCount.text = album.count.toString()

            // The lambda captures this row's album, so a tap opens that album's items by its id,
            // even after the row is rebound.
            holder.itemView.setOnClickListener {
                this@AlbumsFragment.replace(AlbumItemsFragment.newInstance(album.id))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_albums, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! throws if the fragment is not attached. On denial nothing is loaded, so the
        // recycler keeps no adapter and shows no rows.
        val rxPermissions = RxPermissions(activity!!)
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { granted ->
                if (granted) {
                    load()
                }
            }
    }

    fun load() {
        // Clearing first means a repeated load starts from an empty list instead of appending
        // duplicates to the old one.
        albums.clear()

        // view!! throws if this runs before onCreateView or after the view is destroyed.
        val recycler: AutofitRecyclerView = view!!.findViewById(R.id.recycler_view)
        recycler.adapter = MyAdapter()

        // Load albums async
        CoUtil.io {
            Mediastore.getAlbums().collect { album ->
                // Added on the main thread, where the adapter reads the list.
                CoUtil.ui {
                    albums.add(album)

                    // The view is looked up again because it may be gone by the time this block
                    // runs. The album is still added, but no adapter is notified.
                    val rv: RecyclerView? = view?.findViewById(R.id.recycler_view)
                    (rv?.adapter as? MyAdapter)?.notifyDataSetChanged()
                }
            }
        }
    }
}
