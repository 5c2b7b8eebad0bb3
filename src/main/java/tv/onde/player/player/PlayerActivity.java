package tv.onde.player.player;

import android.content.Context;

import tv.onde.player.OndeActivity;

/** SKELETON - to be replaced. */
public class PlayerActivity extends OndeActivity {
    public static void startLive(Context ctx, long sourceId, String categoryId, String query, int position) { throw new UnsupportedOperationException("skeleton"); }
    public static void startLive(Context ctx, long sourceId, String categoryId, String query, int position, boolean watchNow) { throw new UnsupportedOperationException("skeleton"); }
}
