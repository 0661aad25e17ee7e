/*
 * Populates a ChapterViewHolder's view fields from its row view and clears them again. The
 * constructor looks up each id under source. The required lookups fail if the layout lacks that
 * view, while progress and text_stream may stay null, which is why the adapter null-checks them.
 * unbind nulls every field so the holder lets go of its views.
 */
package com.dradefen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import lib.player.R;

public final class ChaptersRecyclerAdapter$ChapterViewHolder_ViewBinding implements Unbinder {
  private ChaptersRecyclerAdapter.ChapterViewHolder target;

  public ChaptersRecyclerAdapter$ChapterViewHolder_ViewBinding(ChaptersRecyclerAdapter.ChapterViewHolder target, View source) {
    this.target = target;

    target.text_title = Utils.findRequiredViewAsType(source, com.dradefen.R.id.text_title, "field 'text_title'", TextView.class);
    // Here R is lib.player.R, so progress is looked up by that library's id. The other views name
    // com.dradefen.R in full.
    target.progress = Utils.findOptionalViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.text_chrono = Utils.findRequiredViewAsType(source, com.dradefen.R.id.text_chrono, "field 'text_chrono'", TextView.class);
    target.button_play = Utils.findRequiredViewAsType(source, com.dradefen.R.id.button_play, "field 'button_play'", ImageButton.class);
    target.text_stream = Utils.findOptionalViewAsType(source, com.dradefen.R.id.text_stream, "field 'text_stream'", TextView.class);
  }

  @Override public void unbind() {
    ChaptersRecyclerAdapter.ChapterViewHolder target = this.target;
    // A second unbind finds target already null and throws rather than clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text_title = null;
    target.progress = null;
    target.text_chrono = null;
    target.button_play = null;
    target.text_stream = null;
  }
}
