/*
 * Routes drawer menu choices either to new activities or to fragment swaps in the main activity's
 * single container. Every fragment change goes through replace, which tags the fragment so
 * getCurrentFragment and goBack can find it. setActivity must run before any other call, because
 * every method reads the lateinit activity.
 */
package com.dradefen.core

import android.content.Intent
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.dradefen.R
import com.dradefen.activities.AboutActivity
import com.dradefen.activities.LocalFilesActivity
import com.dradefen.activities.MainActivity
import com.dradefen.activities.SettingsActivity
import com.dradefen.fragments.AlbumItemsFragment
import com.dradefen.fragments.AlbumsFragment
import com.dradefen.fragments.AudioBooksListFragment
import com.dradefen.fragments.MyLibraryFragment
import lib.downloader.DownloadsActivity
import lib.theme.ThemesActivity
import lib.utils.CoUtil

object Navigator {
    /**
     * Until setActivity is called, any access throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    fun setActivity(activity: MainActivity) {
        Navigator.activity = activity
    }

    fun getCurrentFragment(): Fragment? {
        return activity.supportFragmentManager.findFragmentByTag("tag")
    }

    fun onNavigationItemSelected(item: MenuItem) {
        when (item.itemId) {
            R.id.nav_about -> activity.startActivity(Intent(activity, AboutActivity::class.java))
            R.id.nav_settings -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            R.id.nav_audiobooks -> loadAlbums()
            R.id.nav_playlist -> when {
                // With no stored audiobook, the playlist item falls back to the album list.
                AppPrefs.currentAudiobook == null -> loadAlbums()
                else -> loadPlaylist(AppPrefs.currentAudiobook!!)
            }
            R.id.nav_discover -> replace(AudioBooksListFragment())
            R.id.nav_library -> replace(MyLibraryFragment())
            R.id.nav_local_files -> activity.startActivity(Intent(activity, LocalFilesActivity::class.java))
            R.id.nav_downloads -> activity.startActivity(Intent(activity, DownloadsActivity::class.java))
            R.id.nav_themes -> activity.startActivityForResult(Intent(activity, ThemesActivity::class.java), ThemesActivity.REQUEST_CODE)
        }
    }

    fun goBack(): Boolean {
        // Returns false when albums are already showing, so the caller can handle back itself; any
        // other fragment is replaced by the album list.
        if (getCurrentFragment() is AlbumsFragment)
            return false

        replace(AlbumsFragment())
        return true

    }

    fun loadAlbums() {
        replace(AlbumsFragment())
    }

    fun loadPlaylist(albumId: String) {
        val fragment = AlbumItemsFragment.newInstance(albumId)
        replace(fragment)
    }

    fun replace(fragment: Fragment) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        // The fixed tag "tag" is what getCurrentFragment looks up, so both places must use the
        // same string.
        transaction.replace(R.id.fragment_main, fragment, "tag")
        // commitAllowingStateLoss avoids an exception when the commit runs after the activity has
        // saved its state.
        CoUtil.ui { transaction.commitAllowingStateLoss() }
    }
}
