/*
 * Binds MyLibraryFragment's recycler view from a root view and clears it on unbind. Because the
 * target reference is cleared first, a second unbind throws IllegalStateException.
 */
package com.dradefen.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dradefen.R;

public class MyLibraryFragment_ViewBinding implements Unbinder {
  private MyLibraryFragment target;

  public MyLibraryFragment_ViewBinding(MyLibraryFragment target, View source) {
    this.target = target;

    // Throws if the layout lacks this id or the view found is not a RecyclerView.
    target._recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field '_recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MyLibraryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._recyclerView = null;
  }
}
