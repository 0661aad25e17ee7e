package lib.external.dragswipelistview;

/**
 * Told by SimpleItemTouchHelperCallback of the moves and swipes on its list.
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /**
     * A drag ended with the item moved from fromPosition to toPosition.
     */
    void onItemDrop(int fromPosition, int toPosition);
}
