/*
 * Binds one audiobook row's views to the fields of an AudioBooksAdapter.viewHolder and sends
 * clicks on the add button and on the row root to that holder's button_add_onclick and openInfo.
 * Both listeners are DebouncingOnClickListener instances, so a quick second tap can be dropped.
 * The constructor does every lookup up front, and unbind releases them. unbind must be called at
 * most once: a second call finds target already null and throws.
 */
package com.dradefen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dradefen.R;

public final class AudioBooksAdapter$viewHolder_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the binding as cleared.
   */
  private AudioBooksAdapter.viewHolder target;

  /**
   * Kept so unbind can detach the click listener from the same view it was put on.
   */
  private View buttonAddView;

  private View rootView;

  public AudioBooksAdapter$viewHolder_ViewBinding(final AudioBooksAdapter.viewHolder target,
      View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.button_play = Utils.findRequiredViewAsType(source, R.id.button_play, "field 'button_play'", ImageButton.class);
    // The view is looked up first and cast afterwards because the untyped reference is also needed
    // for the listener and for buttonAddView.
    view = Utils.findRequiredView(source, R.id.button_add, "field 'button_add'");
    target.button_add = Utils.castView(view, R.id.button_add, "field 'button_add'", ImageButton.class);
    buttonAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.button_add_onclick(p0);
      }
    });
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
    target.text_letter = Utils.findRequiredViewAsType(source, R.id.text_letter, "field 'text_letter'", TextView.class);
    // R.id.root gets no field, only the click handler, so the lookup message names the method.
    view = Utils.findRequiredView(source, R.id.root, "method 'openInfo'");
    rootView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openInfo(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Reading target into a local and nulling the field first means a repeated unbind fails before
    // it touches any views.
    AudioBooksAdapter.viewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.button_play = null;
    target.button_add = null;
    target.thumbnail = null;
    target.text_letter = null;

    // Listeners are removed as well as fields, so a view that outlives the binding no longer calls
    // into a released holder.
    buttonAddView.setOnClickListener(null);
    buttonAddView = null;
    rootView.setOnClickListener(null);
    rootView = null;
  }
}
