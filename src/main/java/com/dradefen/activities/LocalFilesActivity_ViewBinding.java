package com.dradefen.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dradefen.R;

/**
 * Fills recyclerView by id. findRequiredViewAsType fails if the view is missing or is not a
 * RecyclerView.
 */
public class LocalFilesActivity_ViewBinding implements Unbinder {
  private LocalFilesActivity target;

  @UiThread
  public LocalFilesActivity_ViewBinding(LocalFilesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LocalFilesActivity_ViewBinding(LocalFilesActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocalFilesActivity target = this.target;
    // Unbind may be called only once; a second call throws, and the field is then cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
