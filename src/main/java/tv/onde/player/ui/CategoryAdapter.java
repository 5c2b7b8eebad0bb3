/*
 * Keeps a replaceable list of categories for a RecyclerView and inflates chip or row layouts,
 * chosen once by the constructor flag. It tracks one selected id, which starts as "__all__".
 * submit swaps in the list and the selection and refreshes every row. A tap calls setSelected,
 * which rebinds only the old and new rows, and then reports the category through the callback.
 */
package tv.onde.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import tv.onde.player.R;
import tv.onde.player.data.Category;

/**
 * Category list, shown as chips or as rows. Starts with the synthetic "All"
 * category selected.
 */
final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder> {

    interface OnSelect {
        void onSelect(@NonNull Category category);
    }

    private final List<Category> items = new ArrayList<>();
    private final boolean chips;
    private final OnSelect onSelect;
    /**
     * Compared by equals with each item's id during bind. It may name an id that is not in the
     * list, and then no row shows as selected.
     */
    @NonNull
    private String selectedId = "__all__";

    CategoryAdapter(boolean chips, @NonNull OnSelect onSelect) {
        this.chips = chips;
        this.onSelect = onSelect;
    }

    void submit(@NonNull List<Category> categories, @NonNull String selectedId) {
        items.clear();
        items.addAll(categories);
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    @NonNull
    String selectedId() {
        return selectedId;
    }

    void setSelected(@NonNull String id) {
        // Read the old index before overwriting the field. A -1 from indexOf, meaning the id is
        // not listed, skips that notify, so only rows that are present get rebound.
        int old = indexOf(selectedId);
        selectedId = id;
        if (old >= 0) notifyItemChanged(old);
        int now = indexOf(id);
        if (now >= 0) notifyItemChanged(now);
    }

    int indexOf(@NonNull String id) {
        // Linear scan where the first match wins, so a duplicated id only ever resolves to its
        // earliest row.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /** The category's own name, or a localized label for the synthetic ids. */
    static String label(@NonNull View view, @NonNull Category c) {
        // A non-empty name wins even for a synthetic id. An unknown id with no name falls through
        // and returns c.name unchanged, null or empty.
        if (c.name != null && !c.name.isEmpty()) return c.name;
        if ("__all__".equals(c.id)) return view.getContext().getString(R.string.category_all);
        if ("__fav__".equals(c.id)) {
            return view.getContext().getString(R.string.category_favorites);
        }
        if ("__none__".equals(c.id)) {
            return view.getContext().getString(R.string.category_uncategorized);
        }
        return c.name;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                chips ? R.layout.item_category_chip : R.layout.item_category, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Category c = items.get(position);
        h.name.setText(label(h.itemView, c));
        // count is null when the inflated layout has no R.id.count view; in that case the channel
        // count is simply not shown.
        if (h.count != null) {
            h.count.setText(NumberFormat.getIntegerInstance().format(c.channelCount));
        }
        h.itemView.setSelected(c.id.equals(selectedId));
        // The selection is updated before the callback so the highlight has already moved when the
        // listener runs.
        h.itemView.setOnClickListener(v -> {
            setSelected(c.id);
            onSelect.onSelect(c);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        @Nullable
        final TextView count;

        Holder(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.name);
            count = v.findViewById(R.id.count);
        }
    }
}
