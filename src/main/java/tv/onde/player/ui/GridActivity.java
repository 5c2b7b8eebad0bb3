/*
 * Shows one VOD category of the active source as a responsive poster grid, with a row of sort
 * chips. onCreate reads the kind and category from the intent, builds the grid and the chips, and
 * restores the chosen sort from saved state. onResume and each chip tap call load, which queries
 * MediaRepository on the io executor and applies the result on the main thread. A generation
 * counter discards any result that a newer load has replaced, so only the latest request reaches
 * the views.
 */
package tv.onde.player.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.data.VodItem;

/** Plain poster grid for a VOD category (or the whole library), with sort chips. */
public class GridActivity extends OndeActivity {
    private static final String EXTRA_KIND = "kind";
    private static final String EXTRA_CATEGORY = "category";
    private static final String EXTRA_TITLE = "title";

    /**
     * Parallel to SORT_LABELS, and chip j in the sorts row stands for SORTS[j]; the chip click
     * handler relies on that matching order.
     */
    private static final MediaRepository.Sort[] SORTS = {
            MediaRepository.Sort.DEFAULT, MediaRepository.Sort.RECENT,
            MediaRepository.Sort.ALPHA, MediaRepository.Sort.RATING};
    private static final int[] SORT_LABELS = {
            R.string.sort_default, R.string.sort_recent, R.string.sort_alpha, R.string.sort_rating};
    /**
     * The sort is saved as its enum ordinal and restored by index into values().
     */
    private static final String STATE_SORT = "sort";

    public static void start(Context context, String kind, String categoryId, String title) {
        Intent i = new Intent(context, GridActivity.class);
        i.putExtra(EXTRA_KIND, kind);
        i.putExtra(EXTRA_CATEGORY, categoryId);
        i.putExtra(EXTRA_TITLE, title);
        context.startActivity(i);
    }

    private MediaRepository media;
    private String kind;
    private String categoryId;
    private MediaRepository.Sort sort = MediaRepository.Sort.DEFAULT;
    private TextView count;
    private TextView empty;
    private View loading;
    private LinearLayout sorts;
    private RecyclerView grid;
    private PosterAdapter adapter;
    /**
     * Increased by each load; a finished load applies its result only if its captured value still
     * equals this counter.
     */
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        Ui.applyInsets(this, findViewById(R.id.root));
        media = new MediaRepository(this);
        kind = getIntent().getStringExtra(EXTRA_KIND);
        categoryId = getIntent().getStringExtra(EXTRA_CATEGORY);
        // A missing kind falls back to movies, and a missing category to the "__all__"
        // whole-library value.
        if (kind == null) kind = "movie";
        if (categoryId == null) categoryId = "__all__";
        // The whole library defaults to newest first.
        if ("__all__".equals(categoryId)) sort = MediaRepository.Sort.RECENT;
        // A saved sort overrides both defaults, including the RECENT default for the whole
        // library.
        if (savedInstanceState != null)
            sort = MediaRepository.Sort.values()[savedInstanceState.getInt(STATE_SORT, sort.ordinal())];

        ((TextView) findViewById(R.id.grid_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        count = findViewById(R.id.grid_count);
        empty = findViewById(R.id.grid_empty);
        loading = findViewById(R.id.grid_loading);
        sorts = findViewById(R.id.sorts);
        grid = findViewById(R.id.grid);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Items whose kind is "series" open the series detail screen; every other kind opens the
        // movie detail screen.
        adapter = new PosterAdapter(Ui.isTv(this), (item, card) -> {
            if ("series".equals(item.kind))
                SeriesDetailActivity.start(this, item.sourceId, item.providerId);
            else
                MovieDetailActivity.start(this, item.sourceId, item.providerId);
        });
        // 3 is only a starting span count; Grid.fit replaces it once the grid's width is known.
        GridLayoutManager layout = new GridLayoutManager(this, 3);
        grid.setLayoutManager(layout);
        grid.setAdapter(adapter);
        grid.setItemAnimator(null);
        Grid.fit(grid, layout, adapter);
        buildSorts();
    }

    /** Reloads the grid on every resume. */
    @Override
    protected void onResume() {
        super.onResume();
        // Passing false keeps the current scroll position when returning to the screen.
        load(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SORT, sort.ordinal());
    }

    private void buildSorts() {
        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < SORTS.length; i++) {
            TextView chip = (TextView) inf.inflate(R.layout.item_category_chip, sorts, false);
            chip.setText(SORT_LABELS[i]);
            final MediaRepository.Sort s = SORTS[i];
            chip.setSelected(s == sort);
            chip.setOnClickListener(v -> {
                // Tapping the chip that is already selected does not reload.
                if (sort == s) return;
                sort = s;
                // Works because buildSorts added the chips in SORTS order, so child j matches
                // SORTS[j].
                for (int j = 0; j < sorts.getChildCount(); j++) sorts.getChildAt(j).setSelected(SORTS[j] == s);
                // A new order starts from the top of the list.
                load(true);
            });
            sorts.addView(chip);
        }
    }

    private void load(final boolean scrollTop) {
        final int gen = ++generation;
        OndeApp.io().execute(() -> {
            // With no active source, items stays null and the screen closes on the main thread.
            Source s = new SourceRepository(this).activeSource();
            List<VodItem> items = s == null ? null :
                    media.items(s.id, kind, categoryId, null, sort, 0);
            OndeApp.runOnMain(() -> {
                // Drops results that a newer load has replaced, and results that arrive after the
                // activity is destroyed.
                if (gen != generation || isDestroyed()) return;
                loading.setVisibility(View.GONE);
                if (items == null) {
                    finish();
                    return;
                }
                adapter.submit(items, false);
                if (scrollTop) grid.scrollToPosition(0);
                // The count is formatted with the locale's grouping, so 1234 items show as "1,234"
                // in English.
                count.setText(getString("series".equals(kind) ? R.string.series_count : R.string.movies_count,
                        NumberFormat.getIntegerInstance().format(items.size())));
                // The "__fav__" category gets its own empty-list message.
                empty.setText("__fav__".equals(categoryId)
                        ? R.string.vod_my_list_empty : R.string.empty_category);
                empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }
}
