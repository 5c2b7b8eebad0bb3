/*
 * Plays one or more on-demand streams from a single source in one ExoPlayer playlist. Launch
 * helpers pack IDs, titles and extensions into the intent; onCreate unpacks them; an optional
 * resume prompt comes next; then prepareItems resolves credentials on the IO pool and turns them
 * into media items. initializePlayer only runs once items are loaded, and it is re-run from
 * onStart after onStop has released the player. Two main-thread tickers share the handler: one
 * saves progress every ten seconds and one drives the next-episode card. Position tracking keeps
 * the outgoing item's last position so that each transition, stop or end saves it under the right
 * stream ID.
 */
package tv.onde.player.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.data.Settings;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.net.UrlRedactor;
import tv.onde.player.ui.Report;
import tv.onde.player.ui.Ui;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/**
 * VOD player for movies, series episodes and catch-up replays, built on
 * ExoPlayer. Keeps resume bookmarks, saves progress, offers a zoom toggle
 * and pinch zoom, a next-episode countdown card and hold-to-scrub keys.
 */
public class VodPlayerActivity extends OndeActivity {

    private static final String TAG = "OndeVod";

    /**
     * Intent extra keys; ids, titles and exts are parallel arrays indexed by playlist position.
     */
    private static final String EXTRA_SOURCE = "source_id";
    private static final String EXTRA_KIND = "kind";
    private static final String EXTRA_IDS = "ids";
    private static final String EXTRA_TITLES = "titles";
    private static final String EXTRA_EXTS = "exts";
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_START = "start_ms";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_POSTER = "poster";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_SERIES = "series_id";

    static final String KIND_REPLAY = "replay";

    /**
     * Saved-state keys that restore the playlist index and position after recreation, so they win
     * over the intent extras.
     */
    private static final String STATE_INDEX = "index";
    private static final String STATE_POSITION = "position";

    private static final String PREFS = "player";
    private static final String PREF_ZOOM = "zoom";

    /**
     * Countdown window: the next-episode card appears once this many seconds or fewer remain in
     * the current episode.
     */
    private static final int NEXT_UP_SECONDS = 10;

    /**
     * Builds a one-item playlist; no index extra is written, so onCreate falls back to index 0.
     */
    public static void startMovie(Context context, long sourceId, String streamId,
                                  String name, String poster, String ext, long startMs) {
        Intent intent = new Intent(context, VodPlayerActivity.class);
        intent.putExtra(EXTRA_SOURCE, sourceId);
        intent.putExtra(EXTRA_KIND, "movie");
        intent.putExtra(EXTRA_IDS, new String[]{streamId});
        intent.putExtra(EXTRA_TITLES, new String[]{name});
        intent.putExtra(EXTRA_EXTS, new String[]{ext});
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_POSTER, poster);
        intent.putExtra(EXTRA_START, startMs);
        context.startActivity(intent);
    }

    /**
     * The three arrays must have the same length as ids; onCreate replaces titles or exts with
     * null-filled arrays when their lengths differ. Index selects the episode to start on.
     */
    public static void startEpisodes(Context context, long sourceId, String seriesId,
                                     String seriesName, String poster, String[] ids,
                                     String[] titles, String[] exts, int index,
                                     long startMs) {
        Intent intent = new Intent(context, VodPlayerActivity.class);
        intent.putExtra(EXTRA_SOURCE, sourceId);
        intent.putExtra(EXTRA_KIND, "episode");
        intent.putExtra(EXTRA_IDS, ids);
        intent.putExtra(EXTRA_TITLES, titles);
        intent.putExtra(EXTRA_EXTS, exts);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_START, startMs);
        intent.putExtra(EXTRA_NAME, seriesName);
        intent.putExtra(EXTRA_POSTER, poster);
        intent.putExtra(EXTRA_SERIES, seriesId);
        context.startActivity(intent);
    }

    /**
     * A catch-up replay: a single item played straight from the given URL,
     * with the title as the heading and the subtitle as the item title.
     */
    public static void startReplay(Context context, long sourceId, String programme,
                                   String channel, String url) {
        // The single ID is the literal replay kind and the extension is "ts"; prepareItems ignores
        // both and uses the URL extra instead.
        Intent intent = new Intent(context, VodPlayerActivity.class);
        intent.putExtra(EXTRA_SOURCE, sourceId);
        intent.putExtra(EXTRA_KIND, KIND_REPLAY);
        intent.putExtra(EXTRA_IDS, new String[]{KIND_REPLAY});
        intent.putExtra(EXTRA_TITLES, new String[]{channel});
        intent.putExtra(EXTRA_EXTS, new String[]{"ts"});
        intent.putExtra(EXTRA_NAME, programme);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    private boolean isReplay() {
        return KIND_REPLAY.equals(kind);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private long sourceId;
    private String kind;
    private String[] ids;
    private String[] titles;
    private String[] exts;
    private String name;
    private String poster;
    private String seriesId;
    private long startPosition;
    private boolean resumeAnnounced;
    /**
     * Username and password are kept so they can be redacted from playback error messages before
     * logging; the array stays empty until credentials resolve.
     */
    private String[] secrets = new String[0];
    private int index;
    /**
     * Set once media items are built; initializePlayer does nothing until then, so an early
     * onStart cannot create a player with an empty playlist.
     */
    private boolean loaded;

    private PlayerView playerView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView toastView;
    private TextView errorView;
    private View nextButton;
    private View nextUpView;
    private TextView nextUpTitle;
    /**
     * Set by the card's cancel button and cleared on every item transition, so a cancel only
     * covers the current episode.
     */
    private boolean nextUpCancelled;
    private Settings settings;
    private boolean zoom;
    private ScaleGestureDetector pinch;

    /**
     * Polls every 250 ms for as long as a player exists. It reposts before any other check, so
     * every early return still keeps it alive; only a released (null) player stops it, and
     * initializePlayer posts it again.
     */
    private final Runnable nextUpTick = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            handler.postDelayed(this, 250L);
            if (!isEpisode() || !settings.autoplayNext() || !player.hasNextMediaItem()
                    || nextUpCancelled) {
                hideNextUp();
                return;
            }
            long duration = player.getDuration();
            if (duration == C.TIME_UNSET || duration <= 0) {
                return;
            }
            // Math.ceil rounds up, so 9,200 ms left reads as 10 and shows the card, while 10,001
            // ms reads as 11 and hides it.
            long remaining = Math.max(0, duration - player.getCurrentPosition());
            int seconds = (int) Math.ceil(remaining / 1000.0);
            if (seconds > NEXT_UP_SECONDS) {
                hideNextUp();
                return;
            }
            // Episodes pause at the end of each item, leaving the position at the duration;
            // remaining time then rounds to 0 and this branch starts the next item.
            if (seconds <= 0 || player.getPlaybackState()
                    == Player.STATE_ENDED) {
                playNextNow();
                return;
            }
            showNextUp(seconds);
        }
    };

    private ExoPlayer player;
    private final List<MediaItem> items = new ArrayList<>();
    /**
     * Count of automatic retries for the current item; reset on READY and on every item
     * transition.
     */
    private int retries;

    /** Last position and duration captured from the tracked item. */
    private long trackedPosition;
    /**
     * Only meaningful while trackedIndex matches the player's current item; see track.
     */
    private long trackedDuration;
    /**
     * -1 means no item is tracked yet; saveProgress skips while it is out of range.
     */
    private int trackedIndex = -1;

    private static final int MAX_RETRIES = 3;
    private static final long SEEK_MS = 10_000L;
    private static final long SCRUB_COMMIT_MS = 1_200L;
    private static final long SAVE_EVERY_MS = 10_000L;
    private static final long TOAST_MS = 2_200L;

    /** Pending scrub position; held-key taps collapse into one seek. */
    private long scrubTarget = -1L;
    /**
     * Held as one Runnable instance so removeCallbacks can cancel the exact pending commit.
     */
    private final Runnable commitScrub = this::commitScrub;

    /**
     * Captures the position first because saveProgress only reads the tracked fields, never the
     * player.
     */
    private final Runnable saveTick = new Runnable() {
        @Override
        public void run() {
            track();
            saveProgress(false);
            handler.postDelayed(this, SAVE_EVERY_MS);
        }
    };
    /**
     * Fades the toast out over 200 ms and sets it GONE when the fade ends; showToast cancels this
     * animation when it re-shows the toast.
     */
    private final Runnable hideToast = () -> toastView.animate().alpha(0f).setDuration(200L)
            .withEndAction(() -> toastView.setVisibility(View.GONE)).start();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);

        settings = new Settings(this);
        playerView = findViewById(R.id.player_view);
        toastView = findViewById(R.id.player_toast);
        errorView = findViewById(R.id.player_error);
        titleView = playerView.findViewById(R.id.vctl_title);
        subtitleView = playerView.findViewById(R.id.vctl_subtitle);
        nextButton = playerView.findViewById(R.id.vctl_next);

        Intent intent = getIntent();
        // -1 when the extra is missing; it is passed unchanged to the repositories.
        sourceId = intent.getLongExtra(EXTRA_SOURCE, -1);
        kind = intent.getStringExtra(EXTRA_KIND);
        ids = intent.getStringArrayExtra(EXTRA_IDS);
        titles = intent.getStringArrayExtra(EXTRA_TITLES);
        exts = intent.getStringArrayExtra(EXTRA_EXTS);
        name = intent.getStringExtra(EXTRA_NAME);
        poster = intent.getStringExtra(EXTRA_POSTER);
        seriesId = intent.getStringExtra(EXTRA_SERIES);
        // Without IDs or a kind there is nothing to play or save against.
        if (ids == null || ids.length == 0 || kind == null) {
            finish();
            return;
        }
        if (titles == null || titles.length != ids.length) {
            titles = new String[ids.length];
        }
        if (exts == null || exts.length != ids.length) {
            exts = new String[ids.length];
        }

        index = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_INDEX)
                : intent.getIntExtra(EXTRA_INDEX, 0);
        // Clamps a stale or bad index into range: with 5 IDs, 7 becomes 4 and -2 becomes 0.
        index = Math.max(0, Math.min(index, ids.length - 1));
        startPosition = savedInstanceState != null
                ? savedInstanceState.getLong(STATE_POSITION)
                : intent.getLongExtra(EXTRA_START, 0L);
        // On a fresh launch with resume turned off, any start offset from the caller is dropped; a
        // restored position is still kept.
        if (savedInstanceState == null && !settings.resumePlayback()) {
            startPosition = 0;
        }
        // After recreation the user already chose, so no resume toast is shown again.
        resumeAnnounced = savedInstanceState != null;

        setupFullscreen();
        setupControls();
        hideSystemBars();
        // Replays and restored instances skip the bookmark prompt and go straight to building
        // items.
        if (savedInstanceState == null && settings.resumePlayback() && !isReplay()) {
            askResumeThenPrepare();
        } else {
            prepareItems();
        }
    }

    /**
     * Loads the saved bookmark off the main thread and, if there is one of at
     * least 30 seconds, asks whether to resume from it or start over.
     */
    private void askResumeThenPrepare() {
        // Read on the main thread before the async hop so the lookup uses the index in effect now.
        String streamId = ids[index];
        OndeApp.io().execute(() -> {
            long[] found = new MediaRepository(getApplicationContext())
                    .progress(sourceId, kind, streamId);
            OndeApp.runOnMain(() -> {
                // The activity may have closed while the lookup ran; its views must not be touched
                // then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Bookmarks below the repository's minimum count as none and start from zero
                // without asking.
                long resume = found[0] >= MediaRepository.MIN_RESUME_MS ? found[0] : 0L;
                if (resume == 0) {
                    startPosition = 0;
                    resumeAnnounced = true;
                    prepareItems();
                    return;
                }
                // The choice itself acknowledges the resume, so announceResume later shows no
                // second toast.
                resumeAnnounced = true;
                // Option 0 resumes at the bookmark and option 1 restarts; the dismiss callback
                // closes the player.
                Report.choice(this, getString(R.string.resume_title),
                        new String[]{getString(R.string.resume_from, clock(resume)),
                                getString(R.string.resume_restart)},
                        choice -> {
                            startPosition = choice == 0 ? resume : 0;
                            prepareItems();
                        }, this::finish);
            });
        });
    }

    /**
     * Episode mode drives titles, the next button, the next-up card and pausing between items.
     */
    private boolean isEpisode() {
        return "episode".equals(kind);
    }

    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Lets video draw into the cutout area; the insets listener below pads the controls
            // back out of it.
            attrs.layoutInDisplayCutoutMode =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }

        // Phones play in landscape.
        boolean phone = getResources().getConfiguration().smallestScreenWidthDp < 600
                && !Ui.isTv(this);
        if (phone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        View top = playerView.findViewById(R.id.vctl_top);
        View bottom = playerView.findViewById(R.id.vctl_bottom);
        float density = getResources().getDisplayMetrics().density;
        // Pads the top and bottom control bars by fixed dp plus the cutout's safe insets. At
        // density 2.75 with a 90 px left cutout, the top bar's left padding is round(44) + 90 =
        // 134 px. Insets are returned unconsumed, so child views still receive them.
        findViewById(R.id.player_root).setOnApplyWindowInsetsListener((v, insets) -> {
            int cutoutLeft = 0;
            int cutoutTop = 0;
            int cutoutRight = 0;
            int cutoutBottom = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                cutoutLeft = insets.getDisplayCutout().getSafeInsetLeft();
                cutoutTop = insets.getDisplayCutout().getSafeInsetTop();
                cutoutRight = insets.getDisplayCutout().getSafeInsetRight();
                cutoutBottom = insets.getDisplayCutout().getSafeInsetBottom();
            }
            if (top != null) {
                top.setPadding(Math.round(16 * density) + cutoutLeft, Math.round(16 * density) + cutoutTop,
                        Math.round(16 * density) + cutoutRight, 0);
            }
            if (bottom != null) {
                bottom.setPadding(Math.round(20 * density) + cutoutLeft, 0,
                        Math.round(20 * density) + cutoutRight, Math.round(18 * density) + cutoutBottom);
            }
            return insets;
        });

        // The zoom preference is read before the first frame without a toast, so a relaunch keeps
        // the user's last choice silently.
        zoom = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ZOOM, false);
        applyZoom(false);
        pinch = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // Running product of scale factors across one gesture; reset when each pinch
                    // begins.
                    private float total = 1f;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        total = 1f;
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        total *= detector.getScaleFactor();
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // An 8% dead zone either way: a spread past 1.08× turns zoom on, a squeeze
                        // below 0.92× turns it off, and anything between changes nothing.
                        if (total > 1.08f && !zoom) {
                            setZoom(true);
                        } else if (total < 0.92f && zoom) {
                            setZoom(false);
                        }
                    }
                });
    }

    /** Configures the shared control bar for VOD playback. */
    private void setupControls() {
        // Playlist moves use the custom next button below; the stock previous and next buttons
        // stay hidden.
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(true);
        playerView.setShowRewindButton(true);

        playerView.findViewById(R.id.vctl_back).setOnClickListener(v -> finish());
        playerView.findViewById(R.id.vctl_aspect).setOnClickListener(
                v -> setZoom(!zoom));
        playerView.findViewById(R.id.vctl_report).setOnClickListener(v -> {
            // Report the episode actually on screen, not the opener's index.
            int current = player != null ? player.getCurrentMediaItemIndex() : index;
            // Falls back to the first entry if the player reports no valid item.
            if (current < 0 || current >= ids.length) {
                current = 0;
            }
            // For episodes the name reads "Series · Episode", with either part left out when null.
            String reportName = isEpisode()
                    ? (name != null ? name + " · " : "")
                            + (titles[current] != null ? titles[current] : "")
                    : name;
            Report.show(this, isEpisode() ? 2 : 1,
                    reportName, null, lastError);
        });
        // The position is captured before the seek, because the seek's transition saves progress
        // for the outgoing episode.
        nextButton.setOnClickListener(v -> {
            if (player != null && player.hasNextMediaItem()) {
                track();
                player.seekToNextMediaItem();
            }
        });
    }

    private void setZoom(boolean value) {
        zoom = value;
        // Persisted so setupFullscreen restores the same mode next time.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_ZOOM, zoom).apply();
        applyZoom(true);
    }

    private void applyZoom(boolean announce) {
        // ZOOM fills the view and crops the edges; FIT letterboxes the whole frame.
        playerView.setResizeMode(zoom
                ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        if (announce) {
            showToast(getString(zoom ? R.string.aspect_zoom : R.string.aspect_fit));
        }
    }

    /** Build the item URLs off the main thread, then bring the player up. */
    private void prepareItems() {
        // The credentials lookup may block, so it runs on the IO pool; the items are built back on
        // the main thread, where the player lives.
        OndeApp.io().execute(() -> {
            XtreamCredentials credentials = null;
            try {
                credentials = new SourceRepository(this).credentials(sourceId);
            } catch (XtreamException e) {
                // Only the error code is logged, which keeps credentials out of the log.
                Log.w(TAG, "Credentials unavailable: " + e.getCode());
            }
            XtreamCredentials resolved = credentials;
            OndeApp.runOnMain(() -> {
                // The activity may have been destroyed while credentials loaded.
                if (isDestroyed()) {
                    return;
                }
                // Without credentials no stream URL can be built, so the player closes.
                if (resolved == null) {
                    finish();
                    return;
                }
                secrets = new String[]{resolved.username, resolved.password};
                items.clear();
                // One item per ID, in array order, so playlist indexes match the ids, titles and
                // exts indexes used everywhere else.
                for (int i = 0; i < ids.length; i++) {
                    String url;
                    if (isReplay()) {
                        // The replay URL comes with the intent
                        url = getIntent().getStringExtra(EXTRA_URL);
                    } else if (isEpisode()) {
                        url = resolved.episodeUrl(ids[i], exts[i]);
                    } else {
                        url = resolved.movieUrl(ids[i], exts[i]);
                    }
                    // The media ID is the stream ID; an item with no title uses the heading name
                    // instead.
                    items.add(new MediaItem.Builder()
                            .setUri(url)
                            .setMediaId(ids[i])
                            .setMediaMetadata(new MediaMetadata.Builder()
                                    .setTitle(titles[i] != null ? titles[i] : name)
                                    .build())
                            .build());
                }
                loaded = true;
                // Called directly because onStart may already have run and returned while loaded
                // was false.
                initializePlayer();
            });
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-creates the player after onStop released it, resuming from the index and position
        // that releasePlayer kept.
        initializePlayer();
    }

    @Override
    protected void onStop() {
        // The position is captured while the player still exists, since releasePlayer nulls it.
        track();
        saveProgress(true);
        handler.removeCallbacks(saveTick);
        releasePlayer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending runnable, including a scheduled retry, the toast fade and any
        // uncommitted scrub.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the live player when one exists; otherwise the values releasePlayer stored.
        outState.putInt(STATE_INDEX, player != null ? player.getCurrentMediaItemIndex() : index);
        outState.putLong(STATE_POSITION,
                player != null ? player.getCurrentPosition() : startPosition);
    }

    // ---- one ExoPlayer, every VOD kind --------------------------------

    private void initializePlayer() {
        // Guards against a second player when both onStart and prepareItems call this, and against
        // running before items exist.
        if (player != null || !loaded) {
            return;
        }
        // never follow redirects across protocols
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(XtreamClient.USER_AGENT)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(false);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(http))
                .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                                .build(),
                        true) // handleAudioFocus
                .setHandleAudioBecomingNoisy(true)
                .setSeekBackIncrementMs(SEEK_MS)
                .setSeekForwardIncrementMs(SEEK_MS)
                .setLoadControl(Players.loadControl(settings))
                .build();
        Players.applyLanguages(player, settings);
        // Episodes pause between items so the next-up card can decide
        player.setPauseAtEndOfMediaItems(isEpisode());
        // Three callbacks: errors go to the retry logic, transitions save and reset tracking, and
        // state changes handle READY and the end of playback.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                handleError(error);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // An automatic transition means the outgoing item played to its end, so its saved
                // position becomes its full duration.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                        && trackedIndex >= 0) {
                    trackedPosition = trackedDuration > 0 ? trackedDuration : trackedPosition;
                }
                saveProgress(true);
                hideNextUp();
                nextUpCancelled = false;
                // From here on, tracking follows the new item, starting from zero.
                trackedIndex = player.getCurrentMediaItemIndex();
                trackedPosition = 0;
                trackedDuration = 0;
                retries = 0;
                errorView.setVisibility(View.GONE);
                updateTitles();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Reaching READY clears the retry count and any error or retry message.
                if (playbackState == Player.STATE_READY) {
                    retries = 0;
                    errorView.setVisibility(View.GONE);
                    announceResume();
                } else if (playbackState == Player.STATE_ENDED) {
                    track();
                    // Playback of the whole playlist has ended; the last item is saved as fully
                    // watched before the activity closes.
                    trackedPosition = trackedDuration;
                    saveProgress(true);
                    finish();
                }
            }
        });
        playerView.setPlayer(player);
        // Removes any earlier tick first so only one nextUpTick loop is ever posted.
        handler.removeCallbacks(nextUpTick);
        handler.post(nextUpTick);
        // C.TIME_UNSET makes the player start from the item's default position when there is no
        // resume offset.
        player.setMediaItems(items, index,
                startPosition > 0 ? startPosition : C.TIME_UNSET);
        trackedIndex = index;
        player.setPlayWhenReady(true);
        player.prepare();
        updateTitles();
        handler.removeCallbacks(saveTick);
        // The first periodic save comes one interval after start.
        handler.postDelayed(saveTick, SAVE_EVERY_MS);
    }

    private void announceResume() {
        if (resumeAnnounced) {
            return;
        }
        resumeAnnounced = true;
        // Only positions at or above the repository's resume minimum get a "resumed at" toast.
        if (startPosition >= MediaRepository.MIN_RESUME_MS) {
            showToast(getString(R.string.player_resumed_at, clock(startPosition)));
        }
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        // Keeps where playback stood so the next initializePlayer continues from the same item and
        // position.
        index = player.getCurrentMediaItemIndex();
        startPosition = player.getCurrentPosition();
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    private void updateTitles() {
        int current = player != null ? player.getCurrentMediaItemIndex() : index;
        if (isEpisode()) {
            titleView.setText(name);
            // Titles are indexed by the player's current item, so they follow automatic and manual
            // transitions.
            subtitleView.setText(titles[current]);
            subtitleView.setVisibility(titles[current] != null ? View.VISIBLE : View.GONE);
            // The next button is hidden on the last episode.
            nextButton.setVisibility(current < ids.length - 1 ? View.VISIBLE : View.GONE);
        } else {
            titleView.setText(name);
            subtitleView.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
    }

    // ---- progress ------------------------------------------------------

    /** Capture the position while the player is alive — onStop releases it. */
    private void track() {
        if (player == null) {
            return;
        }
        final int current = player.getCurrentMediaItemIndex();
        // Positions from a newly started item are never stored against the previous stream ID;
        // only the tracked item updates.
        if (current != trackedIndex) {
            return;
        }
        final long position = player.getCurrentPosition();
        final long duration = player.getDuration();
        // Zero positions, such as right after prepare or a retry, never overwrite the last real
        // position.
        if (position > 0) {
            trackedPosition = position;
        }
        if (duration != C.TIME_UNSET && duration > 0) {
            trackedDuration = duration;
        }
    }

    private void saveProgress(boolean synchronous) {
        if (isReplay()) {
            return;             // replays keep no progress
        }
        // Every field is copied into locals before the IO hop, because a transition on the main
        // thread may reset them before the task runs.
        final int trackedIdx = trackedIndex;
        // Nothing is written for an untracked item or one that never moved past zero.
        if (trackedIdx < 0 || trackedIdx >= ids.length || trackedPosition <= 0) {
            return;
        }
        final long position = trackedPosition;
        final long duration = trackedDuration;
        final String streamId = ids[trackedIdx];
        final String title = name;
        // Episode saves store the series name as the title and the episode name separately.
        final String episodeTitle = isEpisode() ? titles[trackedIdx] : null;
        final String ext = exts[trackedIdx];
        OndeApp.io().execute(() -> new MediaRepository(getApplicationContext())
                .saveProgress(sourceId, kind, streamId,
                        position, duration, title, episodeTitle,
                        poster, ext, seriesId));
    }

    /**
     * Short error text, such as a code name plus " (HTTP 404)", handed to the report dialog.
     */
    private String lastError;

    // ---- recovery ------------------------------------------------------

    private void handleError(PlaybackException error) {
        // Handles each playback error in order: authentication failures stop, decoding and parsing
        // errors stop, and anything else retries up to MAX_RETRIES times before showing a network
        // error.
        String codeName = error.getErrorCodeName();
        int http = 0;
        Throwable cause = error.getCause();
        // The HTTP status is only available when the cause is an invalid-response-code exception;
        // otherwise it stays 0.
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            http = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
        }
        lastError = codeName + (http > 0 ? " (HTTP " + http + ")" : "");
        String message = cause == null ? ""
                : UrlRedactor.redact(String.valueOf(cause.getMessage()), secrets);
        Log.w(TAG, "Playback error " + codeName
                + (http > 0 ? " HTTP " + http : "") + " " + message);

        // Wrong or expired credentials will not recover by retrying.
        if (http == 401 || http == 403) {
            showError(getString(R.string.player_error_auth, "HTTP_" + http));
            return;
        }
        // 4xxx: decoding errors
        if (error.errorCode >= 4000 && error.errorCode < 5000) {
            showError(getString(R.string.player_error_unsupported, codeName));
            return;
        }
        // 3xxx: parsing errors, retrying will not help
        boolean permanent = error.errorCode >= 3000 && error.errorCode < 4000;
        // A null player means the error arrived after release; nothing is retried then.
        if (permanent || retries >= MAX_RETRIES || player == null) {
            showError(getString(R.string.player_error_network, codeName));
            return;
        }
        retries++;
        // The current position is captured so the retry can seek back to it.
        track();
        showError(getString(R.string.player_retrying, retries, MAX_RETRIES));
        // Backoff doubles with each attempt: 1 s, then 2 s, then 4 s for retries 1 to 3.
        long delay = (1L << (retries - 1)) * 1000L;
        final long resumeAt = trackedPosition;
        handler.postDelayed(() -> {
            // The player may have been released during the delay.
            if (player == null) {
                return;
            }
            if (resumeAt > 0) {
                player.seekTo(resumeAt);
            }
            // Preparing again after the seek restarts loading at the resume point.
            player.prepare();
        }, delay);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showToast(String message) {
        toastView.setText(message);
        // A toast may arrive mid-fade-out: re-showing it without resetting
        // alpha would leave it invisible.
        if (toastView.getVisibility() == View.VISIBLE && toastView.getAlpha() == 1f) {
            // already fully shown: just push the hide deadline out
            handler.removeCallbacks(hideToast);
            handler.postDelayed(hideToast, TOAST_MS);
            return;
        }
        toastView.animate().cancel();
        toastView.setAlpha(0f);
        toastView.setVisibility(View.VISIBLE);
        toastView.animate().alpha(1f).setDuration(150L).start();
        handler.removeCallbacks(hideToast);
        handler.postDelayed(hideToast, TOAST_MS);
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour up: 65,000 becomes "1:05" and
     * 3,725,000 becomes "1:02:05". Negative input clamps to "0:00".
     */
    private static String clock(long ms) {
        long seconds = Math.max(0, ms / 1000);
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    // ---- gestures ------------------------------------------------------

    /**
     * Pinches observe the raw stream without stealing it: the scale detector
     * only reacts to two or more pointers, so taps and swipes fall straight
     * through to the controller.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the detector first; while a pinch is in progress the event is
        // consumed, so the controller never sees a two-finger gesture as a tap.
        if (pinch != null) {
            pinch.onTouchEvent(ev);
            if (pinch.isInProgress()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // ---- the next-episode card -----------------------------------------

    /** Shows the next-episode card with the seconds left before it starts. */
    private void showNextUp(int seconds) {
        // The card is built lazily the first time it is needed.
        if (nextUpView == null) {
            buildNextUp();
        }
        // Title of the following item, falling back to the series name when it has none.
        int next = player.getCurrentMediaItemIndex() + 1;
        String upTitle = next < titles.length && titles[next] != null
                ? titles[next] : name;
        ((TextView) nextUpView.findViewWithTag("count"))
                .setText(getString(R.string.next_episode_in, seconds));
        nextUpTitle.setText(upTitle);
        // Focus moves to "Play now" only when the card first appears, so the 250 ms ticks do not
        // keep stealing focus.
        if (nextUpView.getVisibility() != View.VISIBLE) {
            nextUpView.setVisibility(View.VISIBLE);
            nextUpView.findViewWithTag("now").requestFocus();
        }
    }

    private void hideNextUp() {
        if (nextUpView != null && nextUpView.getVisibility() == View.VISIBLE) {
            nextUpView.setVisibility(View.GONE);
        }
    }

    private void playNextNow() {
        hideNextUp();
        if (player != null && player.hasNextMediaItem()) {
            // The seek's transition saves the outgoing episode, so its last position is taken first.
            track();
            player.seekToNextMediaItem();
            // play() is needed because pausing at the end of an item leaves the player paused.
            player.play();
        }
    }

    /**
     * Builds the card in code: a countdown label, the next title and two buttons, placed
     * bottom-end over the player root. The tags "count" and "now" are how showNextUp finds its
     * views again.
     */
    private void buildNextUp() {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_toast);
        int pad = Math.round(20 * dp);
        card.setPadding(pad, pad, pad, pad);

        TextView count = new TextView(this, null, 0, R.style.Text_Label);
        count.setTag("count");
        card.addView(count);

        nextUpTitle = new TextView(this, null, 0, R.style.Text_Headline);
        nextUpTitle.setMaxLines(2);
        nextUpTitle.setPadding(0, Math.round(6 * dp), 0, Math.round(16 * dp));
        card.addView(nextUpTitle);

        LinearLayout row = new LinearLayout(this);
        Button now = new Button(this, null, 0, R.style.Button_Primary);
        now.setTag("now");
        now.setText(R.string.next_episode_now);
        now.setPadding(Math.round(20 * dp), 0, Math.round(20 * dp), 0);
        now.setOnClickListener(v -> playNextNow());
        Button cancel = new Button(this, null, 0, R.style.Button_Secondary);
        cancel.setText(R.string.next_episode_cancel);
        cancel.setPadding(Math.round(20 * dp), 0, Math.round(20 * dp), 0);
        cancel.setOnClickListener(v -> {
            // Stays in effect until the next item transition, so the tick keeps the card hidden
            // for this episode.
            nextUpCancelled = true;
            hideNextUp();
        });
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gap.setMarginStart(Math.round(12 * dp));
        row.addView(now);
        row.addView(cancel, gap);
        card.addView(row);

        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
                Math.round(420 * dp), FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        int margin = Math.round(32 * dp);
        // The larger bottom margin keeps the card above the control bar.
        place.setMargins(margin, margin, margin, Math.round(96 * dp));
        card.setVisibility(View.GONE);
        ((FrameLayout) findViewById(R.id.player_root)).addView(card, place);
        nextUpView = card;
    }

    // ---- key handling --------------------------------------------------

    private void commitScrub() {
        // Cancels the timed commit, so an ENTER commit is not followed by a second seek.
        handler.removeCallbacks(commitScrub);
        if (player != null && scrubTarget >= 0) {
            player.seekTo(scrubTarget);
        }
        // -1 marks that no scrub is pending.
        scrubTarget = -1L;
    }

    /**
     * Hold-to-scrub: the step grows with the key repeat count — 10s, 30s,
     * 1min, 5min — and the seek commits about 1.2s after the last press.
     */
    private void scrub(int direction, int repeat) {
        // The first press anchors at the playing position; later presses build on the pending
        // target, because the player has not moved yet.
        if (scrubTarget < 0) {
            scrubTarget = player.getCurrentPosition();
        }
        // Repeat counts 0–5 step 10 s, 6–15 step 30 s, 16–29 step 60 s, and 30 or more step 300 s.
        long step = repeat < 6 ? 10_000L
                : repeat < 16 ? 30_000L
                : repeat < 30 ? 60_000L : 300_000L;
        long duration = player.getDuration();
        // The target stops one second before the end; with unknown duration there is no upper
        // limit, and the toast leaves out the total.
        long max = duration != C.TIME_UNSET && duration > 0
                ? Math.max(0, duration - 1_000) : Long.MAX_VALUE;
        // For example, at 100 s into a 600 s item, one RIGHT press gives min(599 s, 110 s) = 110
        // s, and the toast reads "» 1:50 / 10:00   (+0:10)".
        scrubTarget = Math.max(0, Math.min(max, scrubTarget + direction * step));
        // The offset is measured from the real playing position, not from the previous target.
        long delta = scrubTarget - player.getCurrentPosition();
        showToast((delta >= 0 ? "» " : "« ") + clock(scrubTarget)
                + (max == Long.MAX_VALUE ? "" : " / " + clock(duration))
                + "   (" + (delta >= 0 ? "+" : "−") + clock(Math.abs(delta)) + ")");
        playerView.showController();
        handler.removeCallbacks(commitScrub);
        // Each press pushes the commit back, so a held key seeks only once, 1.2 s after the last
        // press.
        handler.postDelayed(commitScrub, SCRUB_COMMIT_MS);
    }

    /**
     * Scrub keys consume both the down and the up events, so releasing a
     * held arrow never reaches the controller.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (player != null) {
            int code = event.getKeyCode();
            boolean horizontal = code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code == KeyEvent.KEYCODE_MEDIA_REWIND
                    || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            // With the seek bar focused, LEFT/RIGHT scrub as well instead of
            // reaching the bar.
            View focus = getCurrentFocus();
            boolean onSeekBar = focus != null
                    && focus.getId() == androidx.media3.ui.R.id.exo_progress;
            // Media keys always scrub
            boolean mediaKey = code == KeyEvent.KEYCODE_MEDIA_REWIND
                    || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            // With the next-up card shown, arrows must move focus between its buttons, so
            // scrubbing is off.
            boolean nextUpVisible = nextUpView != null
                    && nextUpView.getVisibility() == View.VISIBLE;
            // D-pad arrows scrub only when the controller is not fully visible or the seek bar has
            // focus; otherwise they navigate the controls.
            if (horizontal && !nextUpVisible
                    && (mediaKey || onSeekBar || !playerView.isControllerFullyVisible())) {
                // Only key-down events move the target; key-up events are swallowed without
                // action.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    boolean right = code == KeyEvent.KEYCODE_DPAD_RIGHT
                            || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                    scrub(right ? 1 : -1, event.getRepeatCount());
                }
                return true;
            }
            // CENTER/ENTER confirms a pending scrub at once
            boolean enter = code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER;
            if (scrubTarget >= 0 && event.getAction() == KeyEvent.ACTION_DOWN
                    && enter) {
                commitScrub();
                return true;
            }
        }
        // Unhandled keys go to the player view first, which can show the controller or act on
        // them, then to the default handling.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    // ---- immersive mode ------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change may bring the system bars back, so they are
        // hidden again.
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies immersive mode when the window regains focus, such as after a dialog closes.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, the bars hide through the insets controller and come back only briefly
            // when the user swipes.
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
