package tv.onde.player.player;

import android.app.Activity;
import android.view.View;

import tv.onde.player.data.Channel;

/** SKELETON - to be replaced. */
public class LivePreview {
    public LivePreview(Activity activity, View panel) { throw new UnsupportedOperationException("skeleton"); }
    public void play(Channel c, String categoryId, String query, int position) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isShowing(Channel c) { throw new UnsupportedOperationException("skeleton"); }
    public void openFull(String categoryId, String query, int position) { throw new UnsupportedOperationException("skeleton"); }
    public void stop() { throw new UnsupportedOperationException("skeleton"); }
    public void start(long sourceId) { throw new UnsupportedOperationException("skeleton"); }
}
