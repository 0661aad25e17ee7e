/*
 * A RecyclerView scroll listener that asks subclasses to load the next page once the last item
 * becomes visible, unless they report a load in progress or the last page.
 */
package lib.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class PaginationScrollListener
/**
 * Supporting only LinearLayoutManager.
 */
constructor(var layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        if (!isLoading() && !isLastPage) {
            // Example: 5 items visible from position 15 with 20 items in all gives 20 >= 20, so it
            // loads. Lists with fewer than PAGE_SIZE items never trigger a load.
            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                loadMoreItems()
            }
        }
    }

    protected abstract fun loadMoreItems()

    abstract val isLastPage: Boolean

    abstract fun isLoading(): Boolean

    companion object {
        var PAGE_SIZE = 10
            private set
    }

}
