package tv.onde.player.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.onde.player.data.VodItem;

/** SKELETON - to be replaced. */
final class PosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    interface OnClick { void onClick(VodItem item, View card); }
    PosterAdapter(boolean tv, OnClick onClick) { throw new UnsupportedOperationException("skeleton"); }
    void submit(List<VodItem> items, boolean continueMode) { throw new UnsupportedOperationException("skeleton"); }
    void append(List<VodItem> more) { throw new UnsupportedOperationException("skeleton"); }
    void setCardWidth(int px) { throw new UnsupportedOperationException("skeleton"); }
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("skeleton"); }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { throw new UnsupportedOperationException("skeleton"); }
    @Override public int getItemCount() { throw new UnsupportedOperationException("skeleton"); }
}
