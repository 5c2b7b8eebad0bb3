/*
 * Binds VodItem posters into fixed-width cards for horizontal shelves or measured grids. submit
 * replaces the list and sets continue mode, and append adds pages at the end. setCardWidth
 * switches from the default width with a trailing gap to the grid's width without a gap. Every
 * bind sets the size, the progress and the subtitle again, because holders are recycled between
 * lists. ImageLoader hides the name fallback once a poster loads.
 */
package tv.onde.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.onde.player.R;
import tv.onde.player.data.VodItem;
import tv.onde.player.image.ImageLoader;

/**
 * Poster cards for a shelf or a grid. In continue mode each card also shows its progress and the
 * episode line.
 */
final class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.Holder> {

    /**
     * The card view is passed too, for callers that need the pressed view.
     */
    interface OnClick { void onClick(VodItem item, View card); }

    private final boolean tv;
    private final OnClick onClick;
    private final List<VodItem> items = new ArrayList<>();
    /**
     * Applies to the whole list until the next submit; append leaves it unchanged.
     */
    private boolean continueMode;
    /**
     * 0 until a grid measures its columns. Cards then keep @dimen/poster_w and a gap after them,
     * since shelves have no decoration of their own.
     */
    private int cardWidth;

    PosterAdapter(boolean tv, OnClick onClick) {
        this.tv = tv;
        this.onClick = onClick;
    }

    /** Null items mean the list is not loaded yet and shows no cards. */
    void submit(List<VodItem> list, boolean continueMode) {
        items.clear();
        // Items are copied into the adapter's own list; the caller's list is not kept.
        if (list != null) items.addAll(list);
        this.continueMode = continueMode;
        notifyDataSetChanged();
    }

    /**
     * Keeps the current mode and reports only the new range, so bound cards are not rebound.
     */
    void append(List<VodItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    /** Cards this wide from now on; the grid's decoration provides the gaps. */
    void setCardWidth(int px) {
        // Ignores an unchanged width, so repeated layouts do not rebind every card.
        if (px == cardWidth) return;
        cardWidth = px;
        // All cards are rebound, because each bind reads cardWidth.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poster, parent, false);
        // Clips the poster to the frame's rounded outline.
        v.findViewById(R.id.poster_frame).setClipToOutline(true);
        // On TV the focused card grows a little, as the remote has no pointer.
        if (tv) Ui.scaleOnFocus(v, 1.06f);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        VodItem item = items.get(position);
        int gap = h.itemView.getResources().getDimensionPixelSize(R.dimen.poster_gap);
        // Example: when a grid sets 240 px, cards are 240 px wide with no margin; before that,
        // poster_w applies with a poster_gap margin.
        int width = cardWidth > 0 ? cardWidth
                : h.itemView.getResources().getDimensionPixelSize(R.dimen.poster_w);
        // Set on every bind: holders move between shelves and grids through the shared pool.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) h.itemView.getLayoutParams();
        lp.width = width;
        lp.setMarginEnd(cardWidth > 0 ? 0 : gap);
        // Posters are 2:3.
        h.frame.getLayoutParams().height = width * 3 / 2;
        // Set back after the changes so the new width and margin take effect.
        h.itemView.setLayoutParams(lp);

        h.title.setText(item.name);
        h.fallback.setText(item.name);
        String rating = VodText.rating(item.rating);
        // The star and the rating are hidden when VodText returns null.
        h.rating.setText(rating == null ? "" : "★ " + rating);
        h.rating.setVisibility(rating == null ? View.GONE : View.VISIBLE);

        // Progress and the episode line belong to continue mode only; both are reset otherwise,
        // since a card recycled from the continue shelf may still carry them.
        int progress = continueMode ? item.progress() : 0;
        h.progress.setProgress(progress);
        h.progress.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        boolean sub = continueMode && item.subtitle != null && !item.subtitle.isEmpty();
        h.sub.setText(sub ? item.subtitle : "");
        h.sub.setVisibility(sub ? View.VISIBLE : View.GONE);

        // The name stands in for the poster until the image arrives, and stays if it never does.
        h.fallback.setVisibility(View.VISIBLE);
        // The callback shows or hides the fallback name depending on whether the image loaded.
        ImageLoader.get().load(item.poster, h.image, width, ok ->
                h.fallback.setVisibility(ok ? View.INVISIBLE : View.VISIBLE));

        // The listener captures this position's item, so a rebound holder calls back with its new
        // item.
        h.itemView.setOnClickListener(v -> onClick.onClick(item, v));
    }

    /**
     * Looks up each view once, when the holder is created.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final View frame; final ImageView image; final TextView fallback, title, sub, rating;
        final ProgressBar progress;
        Holder(View v) {
            super(v); frame = v.findViewById(R.id.poster_frame); image = v.findViewById(R.id.poster_image);
            fallback = v.findViewById(R.id.poster_fallback); title = v.findViewById(R.id.poster_title);
            sub = v.findViewById(R.id.poster_sub); rating = v.findViewById(R.id.poster_rating);
            progress = v.findViewById(R.id.poster_progress);
        }
    }
}
