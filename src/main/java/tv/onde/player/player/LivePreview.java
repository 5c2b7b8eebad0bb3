/*
 * Runs a small live player inside a panel view and keeps the last previewed channel so it can
 * restart or hand over to the full-screen player. Each load first stops any current player, then
 * resolves the stream URL on the IO executor and builds the player back on the main thread. A
 * generation counter, bumped by every stop, lets a URL that arrives late be dropped. Playback
 * errors release the player and show the hint text in the panel.
 */
package tv.onde.player.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.Channel;
import tv.onde.player.data.Settings;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.xtream.XtreamException;

/**
 * The small player in the split panel of the wide channel screen. It remembers the channel it
 * previews, so a stopped preview can start again and a second press can open the full player.
 */
public class LivePreview {

    private static final String TAG = "OndePreview";

    /**
     * Held for the application context, the destroyed check and building the player.
     */
    private final Activity activity;
    private final PlayerView view;
    private final TextView hint;
    /**
     * Non-null only while a preview is playing; stop releases it and sets it back to null.
     */
    private ExoPlayer player;
    /** The previewed channel; kept while stopped. */
    private Channel channel;
    /** Bumped on every start and stop; a URL that arrives for an older one is dropped. */
    private int generation;

    public LivePreview(Activity activity, View panel) {
        this.activity = activity;
        view = panel.findViewById(R.id.preview_player);
        hint = panel.findViewById(R.id.preview_hint);
    }

    /** Previews c. The list context is not kept: openFull receives it again. */
    public void play(Channel c, String categoryId, String query, int position) {
        // Stored before load, so start and openFull still find the channel after a stop or a
        // failed URL.
        channel = c;
        load(c);
    }

    /** Compared by ids, since a reloaded list holds new Channel objects. */
    public boolean isShowing(Channel c) {
        return c != null && channel != null && c.sourceId == channel.sourceId
                && c.streamId.equals(channel.streamId);
    }

    public void openFull(String categoryId, String query, int position) {
        // Releases the preview before the full player starts, so two players do not play the same
        // stream.
        stop();
        PlayerActivity.startLive(activity, channel.sourceId, categoryId, query, position);
    }

    public void stop() {
        // Bumped even with no player, so a URL lookup still running for an earlier load is dropped
        // when it returns.
        generation++;
        if (player == null) return;
        // The view is detached before release so it never holds a released player.
        view.setPlayer(null);
        player.release();
        player = null;
    }

    /** Restarts the remembered channel of that source, if there is one. */
    public void start(long sourceId) {
        // Does nothing when the remembered channel belongs to another source, or when nothing was
        // previewed yet.
        if (channel != null && channel.sourceId == sourceId) load(channel);
    }

    /** Builds the URL off the main thread, then plays it. */
    private void load(Channel c) {
        // Stopping here bumps the generation, which the snapshot on the next line then captures.
        stop();
        int gen = generation;
        hint.setVisibility(View.GONE);
        // Only the application context is passed into the background task.
        Context app = activity.getApplicationContext();
        OndeApp.io().execute(() -> {
            String url = null;
            try {
                url = new SourceRepository(app).credentials(c.sourceId)
                        .liveStreamUrl(c.streamId, Players.liveExtension(app, c.sourceId));
            } catch (XtreamException e) {
                Log.w(TAG, "Credentials unavailable: " + e.getCode());
            }
            // An effectively final copy, since the lambda below cannot capture url, which is
            // assigned in the try block.
            String resolved = url;
            OndeApp.runOnMain(() -> {
                // A stop or a newer load since the lookup began changed generation; the result is
                // then stale and discarded.
                if (gen != generation || activity.isDestroyed()) return;
                // A null URL means the credentials failed to load, and only the error hint is
                // shown.
                if (resolved == null) {
                    showError();
                    return;
                }
                player = Players.live(activity, new Settings(activity));
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlayerError(PlaybackException error) {
                        Log.w(TAG, "Preview error " + error.getErrorCodeName());
                        // Stops first, which releases the player and bumps the generation.
                        stop();
                        showError();
                    }
                });
                view.setPlayer(player);
                player.setMediaItem(MediaItem.fromUri(resolved));
                player.setPlayWhenReady(true);
                player.prepare();
            });
        });
    }

    private void showError() {
        hint.setText(R.string.preview_error);
        hint.setVisibility(View.VISIBLE);
    }
}
