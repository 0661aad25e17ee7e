/*
 * ButterKnife binding for AudioBookInfoActivity. The constructor fills each annotated field from
 * the view tree, and unbind sets them back to null. The one-argument constructor searches the
 * window's decor view, so the content view must already be set. Each lookup is required: a missing
 * id or a view of the wrong type fails, and the quoted field name appears in the error.
 */
package com.dradefen.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dradefen.R;

public class AudioBookInfoActivity_ViewBinding implements Unbinder {
  private AudioBookInfoActivity target;

  @UiThread
  public AudioBookInfoActivity_ViewBinding(AudioBookInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AudioBookInfoActivity_ViewBinding(AudioBookInfoActivity target, View source) {
    this.target = target;

    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
    target.text_title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'text_title'", TextView.class);
    target.text_author = Utils.findRequiredViewAsType(source, R.id.text_author, "field 'text_author'", TextView.class);
    target.text_type = Utils.findRequiredViewAsType(source, R.id.text_type, "field 'text_type'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'description'", TextView.class);
    target.button_add = Utils.findRequiredViewAsType(source, R.id.button_add, "field 'button_add'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioBookInfoActivity target = this.target;
    // unbind may run only once per binding; a second call finds target cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, which marks this binding as used.
    this.target = null;

    target.thumbnail = null;
    target.text_title = null;
    target.text_author = null;
    target.text_type = null;
    target.description = null;
    target.button_add = null;
  }
}
