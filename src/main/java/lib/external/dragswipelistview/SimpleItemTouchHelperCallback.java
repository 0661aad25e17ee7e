/*
 * Connects RecyclerView's ItemTouchHelper gestures to an ItemTouchHelperAdapter. While a drag is
 * in progress each step is passed on at once through onItemMove. When the gesture ends, one
 * onItemDrop call reports the first source position and the last target position. A swipe removes
 * the row through onItemDismiss, and the row fades as it slides. The public itemMoving flag is
 * raised whenever the selection changes and is cleared by a 500 ms delay started in clearView, so
 * callers can tell that a gesture has only just ended.
 */
package lib.external.dragswipelistview;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * Both switches default to false, so long-press dragging and swiping stay off until a caller
     * sets them.
     */
    public boolean enableLongPress;
    public boolean enableSwipe;
    /**
     * Swipe directions are used only for non-grid layouts; getMovementFlags ignores this field for
     * a GridLayoutManager.
     */
    public int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;


    /**
     * -1 means no move has happened in the current gesture. dragFrom is fixed at the first onMove
     * and dragTo follows every move; clearView resets both.
     */
    int dragFrom = -1;
    int dragTo = -1;
    public boolean itemMoving;
    /**
     * Holds the token for the pending 500 ms delay that clears itemMoving; each clearView cancels
     * the previous source and replaces it.
     */
    CancellationTokenSource itemMovingCancellationTokenSource;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return enableLongPress;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return enableSwipe;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grid items can move to any neighbour, so all four drag directions are allowed, and the
        // swipe flags are 0, so grid rows can never be swiped.
        if(recyclerView.getLayoutManager() instanceof GridLayoutManager)
        {
            // infer the direction
            final int swipeFlags = 0;
            final int dragFlags =  (ItemTouchHelper.UP | ItemTouchHelper.DOWN)
                    | (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) ;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
        else {
            // infer the direction
            final int swipeFlags = this.swipeFlags;
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN ;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Rows of different view types are never swapped; returning false leaves both in place.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // track changes in list
        int sourcePosition = source.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();
        // For example, dragging row 2 down to row 5 arrives as moves 2→3, 3→4 and 4→5. dragFrom
        // stays 2 and dragTo ends at 5, so clearView later calls onItemDrop(2, 5).
        if(dragFrom == -1)dragFrom = sourcePosition;
        dragTo = targetPosition;

        // The adapter reorders its data on every step so the list follows the finger; onItemDrop
        // alone reports the net result.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read from the holder at the moment the swipe completes.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);


    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with distance: a 400 px wide row swiped 200 px either way
            // gets alpha 1 - 200/400 = 0.5, and reaches 0 at a full-width swipe.
            float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Set for every state change, including the change back to idle; only the delayed task in
        // clearView clears it.
        itemMoving = true;
        // The holder is told it is selected only when a drag or swipe begins, not when the state
        // returns to idle.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // A drop is reported only if something moved and it ended away from where it started;
        // dragging out and back to the start gives dragFrom == dragTo and no call.
        if(dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
            mAdapter.onItemDrop(dragFrom, dragTo);
        }
        // Reset so the next gesture starts its own from/to tracking.
        dragFrom = dragTo = -1;

        // A swipe may have faded the row, so full opacity is restored before the view is reused.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }

        // Any delay still pending from an earlier gesture is cancelled before a new 500 ms delay
        // is started.
        if(itemMovingCancellationTokenSource != null)
        {
            itemMovingCancellationTokenSource.cancel();
        }

        itemMovingCancellationTokenSource = new CancellationTokenSource();
        Task.delay(500, itemMovingCancellationTokenSource.getToken()).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                itemMoving = false;
                return null;
            }
        });
    }

    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        // fixed scroll step in the direction the item is out of bounds
        int direction = (int) Math.signum(viewSizeOutOfBounds);
        // Every auto-scroll step during a drag is 100 px, whatever the overshoot or elapsed time:
        // a row 30 px past the bottom edge gives signum 1 and scrolls +100, one above the top
        // scrolls -100, and 0 gives no scroll.
        return direction * 100;
    }
}
