package tv.onde.player.ui;

import android.content.Context;

import tv.onde.player.OndeActivity;

/** SKELETON - to be replaced. */
public class ReplayActivity extends OndeActivity {
    static void start(Context context, long sourceId, String streamId, String channelName) { throw new UnsupportedOperationException("skeleton"); }
}
