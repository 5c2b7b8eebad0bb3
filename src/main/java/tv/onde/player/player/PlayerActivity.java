/*
 * Shows one live channel full-screen and lets the remote step through the channel list it came
 * from. The static starters put the source, list filter and position into the intent. onCreate
 * reads them, and load rebuilds the list and fetches the credentials on the IO executor. The
 * player is built only once both the list is loaded and the activity is started, whichever comes
 * last. After that, tune plays the channel at position. onStop releases the player, and position
 * survives recreation through the saved state.
 */
package tv.onde.player.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.List;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.Channel;
import tv.onde.player.data.Settings;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.net.UrlRedactor;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/**
 * Full-screen live player. Plays one channel of the list the channel screen showed (a category,
 * favourites or a search) and zaps up and down through that list.
 */
public class PlayerActivity extends OndeActivity {

    private static final String TAG = "OndeLive";

    /**
     * The intent keys, which startLive writes and load reads back.
     */
    private static final String EXTRA_SOURCE = "source_id";
    private static final String EXTRA_CATEGORY = "category_id";
    private static final String EXTRA_QUERY = "query";
    private static final String EXTRA_POSITION = "position";

    /**
     * Bundle key for the position on recreation, read in onCreate before the intent's.
     */
    private static final String STATE_POSITION = "position";

    /** How long the channel bar stays up after a channel starts. */
    private static final long BAR_MS = 4_000L;

    public static void startLive(Context ctx, long sourceId, String categoryId, String query,
                                 int position) {
        // Passes false for watchNow.
        startLive(ctx, sourceId, categoryId, query, position, false);
    }

    /** {@code watchNow} comes from the panel's Watch button; playback starts the same way. */
    public static void startLive(Context ctx, long sourceId, String categoryId, String query,
                                 int position, boolean watchNow) {
        Intent intent = new Intent(ctx, PlayerActivity.class);
        intent.putExtra(EXTRA_SOURCE, sourceId);
        intent.putExtra(EXTRA_CATEGORY, categoryId);
        intent.putExtra(EXTRA_QUERY, query);
        intent.putExtra(EXTRA_POSITION, position);
        ctx.startActivity(intent);
    }

    /**
     * Bound to the main looper, so hideBar runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlayerView playerView;
    private View bar;
    /**
     * Posted after each tune to hide the channel bar; reposting restarts the delay.
     */
    private final Runnable hideBar = () -> bar.setVisibility(View.GONE);
    private TextView numberView;
    private TextView titleView;
    private TextView errorView;
    private Settings settings;
    private ExoPlayer player;

    /** Null until the list and the credentials load; initializePlayer waits for them. */
    private List<Channel> channels;
    private XtreamCredentials credentials;
    /**
     * Path extension for the stream URLs, resolved from the settings and the source in load.
     */
    private String extension;
    /** Empty until the credentials load, so redaction before then has nothing to strip. */
    private String[] secrets = new String[0];
    /**
     * Index into channels, wrapped by zap and clamped once the list loads.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        settings = new Settings(this);
        playerView = findViewById(R.id.player_view);
        bar = findViewById(R.id.ctl_top);
        numberView = findViewById(R.id.ctl_number);
        titleView = findViewById(R.id.ctl_title);
        errorView = findViewById(R.id.player_error);
        // A recreated activity keeps the channel it had zapped to.
        position = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_POSITION)
                : getIntent().getIntExtra(EXTRA_POSITION, 0);
        load();
    }

    /** Rebuilds the channel list and reads the credentials off the main thread. */
    private void load() {
        Intent intent = getIntent();
        // Without the extra, -1 is passed to the repository.
        long sourceId = intent.getLongExtra(EXTRA_SOURCE, -1);
        String categoryId = intent.getStringExtra(EXTRA_CATEGORY);
        String query = intent.getStringExtra(EXTRA_QUERY);
        OndeApp.io().execute(() -> {
            SourceRepository repo = new SourceRepository(this);
            // Database reads and the credentials lookup run off the main thread.
            List<Channel> list = repo.liveChannels(sourceId, categoryId, query);
            XtreamCredentials creds = null;
            try {
                creds = repo.credentials(sourceId);
            } catch (XtreamException e) {
                Log.w(TAG, "Credentials unavailable: " + e.getCode());
            }
            XtreamCredentials resolved = creds;
            String ext = Players.liveExtension(this, sourceId);
            OndeApp.runOnMain(() -> {
                // The activity may have gone while the IO task ran, and its views must not be
                // touched then.
                if (isDestroyed()) return;
                // Nothing to play without a channel or a way to build its URL.
                if (list.isEmpty() || resolved == null) {
                    // Closing here leaves channels null, so initializePlayer never builds a
                    // player.
                    finish();
                    return;
                }
                channels = list;
                credentials = resolved;
                extension = ext;
                // Kept for showError, which masks both values in error text.
                secrets = new String[]{resolved.username, resolved.password};
                // The position comes from a list that may have changed since.
                position = Math.max(0, Math.min(position, list.size() - 1));
                // If onStart ran before the list arrived, the player is built here.
                initializePlayer();
            });
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returns at once until load has filled channels; it rebuilds the player after each
        // onStop.
        initializePlayer();
    }

    @Override
    protected void onStop() {
        // The player is released on every stop, not only on destroy; onStart builds a fresh one at
        // the same position.
        releasePlayer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending hideBar, so it does not run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the zapped-to channel rather than the one from the intent.
        outState.putInt(STATE_POSITION, position);
    }

    private void initializePlayer() {
        // Built by whichever of onStart and load finishes last.
        if (player != null || channels == null) return;
        player = Players.live(this, settings);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                showError(error);
            }
        });
        playerView.setPlayer(player);
        tune();
    }

    private void releasePlayer() {
        if (player == null) return;
        // Detaches the view before the release, as in LivePreview.stop.
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /** Plays the channel at position and shows its number and name. */
    private void tune() {
        // In range because load clamped position and zap wraps it with floorMod.
        Channel c = channels.get(position);
        // A number of 0 or less leaves the number field empty.
        numberView.setText(c.number > 0 ? String.valueOf(c.number) : "");
        titleView.setText(c.name);
        bar.setVisibility(View.VISIBLE);
        // Cancelling first means fast zapping hides the bar 4 seconds after the last channel, not
        // the first.
        handler.removeCallbacks(hideBar);
        handler.postDelayed(hideBar, BAR_MS);
        // Clears a previous channel's error before the new one starts.
        errorView.setVisibility(View.GONE);
        // The credentials build the URL, which carries the user name and password.
        player.setMediaItem(MediaItem.fromUri(credentials.liveStreamUrl(c.streamId, extension)));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /** Moves through the list by step, wrapping around at either end. */
    private void zap(int step) {
        // A null player means the list is not loaded yet or the activity is stopped, so the keys
        // do nothing.
        if (player == null) return;
        // floorMod wraps negatives too: with 5 channels, position 0 and step -1 give 4, and
        // position 4 and step 1 give 0.
        position = Math.floorMod(position + step, channels.size());
        tune();
    }

    /** Up and channel-up go to the next channel of the list, down and channel-down back. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that are handled return true; all others go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                zap(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                zap(-1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void showError(PlaybackException error) {
        Throwable cause = error.getCause();
        // The HTTP status is known only when the cause is an invalid response code; otherwise it
        // is 0.
        int http = cause instanceof HttpDataSource.InvalidResponseCodeException
                ? ((HttpDataSource.InvalidResponseCodeException) cause).responseCode : 0;
        // 4xxx are decoding errors.
        int text = http == 401 || http == 403 ? R.string.player_error_auth
                : error.errorCode >= 4000 && error.errorCode < 5000
                ? R.string.player_error_unsupported : R.string.player_error_network;
        // The stream URL carries the user name and password in its path.
        String message = UrlRedactor.redact(
                String.valueOf(cause != null ? cause.getMessage() : error.getMessage()), secrets);
        Log.w(TAG, "Playback error " + error.getErrorCodeName() + " " + message);
        // The error code name fills the format argument of the chosen string, and the masked
        // message goes on the line below.
        errorView.setText(getString(text, error.getErrorCodeName()) + "\n" + message);
        errorView.setVisibility(View.VISIBLE);
    }
}
