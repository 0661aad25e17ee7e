/*
 * Callback for asking that a given list row start being dragged.
 */
package lib.external.dragswipelistview;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
