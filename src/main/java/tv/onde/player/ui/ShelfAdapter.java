/*
 * Builds a vertical list whose optional first row is a hero card and whose other rows each hold a
 * horizontal poster list for one shelf. submit replaces everything, while updateHero and
 * shelfLoaded rebind single rows. Every position is shifted by offset(), so shelf indices line up
 * whether or not a hero is shown. Binding a shelf that has no items asks the callbacks to load it,
 * guarded by the shelf's loading flag, and shelfLoaded later rebinds that row. Each row's
 * horizontal scroll position is saved under the shelf key when the row is recycled and restored on
 * its next bind.
 */
package tv.onde.player.ui;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.onde.player.R;
import tv.onde.player.data.VodItem;
import tv.onde.player.image.ImageLoader;

/**
 * Rows of an optional hero and one horizontal shelf per entry. Shelf lists share one view pool and
 * their scroll state is kept across recycling.
 */
final class ShelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row view types; the hero can only occupy position 0, and only while hero is non-null.
     */
    static final int TYPE_HERO = 0, TYPE_SHELF = 1;

    /**
     * Hooks into the hosting screen; loadShelf is called once per shelf for as long as that
     * shelf's loading flag stays set.
     */
    interface Callbacks {
        void openItem(VodItem item);
        void playHero(VodItem item);
        void loadShelf(Shelf shelf);
        void openShelf(Shelf shelf);
    }

    static final class Hero { VodItem item; String overline, meta, plot, image; }
    static final class Shelf {
        /**
         * key names the saved scroll state, so two shelves with the same key share one position;
         * loading is the only field bindShelf changes.
         */
        final String key, title, categoryId; final int count; final boolean continueMode; boolean loading;
        /**
         * Null means not loaded yet: bindShelf shows an empty poster list and requests a load,
         * while a non-null list is shown as it is.
         */
        List<VodItem> items;
        Shelf(String key, String title, String categoryId, int count, boolean continueMode, List<VodItem> items) {
            this.key = key; this.title = title; this.categoryId = categoryId;
            this.count = count; this.continueMode = continueMode; this.items = items;
        }
    }

    private final boolean tv; private final Callbacks cb;
    /**
     * One pool shared by every inner poster list, so cards recycle across shelf rows; the cap of
     * 40 applies to inner view type 0.
     */
    private final RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
    /**
     * Survives submit, so a shelf rebuilt with the same key reopens at its old horizontal
     * position.
     */
    private final Map<String, Parcelable> scrollStates = new HashMap<>();
    private final List<Shelf> shelves = new ArrayList<>();
    private Hero hero;
    ShelfAdapter(boolean tv, Callbacks cb) { this.tv = tv; this.cb = cb; pool.setMaxRecycledViews(0, 40); }

    void submit(Hero h, List<Shelf> list) {
        hero = h; shelves.clear(); shelves.addAll(list); notifyDataSetChanged();
    }
    /**
     * Refreshes only row 0, which holds the hero when h is non-null.
     */
    void updateHero(Hero h) { hero = h; if (h != null) notifyItemChanged(0); }
    void shelfLoaded(Shelf shelf) {
        // indexOf compares by identity because Shelf has no equals, so only the instance held
        // since the last submit matches; a stale one gives -1 and is ignored. With a hero, shelf
        // index 2 maps to row 3.
        int i = shelves.indexOf(shelf);
        if (i >= 0) notifyItemChanged(offset() + i);
    }
    private int offset() { return hero != null ? 1 : 0; }

    @Override public int getItemViewType(int p) { return hero != null && p == 0 ? TYPE_HERO : TYPE_SHELF; }
    @Override public int getItemCount() { return shelves.size() + offset(); }

    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (type == TYPE_HERO) {
            View v = inf.inflate(R.layout.item_hero, parent, false);
            // Clips the card's children to its outline so the image follows the card's shape.
            v.findViewById(R.id.hero_card).setClipToOutline(true);
            return new HeroHolder(v);
        }
        ShelfHolder h = new ShelfHolder(inf.inflate(R.layout.item_shelf, parent, false));
        LinearLayoutManager lm = new LinearLayoutManager(parent.getContext(), RecyclerView.HORIZONTAL, false);
        // Lets six posters be prefetched as a shelf row scrolls into view.
        lm.setInitialPrefetchItemCount(6);
        h.list.setLayoutManager(lm); h.list.setRecycledViewPool(pool);
        h.list.setItemAnimator(null); h.list.setHasFixedSize(false);
        // Each shelf row owns one PosterAdapter, which bindShelf reuses through submit for
        // whatever shelf it shows.
        h.adapter = new PosterAdapter(tv, (item, card) -> cb.openItem(item));
        h.list.setAdapter(h.adapter);
        return h;
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // With a hero, position 1 maps to shelf 0; without one, position 0 does.
        if (holder instanceof HeroHolder) bindHero((HeroHolder) holder); else bindShelf((ShelfHolder) holder, shelves.get(pos - offset()));
    }

    @Override public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ShelfHolder) {
            ShelfHolder h = (ShelfHolder) holder;
            // Saved before the holder is handed to another shelf, keyed by the shelf it was
            // showing.
            if (h.shelf != null && h.list.getLayoutManager() != null)
                scrollStates.put(h.shelf.key, h.list.getLayoutManager().onSaveInstanceState());
        }
    }

    private void bindHero(HeroHolder h) {
        // The listeners below capture hr, so a later updateHero reaches them only after row 0 is
        // rebound.
        Hero hr = hero; if (hr == null || hr.item == null) return;
        h.overline.setText(hr.overline); h.title.setText(hr.item.name);
        h.meta.setText(hr.meta == null ? "" : hr.meta); h.meta.setVisibility(hr.meta == null || hr.meta.isEmpty() ? View.GONE : View.VISIBLE);
        h.plot.setText(hr.plot != null ? hr.plot : ""); h.plot.setVisibility(hr.plot == null || hr.plot.isEmpty() ? View.GONE : View.VISIBLE);
        String img = hr.image != null ? hr.image : hr.item.poster;
        // Skips reloading when the view's tag already equals this URL, so rebinding the same hero
        // doesn't flash; a null image always goes through.
        if (img == null || !img.equals(h.image.getTag())) {
            int w = h.itemView.getResources().getDisplayMetrics().widthPixels;
            h.image.setAlpha(0f);
            // Width is capped at 1280 pixels, so a 1920-pixel screen loads at 1280; the image
            // fades in on success and stays invisible on failure.
            ImageLoader.get().load(img, h.image, Math.min(w, 1280), ok ->
                    h.image.animate().alpha(ok ? 1f : 0f).setDuration(260L).start());
        }
        h.card.setOnClickListener(v -> cb.openItem(hr.item));
        h.play.setOnClickListener(v -> cb.playHero(hr.item));
        h.info.setOnClickListener(v -> cb.openItem(hr.item));
    }

    private void bindShelf(ShelfHolder h, Shelf s) {
        h.shelf = s; h.title.setText(s.title); boolean link = s.categoryId != null;
        // A count of zero or less leaves the label empty, and the label is hidden entirely when
        // the shelf has no category to open.
        h.more.setText(s.count > 0 ? NumberFormat.getIntegerInstance().format(s.count) : "");
        h.more.setVisibility(link ? View.VISIBLE : View.GONE);
        // The header takes D-pad focus only on TV, and only when it leads somewhere.
        h.header.setFocusable(link && tv); h.header.setClickable(link);
        h.header.setOnClickListener(link ? v -> cb.openShelf(s) : null);
        // The loading flag keeps repeated binds of an unloaded shelf from requesting it again.
        if (s.items == null) { h.adapter.submit(null, s.continueMode); if (!s.loading) { s.loading = true; cb.loadShelf(s); } }
        else h.adapter.submit(s.items, s.continueMode);
        // Falls back to the start so a recycled row doesn't keep the previous shelf's offset.
        Parcelable state = scrollStates.get(s.key);
        if (state != null && h.list.getLayoutManager() != null)
            h.list.getLayoutManager().onRestoreInstanceState(state);
        else h.list.scrollToPosition(0);
    }

    static final class HeroHolder extends RecyclerView.ViewHolder {
        final View card, play, info; final ImageView image;
        final TextView overline, title, meta, plot;
        HeroHolder(View v) {
            super(v); card = v.findViewById(R.id.hero_card); image = v.findViewById(R.id.hero_image);
            overline = v.findViewById(R.id.hero_overline); title = v.findViewById(R.id.hero_title);
            meta = v.findViewById(R.id.hero_meta); plot = v.findViewById(R.id.hero_plot);
            play = v.findViewById(R.id.hero_play); info = v.findViewById(R.id.hero_info);
        }
    }

    static final class ShelfHolder extends RecyclerView.ViewHolder {
        final View header; final TextView title, more; final RecyclerView list; Shelf shelf; PosterAdapter adapter;
        ShelfHolder(View v) {
            super(v); header = v.findViewById(R.id.shelf_header); title = v.findViewById(R.id.shelf_title);
            more = v.findViewById(R.id.shelf_more); list = v.findViewById(R.id.shelf_list);
        }
    }
}
