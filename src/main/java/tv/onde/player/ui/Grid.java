/*
 * Lays out a poster grid whose column count follows the RecyclerView's width. fit adds an item
 * decoration that shares the gap evenly between columns. It also adds a layout listener that,
 * whenever the width changes, works out the column count and card width and hands them to the
 * layout manager and adapter. Each call adds another decoration and listener, so it should run
 * once per grid.
 */
package tv.onde.player.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.onde.player.R;

/** Responsive poster grid: as many columns as the cards fit, re-fit whenever the width changes. */
final class Grid {
    private Grid() {
    }

    static void fit(RecyclerView grid, final GridLayoutManager layout, final PosterAdapter adapter) {
        final int gap = grid.getResources().getDimensionPixelSize(R.dimen.poster_gap);
        final int cardWidth = grid.getResources().getDimensionPixelSize(R.dimen.poster_w);
        grid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect out, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == RecyclerView.NO_POSITION) return;
                int span = layout.getSpanCount();
                // Each column's left and right offsets always add up to about one gap. With gap 16
                // and 3 columns they are 0/11, 5/6 and 10/0, so two neighbouring cards always end
                // up 16 px apart.
                int column = position % span;
                out.left = gap * column / span;
                out.right = gap - gap * (column + 1) / span;
                out.bottom = gap;
            }
        });
        grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int available = (r - l) - v.getPaddingLeft() - v.getPaddingRight();
            // Skips zero width and layouts where the width did not change, such as height-only
            // changes. The first layout still runs, because the old width is 0.
            if (available <= 0 || (r - l) == (or - ol)) return;
            // At least two columns are used. With 1000 px available, gap 16 and card 150, this
            // gives (1000+16)/(150+16) = 6 columns, each (1000-5*16)/6 = 153 px wide.
            int wanted = Math.max(2, (available + gap) / (cardWidth + gap));
            int measured = (available - (wanted - 1) * gap) / wanted;
            // Posted so the RecyclerView isn't changed from inside its own layout pass.
            v.post(() -> {
                layout.setSpanCount(wanted);
                adapter.setCardWidth(measured);
            });
        });
    }
}
