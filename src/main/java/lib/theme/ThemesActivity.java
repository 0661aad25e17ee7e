/*
 * Shows a grid of colour swatches, one for each numbered theme style "Theme_0", "Theme_1" and so
 * on, as many as Theme reports. Tapping a swatch stores that style in ThemePref and then finishes
 * the activity with RESULT_OK. The result carries the theme index and the action ACTION_CHANGING,
 * so the caller can tell that a theme change happened.
 */
package lib.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lib.external.AutofitRecyclerView;

public class ThemesActivity extends AppCompatActivity {

    public static final String ACTION_CHANGING = "ACTION_CHANGING";
    public static final int REQUEST_CODE = 9929;
    AutofitRecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        recyclerView = (AutofitRecyclerView) findViewById(R.id.recycler_view);
        load();
    }

    void load(){
        List<Integer> themes = new ArrayList<>();
        // Each style is looked up by the name "Theme_" + i, so list position i is theme i, which
        // setThemeResult relies on.
        for (int i = 0; i < Theme.INSTANCE.getTHEME_COUNT(); i++) {
            int styleId = Theme.INSTANCE.getIdentifierFromTheme(this, "Theme_" + i);
            int color = Theme.INSTANCE.getColorFromTheme(this, styleId);
            themes.add(color);
        }

        recyclerView.setAdapter(new MyAdapter(themes));
    }

    /**
     * Each list entry is a colour int that becomes the background of one grid cell.
     */
    public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<Integer> themes;

        public MyAdapter(List<Integer> themes) {
            this.themes = themes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
            return new MyAdapter.ViewHolder(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            MyAdapter.ViewHolder viewHolder = (MyAdapter.ViewHolder) holder;
            int color = this.themes.get(position);
            viewHolder.itemView.setBackgroundColor(color);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when the cell is bound, and it is also the theme index
                    // because load adds the colours in index order.
                    setThemeResult(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows an empty grid instead of failing.
            return this.themes == null ? 0 : this.themes.size();
        }

        public final class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View view) {
                super(view);
            }
        }
    }

    void setThemeResult(int themeIndex) {
        // This builds the style name the same way load does, so a tapped index picks the style
        // whose colour was shown.
        ThemePref.INSTANCE.setTheme(Theme.INSTANCE.getIdentifierFromTheme(this, "Theme_" + themeIndex));
        Intent data = new Intent();
        data.putExtra("themeIndex", themeIndex);
        // The action and the "themeIndex" extra are how the calling screen recognises a theme
        // change.
        data.setAction(ACTION_CHANGING);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
