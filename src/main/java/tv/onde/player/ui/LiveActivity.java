/*
 * Lists the channels of the active source by category, with search, favorites and a replay mode,
 * and on wide layouts adds a split panel that describes the selected channel with its guide and a
 * preview player. onResume reloads the active source on a background executor. That result picks
 * the category and calls loadChannels, whose results are dropped unless their generation number is
 * still current. Category picks, typed queries and favorite toggles lead to loadChannels, while
 * EPG updates and a 30-second tick only redraw guide rows and the panel. The split flag,
 * selectedPos and previewOn are shared state: enterSplit and exitSplit flip them, selectChannel
 * and bindInfo read them, and setupSplit needs channelAdapter to exist already.
 */
package tv.onde.player.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.Category;
import tv.onde.player.data.Channel;
import tv.onde.player.data.Settings;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.epg.EpgFormat;
import tv.onde.player.epg.EpgStore;
import tv.onde.player.player.LivePreview;
import tv.onde.player.player.PlayerActivity;
import tv.onde.player.xtream.Programme;

/**
 * Channel browser for live TV, favorites and replay. Wide layouts add a split
 * panel with channel details and an optional preview player.
 */
public class LiveActivity extends OndeActivity implements EpgStore.Listener {

    /**
     * Bundle keys for the state read back in onCreate; the split key may also carry a pending
     * request from a saved state when no panel was built.
     */
    private static final String STATE_CATEGORY = "category";
    private static final String STATE_SPLIT = "split";
    private static final String STATE_REPLAY = "replay";
    private static final String STATE_PREVIEW = "preview";

    /**
     * Pseudo category ids passed to the repository in place of a real id; favorites and replay
     * count as special in isSpecial and are labelled by name instead of from a category row.
     */
    private static final String CAT_ALL = "__all__";
    private static final String CAT_FAVORITES = "__fav__";
    private static final String CAT_REPLAY = "__replay__";

    /** Delay before a typed query is applied. */
    private static final long SEARCH_DEBOUNCE_MS = 220;

    /**
     * Interval of the guide redraw; onResume posts it and onPause removes it, so it only runs
     * while the screen is resumed.
     */
    private static final long EPG_TICK_MS = 30_000;

    private SourceRepository repo;

    private TextView sourceName, categoryTitle, categoryCount;
    private EditText search;
    private View clearSearch, loading, emptyBox;
    private ImageView emptyIcon;
    private TextView empty;

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    private RecyclerView channelsView;
    private RecyclerView categoriesView;

    /**
     * CAT_ALL by default, replaced from saved state or the launch intent, and reset to CAT_ALL
     * when the source changes or the category is no longer listed.
     */
    private String categoryId = CAT_ALL;
    private String categoryLabel;
    /**
     * Count shown in the header; selectCategory with -1 keeps the previous value until
     * loadChannels counts a special collection.
     */
    private int categoryTotal;

    private Source source;
    /** Changes when another source is active or the source was refreshed. */
    private long loadedSourceStamp = -1;

    /** Browsing channels for replay instead of live playback. */
    private boolean replayMode;

    /** Split and preview state restored from a saved instance. */
    private boolean restoreSplit;
    private boolean restorePreview;

    /**
     * Main-looper handler for the search debounce and the guide tick; onDestroy removes everything
     * posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Bumped on every channel load; stale results are dropped. */
    private int generation;

    private EpgStore epg;

    /** Tablet and TV layouts. */
    private boolean wide;

    /**
     * Starts at three columns; the layout listener in onCreate replaces the span once the grid has
     * a width.
     */
    private GridLayoutManager grid;

    // Split panel views, only set up on wide layouts.
    @Nullable private View categoryColumn, categoryDivider, previewBox, infoPanel;
    @Nullable private TextView infoName, infoNow, infoTime, infoDesc, infoNextLabel;
    @Nullable private ProgressBar infoProgress;
    @Nullable private LinearLayout infoNext;
    @Nullable private View infoWatch, infoReplay;
    @Nullable private LivePreview preview;

    /**
     * True while the panel mode is active; the panel itself can still be hidden, since enterSplit
     * hides it and only showPreview shows it.
     */
    private boolean split;
    private boolean previewOn;
    /**
     * Index into the adapter's current items or NO_POSITION; selectedChannel bounds-checks it
     * because a reload can shorten the list.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    /** Periodically redraws the EPG shown in the list and the panel. */
    private final Runnable epgTick = new Runnable() {
        @Override
        public void run() {
            // The EPG payload tells the adapter to rebind only the guide part of each row, not the
            // whole tile.
            if (channelAdapter.getItemCount() > 0) {
                channelAdapter.notifyItemRangeChanged(
                        0, channelAdapter.getItemCount(), ChannelAdapter.PAYLOAD_EPG);
            }
            if (split) bindInfo();
            // Reposts itself, so it keeps running until onPause or onDestroy removes it.
            handler.postDelayed(this, EPG_TICK_MS);
        }
    };

    /**
     * Holds the registered back callback, typed as Object and cast back only inside the API 33
     * checks in exitSplit; null when none is registered.
     */
    @Nullable private Object splitBackCallback; // OnBackInvokedCallback on 33+

    // --- ciclo de vida ---------------------------------------

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        Ui.applyInsets(this, findViewById(R.id.root));

        repo = new SourceRepository(this);

        // The resource flag chooses a vertical rail or horizontal chips, the header text and
        // whether setupSplit builds the panel.
        wide = getResources().getBoolean(R.bool.wide_layout);

        // Saved state takes priority over intent extras, and the replay extra takes priority over
        // favorites when both are set.
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getString(STATE_CATEGORY, CAT_ALL);
            restoreSplit = savedInstanceState.getBoolean(STATE_SPLIT, false);
            replayMode = savedInstanceState.getBoolean(STATE_REPLAY, false);
            restorePreview = savedInstanceState.getBoolean(STATE_PREVIEW, false);
        } else if (getIntent().getBooleanExtra(Nav.EXTRA_REPLAY, false)) {
            replayMode = true;
        } else if (getIntent().getBooleanExtra(Nav.EXTRA_FAVORITES, false)) {
            categoryId = CAT_FAVORITES;
        }

        View columnLabel = findViewById(R.id.column_label);
        if (columnLabel != null && !getResources().getBoolean(R.bool.show_column_label)) {
            columnLabel.setVisibility(View.GONE);
        }

        sourceName = findViewById(R.id.source_name);
        categoryTitle = findViewById(R.id.category_title);
        categoryCount = findViewById(R.id.category_count);
        search = findViewById(R.id.search);
        clearSearch = findViewById(R.id.clear_search);
        categoriesView = findViewById(R.id.categories);
        channelsView = findViewById(R.id.channels);
        loading = findViewById(R.id.loading);
        emptyBox = findViewById(R.id.empty_box);
        emptyIcon = findViewById(R.id.empty_icon);
        empty = findViewById(R.id.empty);

        setupNav();

        sourceName.setOnClickListener(v -> startActivity(new Intent(this, SourcesActivity.class)));

        // A category pick loads it and, outside replay mode, switches to the split screen;
        // enterSplit does nothing when no panel was set up.
        categoryAdapter = new CategoryAdapter(/*chips=*/ !wide, c -> {
            selectCategory(c.id, CategoryAdapter.label(categoriesView, c), c.channelCount);
            if (!replayMode) enterSplit();
        });
        // Vertical rail on wide layouts, horizontal chips otherwise.
        categoriesView.setLayoutManager(new LinearLayoutManager(
                this, wide ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false));
        categoriesView.setAdapter(categoryAdapter);
        // Item animators are off for both lists, so submitted changes appear without the default
        // move and fade animations.
        categoriesView.setItemAnimator(null);

        epg = EpgStore.get(this);
        channelAdapter = new ChannelAdapter(
                epg,
                getResources().getBoolean(R.bool.show_epg_next),
                this::play,
                this::toggleFavorite);
        grid = new GridLayoutManager(this, 3);
        channelsView.setLayoutManager(grid);
        // The span follows the available width per tile, with at least two columns.
        int tileMin = getResources().getDimensionPixelSize(R.dimen.tile_min_width);
        channelsView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int w = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
            // Example: 1000 px of content and a 300 px minimum tile give 1000 / 300 = 3 columns;
            // 500 px gives 1, which is raised to 2.
            int span = Math.max(2, w / tileMin);
            // w > 0 skips passes before the view has a size, and the span change is posted instead
            // of being applied inside the layout callback.
            if (w > 0 && span != grid.getSpanCount()) {
                v.post(() -> grid.setSpanCount(span));
            }
        });
        channelsView.setAdapter(channelAdapter);
        // Must follow the adapter setup: it registers the adapter's focus callback and may call
        // enterSplit, which compacts the adapter.
        setupSplit();
        channelsView.setItemAnimator(null);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}

            @Override public void afterTextChanged(Editable s) {
                // Runs for every change, including setText("") from the clear button and from a
                // source switch, so the clear button tracks the text.
                clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Debounce: each change cancels the pending search, so only text left unchanged
                // for 220 ms starts a load.
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, SEARCH_DEBOUNCE_MS);
            }
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                // The query is already applied by the debounce; this only moves focus from the
                // field to the grid so D-pad navigation continues in the results.
                channelsView.requestFocus();
                return true;
            }
            return false;
        });
        clearSearch.setOnClickListener(v -> {
            // Clearing goes through the text watcher, which schedules the reload.
            search.setText("");
            search.requestFocus();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, paired with the removal in onPause.
        epg.addListener(this);
        handler.postDelayed(epgTick, EPG_TICK_MS);

        // The setting may have changed on another screen.
        channelAdapter.setEpgEnabled(new Settings(this).epgInList());

        // Runs on every resume so a source switched or refreshed on another screen is picked up;
        // the stamp check in loadSource keeps the list when nothing changed.
        loadSource();
    }

    @Override
    protected void onPause() {
        epg.removeListener(this);
        handler.removeCallbacks(epgTick);
        // Release the preview player while the screen is not visible.
        if (preview != null) preview.stop();
        super.onPause();
    }

    @Override
    public void onEpgUpdated(long sourceId, String streamId) {
        // The adapter rebinds the rows of that stream; the panel is rebound only when the update
        // concerns the selected channel.
        channelAdapter.onEpgUpdated(sourceId, streamId);
        Channel c = selectedChannel();
        if (split && c != null && c.sourceId == sourceId && c.streamId.equals(streamId)) {
            bindInfo();
        }
    }

    // --- contexto --------------------------------------------

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CATEGORY, categoryId);
        // A restored split request without a panel is carried over as is.
        outState.putBoolean(STATE_SPLIT,
                split || (restoreSplit && infoPanel == null));
        outState.putBoolean(STATE_REPLAY, replayMode);
        outState.putBoolean(STATE_PREVIEW, previewOn);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending debounce and tick; background loads still finish, but their
        // main-thread callbacks check isDestroyed before touching views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setupNav() {
        Nav.bind(this, Nav.LIVE, item -> {
            if (item == Nav.LIVE) {
                // Pressing Live again from favorites or replay returns to All channels; from a
                // normal category it only scrolls to the top.
                if (isSpecial(categoryId)) selectCategory(CAT_ALL, getString(R.string.category_all), -1);
                else channelsView.smoothScrollToPosition(0);
                return true;
            }
            if (item == Nav.FAVORITES) {
                // -1 keeps the old count in the header; loadChannels replaces it with the list
                // size once the collection arrives.
                selectCategory(CAT_FAVORITES, getString(R.string.category_favorites), -1);
                enterSplit();
                return true;
            }
            if (item == Nav.REPLAY) {
                selectCategory(CAT_REPLAY, getString(R.string.nav_replay), -1);
                enterSplit();
                return true;
            }
            return false;
        });
        updateNav();
    }

    private void updateNav() {
        // Favorites and replay ids highlight their own items; every other id, including real
        // categories, highlights Live.
        Nav.select(this, CAT_FAVORITES.equals(categoryId) ? Nav.FAVORITES
                : CAT_REPLAY.equals(categoryId) ? Nav.REPLAY
                : Nav.LIVE);
    }

    /**
     * Special collections are counted from the loaded channel list in loadChannels and are
     * labelled by name rather than from a category row.
     */
    private static boolean isSpecial(String id) {
        return CAT_FAVORITES.equals(id) || CAT_REPLAY.equals(id);
    }

    // --- carregamento ----------------------------------------

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Switching between live and replay restarts the activity.
        if (intent.getBooleanExtra(Nav.EXTRA_REPLAY, false) != replayMode) {
            finish();
            startActivity(intent);
            return;
        }
        // Apply the destination chosen from the navigation menu.
        if (!replayMode && intent.hasExtra(Nav.EXTRA_FAVORITES)) {
            boolean fav = intent.getBooleanExtra(Nav.EXTRA_FAVORITES, false);
            boolean replay = intent.getBooleanExtra(Nav.EXTRA_REPLAY, false);
            if (replay && !CAT_REPLAY.equals(categoryId)) {
                selectCategory(CAT_REPLAY, getString(R.string.nav_replay), -1);
            } else if (fav && !CAT_FAVORITES.equals(categoryId)) {
                selectCategory(CAT_FAVORITES, getString(R.string.category_favorites), -1);
            } else if (!fav && !replay && isSpecial(categoryId)) {
                selectCategory(CAT_ALL, getString(R.string.category_all), -1);
            }
            // Special collections are shown in the split screen.
            if (fav || replay) enterSplit();
            else exitSplit();
        }
    }

    private void loadSource() {
        // Repository reads run on the io executor; views are touched only inside the runOnMain
        // callback.
        OndeApp.io().execute(() -> {
            Source s = repo.activeSource();
            List<Category> cats = s == null ? null : repo.liveCategories(s.id, replayMode);
            OndeApp.runOnMain(() -> {
                // The activity may have closed while the query ran.
                if (isFinishing() || isDestroyed()) return;
                if (s == null) {
                    // No active source left: go back to the welcome screen.
                    startActivity(new Intent(this, WelcomeActivity.class));
                    finish();
                    return;
                }
                // Restarts the preview that onPause stopped, when the split screen had it on.
                if (split && previewOn && preview != null) preview.start(s.id);

                // Example: source 2 refreshed at 1000 gives 2 * 31 + 1000 = 1062; a later refresh
                // changes refreshedAt and so the stamp, which forces the full reload below.
                long stamp = s.id * 31 + s.refreshedAt;
                if (stamp == loadedSourceStamp) {
                    // Same source as already loaded: only refresh the categories.
                    refreshCategories(cats);
                    return;
                }
                // Another source does not keep the previous category or query.
                if (source != null && source.id != s.id) {
                    categoryId = CAT_ALL;
                    search.setText("");
                }
                loadedSourceStamp = stamp;
                source = s;

                sourceName.setText(s.name);

                // Special ids have no row among the categories, so current stays null for them and
                // they are labelled by name below.
                Category current = find(cats, categoryId);
                if (current == null && !isSpecial(categoryId)) {
                    // The selected category no longer exists.
                    categoryId = CAT_ALL;
                    current = cats.get(0);
                }
                categoryAdapter.submit(cats, categoryId);

                // Special collections have no category entry; label them by name.
                categoryLabel = current != null
                        ? CategoryAdapter.label(categoriesView, current)
                        : getString(CAT_REPLAY.equals(categoryId)
                        ? R.string.nav_replay : R.string.category_favorites);
                categoryTotal = current != null ? current.channelCount : 0;
                int idx = categoryAdapter.indexOf(categoryId);
                if (idx >= 0) categoriesView.scrollToPosition(idx);
                updateHeader();
                updateNav();

                // A new or refreshed source animates its first list in and scrolls it to the top.
                animateNext = true;
                loadChannels(true);
            });
        });
    }

    /**
     * Updates the category rows and the current count, then reloads the channels
     * without scrolling.
     */
    private void refreshCategories(List<Category> cats) {
        // Without category rows the current list is kept as it is.
        if (cats == null) return;
        categoryAdapter.submit(cats, categoryId);
        Category current = find(cats, categoryId);
        // Special collections have no row here; their count comes from loadChannels instead.
        if (current != null) {
            categoryTotal = current.channelCount;
            updateHeader();
        }
        // false keeps the scroll position, since only counts or favorite marks changed.
        loadChannels(false);
    }

    @Nullable
    private static Category find(List<Category> cats, String id) {
        if (cats == null) return null;
        for (Category c : cats) {
            // Linear scan by id that returns the first match; an id without a row, including the
            // special ones, gives null.
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    /** Set when the list visibly changed, so the next result animates it in. */
    private boolean animateNext = true;

    private void selectCategory(String id, String label, int count) {
        categoryId = id;
        categoryLabel = label;
        categoryAdapter.setSelected(id);
        int idx = categoryAdapter.indexOf(id);
        if (idx >= 0) categoriesView.smoothScrollToPosition(idx);
        // A negative count leaves the header number unchanged until the channels arrive.
        if (count >= 0) categoryTotal = count;
        updateNav();
        updateHeader();
        animateNext = true;
        loadChannels(true);
    }

    private void updateHeader() {
        // Grouped by the default locale, so a count of 12345 may show as 12,345.
        String count = NumberFormat.getIntegerInstance().format(categoryTotal);
        if (wide) {
            // Wide layouts show the category label, prefixed by the replay name in replay mode;
            // narrow ones show the section name and move the label into the count line.
            categoryTitle.setText(replayMode
                    ? getString(R.string.nav_replay) + " \u00b7 " + categoryLabel : categoryLabel);
            categoryCount.setText(getString(R.string.channel_count, count));
        } else {
            categoryTitle.setText(replayMode ? R.string.nav_replay
                    : CAT_FAVORITES.equals(categoryId) ? R.string.nav_favorites
                    : CAT_REPLAY.equals(categoryId) ? R.string.nav_replay : R.string.nav_live);
            categoryCount.setText(getString(R.string.count_in_category, categoryLabel, count));
        }
    }

    private void loadChannels(boolean scrollTop) {
        if (source == null) return;
        // Generation, source, category and query are captured now, so the background query and its
        // result refer to this request even if the user changes any of them meanwhile.
        final int gen = ++generation;
        final long sourceId = source.id;
        final String cat = categoryId;
        final String query = search.getText().toString();

        // The spinner appears only over an empty grid; a refresh of a filled list keeps the old
        // tiles until the new ones arrive.
        if (channelAdapter.getItemCount() == 0) loading.setVisibility(View.VISIBLE);

        OndeApp.io().execute(() -> {
            List<Channel> list = repo.liveChannels(sourceId, cat, query, replayMode);
            OndeApp.runOnMain(() -> {
                if (gen != generation || isDestroyed()) return; // a newer request took over
                loading.setVisibility(View.GONE);

                // Show each channel's category when the list spans several.
                boolean segmented = CAT_ALL.equals(cat) || !query.trim().isEmpty();
                // Favorites and replay also mix channels from several categories, so they show the
                // category per channel too.
                channelAdapter.submit(list, segmented || CAT_FAVORITES.equals(cat) || CAT_REPLAY.equals(cat));
                // A search narrows the list, so only the unfiltered size of a special collection
                // becomes its count.
                if (isSpecial(cat) && query.trim().isEmpty()) {
                    categoryTotal = list.size();
                    updateHeader();
                }
                if (scrollTop) channelsView.scrollToPosition(0);
                if (animateNext && !list.isEmpty()) {
                    channelsView.scheduleLayoutAnimation();
                }

                // The split panel always describes a channel; a new category resets the selection.
                if (split) {
                    // A category change, or a list shorter than the old selection, drops the
                    // selection; a plain refresh keeps the same index.
                    if (scrollTop || selectedPos >= list.size()) selectedPos = RecyclerView.NO_POSITION;
                    // Example: selectedPos 7 with 5 results resets to NO_POSITION, so channel 0 is
                    // selected and its guide requested.
                    if (selectedPos < 0 && !list.isEmpty()) {
                        selectChannel(0);
                    } else {
                        bindInfo();
                    }
                    // On TV the first tile takes focus so the remote continues in the new list.
                    if (scrollTop && Ui.isTv(this) && !list.isEmpty()) focusFirstChannel();
                }
                // Cleared after one result, so later refreshes do not replay the animation until a
                // category or source change sets it again.
                animateNext = false;

                if (list.isEmpty()) {
                    // Message priority: search first, then favorites, then replay, then an empty
                    // category.
                    boolean searching = !query.trim().isEmpty();
                    boolean favorites = CAT_FAVORITES.equals(cat);
                    boolean replay = replayMode || CAT_REPLAY.equals(cat);
                    emptyIcon.setImageResource(searching ? R.drawable.ic_search
                            : favorites ? R.drawable.ic_star_border
                            : replay ? R.drawable.ic_history : R.drawable.ic_tv);
                    empty.setText(searching ? getString(R.string.no_results, query.trim())
                            : favorites ? getString(R.string.favorites_empty)
                            : replay ? getString(R.string.replay_channels_empty)
                            : getString(R.string.empty_category));
                    emptyBox.setVisibility(View.VISIBLE);
                } else {
                    emptyBox.setVisibility(View.GONE);
                }
            });
        });
    }

    private final Runnable searchRunnable = () -> {
        // Typing does not animate the grid: every letter would replay it.
        animateNext = false;
        // false: results replace the list in place without jumping to the top.
        loadChannels(false);
    };

    // --- reprodução ------------------------------------------

    /**
     * In the split screen the first press plays the channel in the preview;
     * pressing the channel already previewed opens the full player.
     */
    private void play(int position) {
        if (source == null) return;

        // The preview path needs a panel and a valid position; the replay collection skips it and
        // opens the archive below.
        if (split && preview != null
                && !CAT_REPLAY.equals(categoryId) && position < channelAdapter.items().size()) {
            Channel c = channelAdapter.items().get(position);
            // A second press on the channel already playing in the visible preview passes it to
            // the full player with the same category, query and position.
            if (previewOn && preview.isShowing(c)) {
                preview.openFull(categoryId, search.getText().toString(), position);
                return;
            }
            // Otherwise the panel is shown, the channel selected for the info panel and its stream
            // started in the preview.
            showPreview();
            selectChannel(position);
            preview.play(c, categoryId, search.getText().toString(), position);
            return;
        }

        // Replay opens the channel's archive; live opens the player.
        if (replayMode || CAT_REPLAY.equals(categoryId)) {
            // Bounds check because the position comes from a list that may have been replaced in
            // the meantime.
            if (position >= channelAdapter.items().size()) return;
            Channel c = channelAdapter.items().get(position);
            ReplayActivity.start(this, source.id, c.streamId, c.name);
        } else {
            // The player receives the category, query and position, the same inputs that produced
            // this list, rather than the channel itself.
            PlayerActivity.startLive(this, source.id, categoryId, search.getText().toString(), position);
        }
    }

    private void toggleFavorite(int position) {
        if (source == null || position >= channelAdapter.items().size()) return;
        Channel c = channelAdapter.items().get(position);
        channelsView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        final long sourceId = source.id;
        OndeApp.io().execute(() -> {
            // Returns the new state; true, meaning the channel is now a favorite, picks the added
            // toast.
            boolean now = repo.toggleFavorite(sourceId, c.streamId);
            // Category counts change with the favorites.
            List<Category> cats = repo.liveCategories(sourceId, replayMode);
            OndeApp.runOnMain(() -> {
                if (isDestroyed()) return;
                Toast.makeText(this, now ? R.string.favorite_added : R.string.favorite_removed,
                        Toast.LENGTH_SHORT).show();
                // Reloads the rows and the channels while keeping the scroll position, so the
                // star, the counts and a favorites list update.
                refreshCategories(cats);
            });
        });
    }

    // --- split screen ----------------------------------------

    private void setupSplit() {
        // Replay has no split panel.
        infoPanel = findViewById(R.id.live_preview);
        // In replay mode the panel is hidden and the field set to null, so every later split call
        // behaves as if there were no panel.
        if (replayMode && infoPanel != null) {
            infoPanel.setVisibility(View.GONE);
            infoPanel = null;
        }
        // On narrow layouts the panel views stay null; enterSplit, showPreview and bindInfo return
        // early when infoPanel is null.
        if (!wide || infoPanel == null) return;
        categoryColumn = findViewById(R.id.category_column);
        categoryDivider = findViewById(R.id.category_divider);
        previewBox = findViewById(R.id.preview_box);
        infoName = findViewById(R.id.info_name);
        infoNow = findViewById(R.id.info_now);
        infoTime = findViewById(R.id.info_time);
        infoProgress = findViewById(R.id.info_progress);
        infoDesc = findViewById(R.id.info_desc);
        infoNextLabel = findViewById(R.id.info_next_label);
        infoNext = findViewById(R.id.info_next);
        infoWatch = findViewById(R.id.info_watch);
        infoReplay = findViewById(R.id.info_replay);
        preview = new LivePreview(this, infoPanel);
        infoWatch.setOnClickListener(v -> {
            if (selectedPos < 0 || source == null) return;
            Channel c = selectedChannel();
            // If the preview already shows this channel, the full player takes over from it;
            // otherwise the player starts with watchNow set.
            if (preview.isShowing(c)) {
                preview.openFull(categoryId, search.getText().toString(), selectedPos);
            } else {
                PlayerActivity.startLive(this, source.id, categoryId,
                        search.getText().toString(), selectedPos, /*watchNow=*/ true);
            }
        });
        infoReplay.setOnClickListener(v -> {
            Channel c = selectedChannel();
            if (c != null && source != null) {
                ReplayActivity.start(this, source.id, c.streamId, c.name);
            }
        });
        // Focus moves, as with the D-pad, change the selected channel only while the split screen
        // is active.
        channelAdapter.setOnFocus(pos -> {
            if (split) selectChannel(pos);
        });
        // Sizes the preview box again after each layout of the panel.
        infoPanel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> sizePreview());

        // Special collections and a restored split open directly in the split screen.
        if (restoreSplit || CAT_FAVORITES.equals(categoryId) || CAT_REPLAY.equals(categoryId)) {
            enterSplit();
        }
        // enterSplit resets previewOn, so a restored preview is shown again here; source is
        // usually still null at creation, and loadSource then starts the preview once the source
        // arrives.
        if (split && restorePreview) {
            showPreview();
            if (source != null) preview.start(source.id);
        }
    }

    /**
     * Sizes the preview box to 16:9 across the panel width, capped to part of the
     * panel height.
     */
    private void sizePreview() {
        if (previewBox == null) return;
        int w = infoPanel.getWidth() - infoPanel.getPaddingLeft() - infoPanel.getPaddingRight();
        // Example: a 1600 px wide, 700 px tall panel gives 1600 * 9 / 16 = 900 for 16:9, capped at
        // 700 * 0.62 = 434, so boxH is 434.
        int hMax = (int) ((infoPanel.getHeight() - infoPanel.getPaddingTop()) * 0.62f);
        if (w <= 0 || hMax <= 0) return;
        final int boxH = Math.min(w * 9 / 16, hMax);
        final ViewGroup.LayoutParams lp = previewBox.getLayoutParams();
        // Returns early when nothing changed, since new layout params cause a layout that calls
        // this listener again.
        if (lp.width == w && lp.height == boxH) return;
        lp.width = w;
        lp.height = boxH;
        // Posted so the new size is applied outside the current layout pass.
        previewBox.post(() -> previewBox.setLayoutParams(lp));
    }

    private void enterSplit() {
        // With no panel or an active split, the only effect is refocusing the first channel on TV.
        if (infoPanel == null || split) {
            if (split && Ui.isTv(this)) focusFirstChannel();
            return;
        }
        split = true;
        previewOn = false;
        channelAdapter.setCompact(true);
        // The panel stays hidden until showPreview; entering the split at first only compacts the
        // grid.
        infoPanel.setVisibility(View.GONE);
        if (Ui.isTv(this)) focusFirstChannel();

        // On 13+ back leaves the split screen before leaving the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && splitBackCallback == null) {
            // Registered once per split; exitSplit unregisters it, so back returns to its normal
            // behaviour after leaving.
            OnBackInvokedCallback cb = this::exitSplit;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
            splitBackCallback = cb;
        }
    }

    /** Shows the panel with the preview. */
    private void showPreview() {
        // previewOn prevents showing twice; enterSplit and exitSplit reset it to false.
        if (infoPanel == null || previewOn) return;
        previewOn = true;
        infoPanel.setVisibility(View.VISIBLE);
    }

    private void exitSplit() {
        if (!split) return;
        split = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && splitBackCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) splitBackCallback);
            splitBackCallback = null;
        }
        preview.stop();
        previewOn = false;
        channelAdapter.setCompact(false);
        infoPanel.setVisibility(View.GONE);
        categoryColumn.setVisibility(View.VISIBLE);
        categoryDivider.setVisibility(View.VISIBLE);
        // Clears the selection in both the activity and the adapter, so the next split starts
        // again from channel 0.
        selectedPos = RecyclerView.NO_POSITION;
        channelAdapter.setSelectedPosition(RecyclerView.NO_POSITION);

        // Hand the focus back to the selected category.
        int idx = categoryAdapter.indexOf(categoryId);
        if (idx >= 0) {
            categoriesView.scrollToPosition(idx);
            // Posted because the row's view holder exists only after the scroll has been laid out.
            categoriesView.post(() -> {
                RecyclerView.ViewHolder h = categoriesView.findViewHolderForAdapterPosition(idx);
                if (h != null) h.itemView.requestFocus();
            });
        }
    }

    private void focusFirstChannel() {
        // Posted for the same reason: the first tile must be laid out before it can take focus,
        // and nothing happens if it is not attached.
        channelsView.post(() -> {
            RecyclerView.ViewHolder h = channelsView.findViewHolderForAdapterPosition(0);
            if (h != null) h.itemView.requestFocus();
        });
    }

    @Nullable
    private Channel selectedChannel() {
        List<Channel> items = channelAdapter.items();
        // Null when nothing is selected or the index is past the end of the current items.
        return selectedPos >= 0 && selectedPos < items.size() ? items.get(selectedPos) : null;
    }

    /** Selects a channel for the panel and requests its guide. */
    private void selectChannel(int position) {
        selectedPos = position;
        // On TV the focus already marks the channel.
        if (!Ui.isTv(this)) channelAdapter.setSelectedPosition(position);
        Channel c = selectedChannel();
        // Asks the store for the channel's guide; onEpgUpdated redraws the panel once it arrives.
        if (c != null) epg.request(c.sourceId, c.streamId, c.epgId);
        bindInfo();
    }

    private void bindInfo() {
        // Null on narrow layouts and in replay mode, so the tick and EPG callbacks can call this
        // without checking.
        if (infoPanel == null) return;
        Channel c = selectedChannel();

        boolean has = c != null;
        infoName.setText(has ? c.name : "");
        infoWatch.setVisibility(has ? View.VISIBLE : View.GONE);
        // Only channels with an archive offer replay.
        infoReplay.setVisibility(has && c.hasArchive ? View.VISIBLE : View.GONE);

        // With no selected channel the list stays null, cur stays null and the guide fields are
        // blanked.
        List<Programme> list = has ? epg.peek(c.sourceId, c.streamId) : null;
        long now = System.currentTimeMillis();
        Programme cur = list == null ? null : EpgStore.current(list, now);

        infoNow.setText(cur != null ? cur.title : (has ? getString(R.string.epg_none) : ""));
        infoTime.setText(cur != null ? EpgFormat.range(this, cur) : "");
        // Invisible rather than gone, so the layout keeps its space.
        infoProgress.setVisibility(cur != null ? View.VISIBLE : View.INVISIBLE);
        // Progress is in thousandths of the programme, with zero-length programmes skipped: start
        // 0, stop 3,600,000 and now 900,000 give 900,000 * 1000 / 3,600,000 = 250.
        if (cur != null && cur.stopMs > cur.startMs) {
            infoProgress.setProgress(
                    (int) ((now - cur.startMs) * 1000L / (cur.stopMs - cur.startMs)));
        }

        // The synopsis is shown only when there is one.
        boolean hasDesc = cur != null && cur.description != null && !cur.description.trim().isEmpty();
        infoDesc.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
        infoDesc.setText(hasDesc ? cur.description.trim() : "");

        // Rows are rebuilt on every bind, including each 30-second tick.
        infoNext.removeAllViews();
        int shown = 0;
        for (Programme p : EpgStore.upcoming(list, now)) {
            // The running programme is already shown above, so it is skipped if it appears among
            // the upcoming ones.
            if (p == cur) continue;
            if (shown++ >= 6) break; // at most six upcoming programmes
            TextView row = new TextView(this, null, 0, R.style.Text_Secondary);
            row.setMaxLines(1);
            row.setEllipsize(TextUtils.TruncateAt.END);
            // 4 dp top padding converted to pixels.
            int pad = Math.round(getResources().getDisplayMetrics().density * 4);
            row.setPadding(0, pad, 0, 0);
            row.setText(EpgFormat.time(this, p.startMs) + "   " + p.title);
            infoNext.addView(row);
        }
        infoNextLabel.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }

    // --- teclas ----------------------------------------------

    /** D-pad left on the first column of the grid leaves the split screen. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (split && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            View focus = getCurrentFocus();
            // Finds the tile that holds the focused view, which may be a child inside the tile.
            View item = focus == null ? null : channelsView.findContainingItemView(focus);
            int pos = item == null ? RecyclerView.NO_POSITION : channelsView.getChildAdapterPosition(item);
            // Example: with 3 columns positions 0, 3 and 6 are in the first column, so left there
            // leaves the split screen instead of moving focus.
            if (pos != RecyclerView.NO_POSITION && pos % grid.getSpanCount() == 0) {
                exitSplit();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the split screen first.
        if (keyCode == KeyEvent.KEYCODE_BACK && split) {
            exitSplit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }
}
