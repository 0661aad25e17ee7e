/*
 * Looks up a genre row's nested RecyclerView and its genre TextView in the inflated item and
 * assigns them to the holder. unbind clears both fields, and a second call throws because the
 * target is already null.
 */
package com.dradefen.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dradefen.R;

public final class AudioBooksByGenreAdapter$viewHolder_ViewBinding implements Unbinder {
  private AudioBooksByGenreAdapter.viewHolder target;

  public AudioBooksByGenreAdapter$viewHolder_ViewBinding(AudioBooksByGenreAdapter.viewHolder target,
      View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.genre = Utils.findRequiredViewAsType(source, R.id.text_genre, "field 'genre'", TextView.class);
  }

  @Override
  public void unbind() {
    AudioBooksByGenreAdapter.viewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.genre = null;
  }
}
