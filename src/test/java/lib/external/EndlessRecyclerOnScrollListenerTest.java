/*
 * Scrolls a real RecyclerView over 100 px rows in a 1000 px viewport to check that
 * EndlessRecyclerOnScrollListener asks for more once near the end, passes the current item count,
 * and asks again only after the adapter has grown. Scroll distances are whole rows, so the visible
 * range after each step is known.
 */
package lib.external;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndlessRecyclerOnScrollListenerTest {
    /**
     * Read by the adapter's getItemCount, so changing it and notifying the adapter stands for a
     * loaded batch.
     */
    int rows = 30;

    /**
     * Fixed at 500 by 1000 px, so exactly ten 100 px rows fit.
     */
    void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 500, 1000);
    }

    @Test
    public void loadsMoreOnceNearTheEndUntilTheListGrows() {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager manager = new LinearLayoutManager(rv.getContext());
        rv.setLayoutManager(manager);
        // Rows of 100 px in a 1000 px list: ten on screen.
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(v) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            @Override public int getItemCount() { return rows; }
        });
        List<Integer> loads = new ArrayList<>();
        rv.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
            @Override
            public void onLoadMore(int totalItemCount) {
                loads.add(totalItemCount);
            }
        });
        layout(rv);

        rv.scrollBy(0, 500);   // rows 5..15 of 30: far from the end
        assertEquals("[]", loads.toString());
        rv.scrollBy(0, 1000);  // rows 15..25: within five of the end, asks from row 30
        rv.scrollBy(0, 300);   // still waiting for that batch: no second ask
        assertEquals("[30]", loads.toString());

        rows = 40;
        rv.getAdapter().notifyDataSetChanged();
        // Laid out again so the new count takes effect before the next scroll.
        layout(rv);
        rv.scrollBy(0, 100);   // the batch came: rows 19..29 of 40, not near the end yet
        assertEquals("[30]", loads.toString());
        // Rows 29..39 of 40 are near the end again, so a second request arrives with 40.
        rv.scrollBy(0, 1000);
        assertEquals("[30, 40]", loads.toString());
    }
}
