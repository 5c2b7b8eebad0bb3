package tv.onde.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.onde.player.R;
import tv.onde.player.data.Channel;
import tv.onde.player.epg.EpgFormat;
import tv.onde.player.epg.EpgStore;
import tv.onde.player.image.ImageLoader;
import tv.onde.player.xtream.Programme;

/**
 * Channel list. Tiles carry the channel number, name, logo (with initials as a
 * fallback), replay and favorite markers, and the Now / Next guide lines.
 */
final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {

    interface OnClick {
        void onClick(int position);
    }

    interface OnFocus {
        void onFocus(int position);
    }

    interface OnLongClick {
        void onLongClick(int position);
    }

    private final List<Channel> items = new ArrayList<>();
    /**
     * Stream-id → adapter position, rebuilt with the list on {@link #submit}. Lets
     * {@link #onEpgUpdated} resolve a streamId to its tile without rescanning the list.
     */
    private final Map<String, Integer> positions = new HashMap<>();
    private final EpgStore epg;
    private final OnClick onClick;
    private final OnLongClick onLongClick;
    // Tile shown as selected regardless of focus, or none.
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnFocus onFocus;
    private boolean showCategory;
    // "Next" line setting as passed in; setCompact may turn it off.
    private final boolean showNextDefault;
    private boolean showNext;
    // False while the guide is hidden — no EPG peek or request.
    private boolean epgEnabled = true;
    private int logoPx;

    // A payload-only rebind for EPG data: swap just the guide text without
    // re-running the logo bind or re-wiring the tile's listeners.
    static final Object PAYLOAD_EPG = new Object();

    ChannelAdapter(@NonNull EpgStore epg, boolean showNext,
                   @NonNull OnClick onClick, @NonNull OnLongClick onLongClick) {
        this.epg = epg;
        this.showNextDefault = showNext;
        this.showNext = showNext;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        // Stable ids come from rowId, so rowId must be unique within the submitted list.
        setHasStableIds(true);
    }

    /** Suppresses the "Next" line in compact mode; restores the default otherwise. */
    void setCompact(boolean compact) {
        // Compact mode forces Next off. Leaving compact restores the constructor setting; a full
        // rebind happens only when the result changes.
        boolean show = showNextDefault && !compact;
        if (show == showNext) return;
        showNext = show;
        notifyDataSetChanged();
    }

    void setOnFocus(@Nullable OnFocus onFocus) {
        this.onFocus = onFocus;
    }

    void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // A selection change uses the EPG payload; that path also sets the selected state, so
        // logos and listeners are not rebound. Positions outside the list are skipped.
        if (old >= 0 && old < items.size()) notifyItemChanged(old, PAYLOAD_EPG);
        if (position >= 0 && position < items.size()) notifyItemChanged(position, PAYLOAD_EPG);
    }

    void submit(@NonNull List<Channel> channels, boolean showCategory) {
        this.showCategory = showCategory;
        items.clear();
        items.addAll(channels);
        positions.clear();
        // Keyed by streamId alone; if a streamId repeats, the later position wins, and only that
        // tile refreshes on a single-stream update.
        for (int i = 0; i < items.size(); i++) positions.put(items.get(i).streamId, i);
        notifyDataSetChanged();
    }

    // Rebind after Now/Next data arrives. Payload-only: the logo, title, and
    // listeners stay; only the guide strip {@link #bindEpg} swaps in. A null
    // streamId means any data may have changed — rebind every tile's guide.
    void onEpgUpdated(long sourceId, @Nullable String streamId) {
        if (streamId == null) {
            if (!items.isEmpty()) notifyItemRangeChanged(0, items.size(), PAYLOAD_EPG);
            return;
        }
        Integer pos = positions.get(streamId);
        // The map ignores sourceId, so the tile is refreshed only when its channel belongs to the
        // updated source.
        if (pos != null && pos < items.size()
                && items.get(pos).sourceId == sourceId) {
            notifyItemChanged(pos, PAYLOAD_EPG);
        }
    }

    // Guide toggle: rebinds the tiles so the guide strip redraws immediately
    // (bindEpg checks this flag).
    void setEpgEnabled(boolean enabled) {
        if (enabled == epgEnabled) return;
        epgEnabled = enabled;
        notifyDataSetChanged();
    }

    @NonNull
    List<Channel> items() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).rowId;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Logo size is read once from the first parent and reused for every tile.
        if (logoPx == 0) {
            logoPx = parent.getResources().getDimensionPixelSize(R.dimen.logo_box_w);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_tile, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position,
                                 @NonNull List<Object> payloads) {
        // EPG-only payload: redraw the guide strip + selected state and skip the
        // logo/title rebuild and the listener wiring below.
        if (!payloads.isEmpty() && payloads.get(0) == PAYLOAD_EPG) {
            bindEpg(h, items.get(position));
            h.itemView.setSelected(position == selectedPosition);
            return;
        }
        super.onBindViewHolder(h, position, payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Channel c = items.get(position);
        // Numbers of zero or below show as blank.
        h.number.setText(c.number > 0 ? String.valueOf(c.number) : "");
        h.name.setText(c.name);
        // Replay availability marker.
        h.replay.setVisibility(c.hasArchive ? View.VISIBLE : View.GONE);
        // Favorite marker.
        h.favorite.setVisibility(c.favorite ? View.VISIBLE : View.GONE);
        bindEpg(h, c);
        h.initials.setText(initials(c.name));
        // Initials show until the loader reports. INVISIBLE on success keeps their space so the
        // tile layout does not shift.
        h.initials.setVisibility(View.VISIBLE);
        ImageLoader.get().load(c.logoUrl, h.logo, logoPx, ok ->
                h.initials.setVisibility(ok ? View.INVISIBLE : View.VISIBLE));
        h.itemView.setOnClickListener(v -> {
            // The position is read at click time; the bound position goes stale once items move.
            int p = h.getBindingAdapterPosition();
            if (p != RecyclerView.NO_POSITION) onClick.onClick(p);
        });
        h.itemView.setSelected(position == selectedPosition);
        h.itemView.setOnFocusChangeListener((v, has) -> {
            int p = h.getBindingAdapterPosition();
            if (has && onFocus != null && p != RecyclerView.NO_POSITION) onFocus.onFocus(p);
        });
        h.itemView.setOnLongClickListener(v -> {
            int p = h.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return false;
            onLongClick.onLongClick(p);
            return true;
        });
    }

    /**
     * Fills the Now (and, if enabled, Next) programme info for a tile from the
     * shared {@link EpgStore}: shows what is cached and requests the channel's
     * programmes.
     */
    private void bindEpg(@NonNull Holder h, @NonNull Channel c) {
        long nowMs = System.currentTimeMillis();

        // Now / on-air block. Without a current programme, the category name shows
        // in its place when categories are shown.
        //
        // While the guide is hidden we skip the EpgStore entirely — no peek, no request.
        List<Programme> programmes = epgEnabled ? epg.peek(c.sourceId, c.streamId) : null;
        if (epgEnabled) epg.request(c.sourceId, c.streamId, c.epgId);
        Programme now = EpgStore.current(programmes, nowMs);
        if (now != null) {
            h.subtitle.setText(now.title);
            h.subtitle.setTextColor(h.colorNow);
            h.subtitle.setVisibility(View.VISIBLE);
            h.progress.setProgress(now.progress(nowMs));
            h.progress.setVisibility(View.VISIBLE);
        } else {
            boolean showLabel = showCategory
                    && c.categoryName != null && !c.categoryName.isEmpty();
            h.subtitle.setTextColor(h.colorCategory);
            // INVISIBLE rather than GONE keeps the subtitle's height, so tiles with and without a
            // label line up.
            h.subtitle.setVisibility(showLabel ? View.VISIBLE : View.INVISIBLE);
            if (showLabel) h.subtitle.setText(c.categoryName);
            h.progress.setVisibility(View.INVISIBLE);
        }

        // Layouts without a Next box stop after the Now line.
        if (h.nextBox == null) return;
        Programme next = EpgStore.next(programmes, nowMs);
        // Next shows only when enabled and a next programme is known. Otherwise the box is
        // INVISIBLE while something is on air, or GONE.
        if (showNext && next != null) {
            h.nextTime.setText(h.itemView.getContext().getString(R.string.epg_next_at,
                    EpgFormat.startLabel(h.itemView.getContext(), next.startMs, nowMs)));
            h.nextTitle.setText(next.title);
            h.nextBox.setVisibility(View.VISIBLE);
        } else {
            // Keep the slot when a programme is on air so the tile height stays stable.
            h.nextBox.setVisibility(showNext && now != null
                    ? View.INVISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fallback logo text: the first letters of up to two words of the name,
     * upper-cased.
     */
    static String initials(@Nullable String name) {
        if (name == null) return "";
        // Anything other than letters, digits and spaces becomes a space, so punctuation splits
        // words: "A&E" gives "AE", and "Canal+ (FR)" gives "CF".
        String clean = name.replaceAll("[^\\p{L}\\p{N} ]", " ").trim();
        if (clean.isEmpty()) return "";
        String[] parts = clean.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // At most two code points, so "BBC One HD" gives "BO".
            if (sb.length() >= 2) break;
            // codePointAt keeps a character outside the BMP whole instead of taking half a
            // surrogate pair.
            sb.appendCodePoint(p.codePointAt(0));
        }
        // ROOT locale keeps upper-casing the same whatever the device language.
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView name;
        final TextView initials;
        final TextView replay;
        final ImageView logo;
        final TextView subtitle;
        final ImageView favorite;
        final ProgressBar progress;
        @Nullable
        final View nextBox;
        @Nullable
        final TextView nextTime;
        @Nullable
        final TextView nextTitle;
        final int colorNow;
        final int colorCategory;

        Holder(@NonNull View v) {
            super(v);
            number = v.findViewById(R.id.number);
            name = v.findViewById(R.id.name);
            initials = v.findViewById(R.id.initials);
            replay = v.findViewById(R.id.replay);
            logo = v.findViewById(R.id.logo);
            subtitle = v.findViewById(R.id.subtitle);
            favorite = v.findViewById(R.id.favorite);
            progress = v.findViewById(R.id.now_progress);
            nextBox = v.findViewById(R.id.next_box);
            nextTime = v.findViewById(R.id.next_time);
            nextTitle = v.findViewById(R.id.next_title);
            // Colours are resolved once per holder, not on every EPG rebind.
            colorNow = v.getContext().getColor(R.color.onde_text_secondary);
            colorCategory = v.getContext().getColor(R.color.onde_text_tertiary);
        }
    }
}
