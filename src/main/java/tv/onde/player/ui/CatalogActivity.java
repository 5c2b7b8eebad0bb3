/*
 * Runs the movies or series catalog screen for the kind a subclass returns from kind(), with
 * navItem() naming its navigation entry. onCreate wires the views and picks the shelf or grid
 * layout. onResume registers as a CatalogSync listener and calls load(), which reads the active
 * source and its counts on the io executor. Back on the main thread, load() starts or shows a
 * sync, or rebuilds the categories panel or the shelves. Every query runs on OndeApp.io() and
 * posts its result back through OndeApp.runOnMain, where generation counters drop results that a
 * newer request has overtaken. The paged grid keeps its cursor in the page* fields: startGrid
 * resets them and loadMore advances them.
 */
package tv.onde.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.CatalogSync;
import tv.onde.player.data.Category;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.data.MovieInfoCache;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.data.VodItem;
import tv.onde.player.xtream.MovieInfo;
import tv.onde.player.xtream.XtreamException;
import tv.onde.player.xtream.XtreamParser;

/**
 * The movies / series catalog — one class serves every layout, chosen by the presence of the
 * categories panel. Without it the body is SHELVES — continue watching, My list, recently added, then
 * one shelf per category — plus a hero and an inline search that swaps the shelves for a result grid.
 * With it the screen is a categories panel + paged grid browser.
 *
 * <p>Grid queries are paged, search is debounced, and stale async results are fenced by a generation
 * counter.
 */
public abstract class CatalogActivity extends OndeActivity implements CatalogSync.Listener {

    /**
     * Pseudo-category id for the continue-watching entry in the categories panel. startGrid
     * queries watch history instead of the catalog for it, and loadCategory hides the sort
     * control.
     */
    private static final String RESUME = "__resume__";
    /** One grid page. */
    private static final int PAGE = 240;
    /** Debounce while typing. */
    private static final long SEARCH_DEBOUNCE_MS = 250;
    /**
     * Item cap for each shelf row: My list, recently added, and every category shelf filled lazily
     * by loadShelfItems.
     */
    private static final int SHELF_LIMIT = 24;
    /** Maximum results for a shelf-layout search. */
    private static final int SEARCH_LIMIT = 300;

    private MediaRepository media;
    private CatalogSync sync;
    /**
     * Active source as last read by load(). It is null until the first load finishes, and
     * loadCategory, loadMore, loadShelfItems and runSearch return early while it is null.
     */
    private Source source;
    private boolean isTv;
    /** Layout switch: a categories panel means the grid browser; its absence means shelves. Same
     *  classes, picked by what is on screen. */
    private boolean columns;
    /**
     * Main-looper handler used only for the search debounce. onDestroy clears it so a pending
     * search cannot run after the activity is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView title;
    private TextView countView;
    private EditText search;
    private View clearSearch;
    private RecyclerView shelvesView;
    private RecyclerView resultsView;
    private RecyclerView categoriesView;
    private TextView categoryTitle;
    private TextView categoryCount;
    private TextView sortView;
    private View stateView;
    private View stateSpinner;
    private ImageView stateIcon;
    private TextView stateTitle;
    private TextView stateDetail;
    private View stateRetry;
    private View syncBar;

    private ShelfAdapter shelfAdapter;
    private PosterAdapter resultsAdapter;
    private CategoryAdapter categoryAdapter;
    private GridLayoutManager resultsLayout;
    /** The category the grid is showing. */
    private String selectedId = "__all__";
    private String selectedName;
    private int selectedCount;

    /** Active filter/sort state for the paged grid. */
    private String pageCat;
    private String pageQuery;
    private MediaRepository.Sort pageSort;
    /**
     * Count of items already in the grid, used as the offset of the next page. For example, after
     * two full pages it is 480.
     */
    private int pageLoaded;
    /**
     * Starts true so the scroll listener cannot request a page before any grid has been loaded.
     */
    private boolean pageEnd = true;
    /**
     * True while a page query is in flight, so further scroll events do not start a duplicate
     * fetch.
     */
    private boolean pageLoading;
    /** Bumped by anything that replaces the visible items. Late async results carrying an old value are
     *  dropped, so a slow query finishing after the user already chose something else never
     *  overwrites fresh UI. */
    private int generation;
    /** The same fence for the shelves, which sit behind a search's result grid and outlive it. */
    private int shelfGeneration;
    /** Fingerprint of the (source, sync time) the browse view was last built from. */
    private long shownSyncStamp = -1;
    /**
     * Cycle order for the sort button. SORT_LABELS must stay index-aligned with it, because
     * updateSortLabel maps a sort to its label by position.
     */
    private static final MediaRepository.Sort[] SORTS = {
            MediaRepository.Sort.DEFAULT, MediaRepository.Sort.RECENT,
            MediaRepository.Sort.ALPHA, MediaRepository.Sort.RATING };
    private static final int[] SORT_LABELS = {
            R.string.sort_default, R.string.sort_recent, R.string.sort_alpha, R.string.sort_rating };
    /**
     * Sort for category grids. It is RECENT for the all category and whenever buildCategories
     * falls back to a default selection, and DEFAULT when the user picks any other category.
     */
    private MediaRepository.Sort sort = MediaRepository.Sort.RECENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        Ui.applyInsets(this, findViewById(R.id.root));
        media = new MediaRepository(this);
        sync = CatalogSync.get(this);
        isTv = Ui.isTv(this);

        title = findViewById(R.id.catalog_title);
        countView = findViewById(R.id.catalog_count);
        search = findViewById(R.id.search);
        clearSearch = findViewById(R.id.clear_search);
        shelvesView = findViewById(R.id.shelves);
        resultsView = findViewById(R.id.results);
        stateView = findViewById(R.id.state);
        stateSpinner = findViewById(R.id.state_spinner);
        stateIcon = findViewById(R.id.state_icon);
        stateTitle = findViewById(R.id.state_title);
        stateDetail = findViewById(R.id.state_detail);
        stateRetry = findViewById(R.id.state_retry);
        syncBar = findViewById(R.id.sync_bar);

        categoriesView = findViewById(R.id.categories);
        // The layout file decides the mode: findViewById returns null when the categories panel is
        // absent. The category header and sort views are looked up the same way and are used only
        // in the grid mode.
        columns = categoriesView != null;
        categoryTitle = findViewById(R.id.category_title);
        categoryCount = findViewById(R.id.category_count);
        sortView = findViewById(R.id.catalog_sort);

        boolean series = "series".equals(kind());
        title.setText(series ? R.string.nav_series : R.string.nav_movies);
        search.setHint(series ? R.string.search_series : R.string.search_movies);

        // Tapping the already-selected nav item acts as a reset: it clears an active search first,
        // otherwise it scrolls the visible list back to the top. Any other item returns false.
        Nav.bind(this, navItem(), item -> {
            if (item != navItem()) return false;
            if (!search.getText().toString().isEmpty()) search.setText("");
            else if (columns) resultsView.smoothScrollToPosition(0);
            else shelvesView.smoothScrollToPosition(0);
            return true;
        });

        if (!columns) {
            // Shelf mode: the adapter calls back to fill category shelves lazily, open or play
            // items, and open a full grid for one shelf's category.
            shelfAdapter = new ShelfAdapter(isTv, new ShelfAdapter.Callbacks() {
                @Override public void loadShelf(ShelfAdapter.Shelf shelf) { loadShelfItems(shelf); }
                @Override public void openItem(VodItem item) { open(item); }
                @Override public void playHero(VodItem item) { play(item); }
                @Override public void openShelf(ShelfAdapter.Shelf shelf) {
                    GridActivity.start(CatalogActivity.this, kind(), shelf.categoryId, shelf.title);
                }
            });
            shelvesView.setLayoutManager(new LinearLayoutManager(this));
            shelvesView.setAdapter(shelfAdapter);
            shelvesView.setItemAnimator(null);
        } else {
            // Picking a category also resets the sort. If a search is active, clearing the text
            // fires the watcher, and the debounced runSearch then sees an empty query and calls
            // loadCategory(true) itself, so the grid loads once either way.
            categoryAdapter = new CategoryAdapter(false, c -> {
                selectedId = c.id; selectedName = c.name; selectedCount = c.channelCount;
                sort = "__all__".equals(c.id)
                        ? MediaRepository.Sort.RECENT : MediaRepository.Sort.DEFAULT;
                if (!search.getText().toString().isEmpty()) search.setText("");
                else loadCategory(true);
            });
            categoriesView.setLayoutManager(new LinearLayoutManager(this));
            categoriesView.setAdapter(categoryAdapter);
            categoriesView.setItemAnimator(null);
            resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                    // Infinite scroll reacts only to downward movement and only when no fetch is
                    // pending and more pages may exist. With 240 items loaded, the next page is
                    // requested once position 192 (240 - 48) becomes visible.
                    if (dy <= 0 || pageEnd || pageLoading) return;
                    RecyclerView.LayoutManager lm = rv.getLayoutManager();
                    if (!(lm instanceof GridLayoutManager)) return;
                    int last = ((GridLayoutManager) lm).findLastVisibleItemPosition();
                    if (last >= resultsAdapter.getItemCount() - 48) loadMore();
                }
            });
            // Advances to the next entry of SORTS, wrapping around. For example, RATING at index 3
            // gives (3 + 1) % 4 = 0, which is DEFAULT. The new sort reloads the grid from the top.
            sortView.setOnClickListener(v -> {
                int i = 0;
                while (i < SORTS.length && SORTS[i] != sort) i++;
                sort = SORTS[(i + 1) % SORTS.length];
                loadCategory(true);
            });
            updateSortLabel();
        }

        // The results grid exists in both modes. In the grid mode it is the category browser; in
        // the shelf mode it holds search results laid over the shelves.
        resultsAdapter = new PosterAdapter(isTv, (item, card) -> open(item));
        resultsLayout = new GridLayoutManager(this, 3);
        resultsView.setLayoutManager(resultsLayout);
        resultsView.setAdapter(resultsAdapter);
        resultsView.setItemAnimator(null);
        Grid.fit(resultsView, resultsLayout, resultsAdapter);

        // Refresh and retry both start a sync for the current source and kind, then show the
        // syncing state. Both do nothing before a source is known.
        findViewById(R.id.catalog_refresh).setOnClickListener(v -> {
            if (source != null) { sync.start(source.id, kind()); showSyncing(); }
        });
        stateRetry.setOnClickListener(v -> {
            if (source != null) { sync.start(source.id, kind()); showSyncing(); }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            // Each edit cancels the pending search and reschedules it SEARCH_DEBOUNCE_MS later, so
            // a search runs only after typing pauses.
            @Override public void afterTextChanged(Editable s) {
                clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, SEARCH_DEBOUNCE_MS);
            }
        });
        search.setOnEditorActionListener((v, action, event) -> {
            // The search already runs from the text watcher, so the IME search action only hides
            // the keyboard.
            if (action == EditorInfo.IME_ACTION_SEARCH) { hideKeyboard(); return true; }
            return false;
        });
        clearSearch.setOnClickListener(v -> { search.setText(""); search.requestFocus(); });
    }

    @Override
    protected void onResume() {
        // load() runs on every resume, so counts, continue watching and My list reflect changes
        // made on detail or player screens.
        super.onResume();
        Nav.select(this, navItem());
        // The sync listener is registered only while the activity is resumed and removed in
        // onPause.
        sync.addListener(this);
        load();
    }

    @Override
    protected void onPause() {
        sync.removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Reads the active source, its last sync time and its item count off the main thread, then
     * decides between starting a sync, the syncing or empty state, or rebuilding the browse view.
     */
    private void load() {
        OndeApp.io().execute(() -> {
            Source s = new SourceRepository(this).activeSource();
            long syncedAt = s == null ? 0 : media.syncedAt(s.id, kind());
            int count = s == null ? 0 : media.count(s.id, kind());
            OndeApp.runOnMain(() -> {
                // The activity may have closed while the io task ran, so its views must not be
                // touched.
                if (isFinishing() || isDestroyed()) return;
                // With no active source configured, the catalog hands over to the welcome screen.
                if (s == null) { startActivity(new Intent(this, WelcomeActivity.class)); finish(); return; }
                // When the source changed, resetting the fingerprint forces a full rebuild, and
                // the old query is cleared.
                if (source != null && source.id != s.id) { shownSyncStamp = -1; search.setText(""); }
                source = s;
                // Shows the formatted item count, or the source name when the catalog is still
                // empty.
                countView.setText(count > 0
                        ? getString("series".equals(kind()) ? R.string.series_count : R.string.movies_count,
                        NumberFormat.getIntegerInstance().format(count))
                        : s.name);

                boolean running = sync.isRunning(s.id, kind());
                // For an empty catalog there are three cases. If it was never synced and no sync
                // is running, a first sync starts and the spinner shows. If it was synced before
                // and nothing is running, the empty state shows. Otherwise the spinner shows.
                if (count == 0) {
                    if (syncedAt == 0 && !running) sync.start(s.id, kind());
                    if (syncedAt != 0 && !running) showEmpty();
                    else showSyncing();
                } else {
                    // Data older than 12 hours (43,200,000 ms) triggers a background sync. The
                    // existing content stays visible, with only the sync bar shown.
                    if (!running && System.currentTimeMillis() - syncedAt > 12 * 60 * 60 * 1000L) {
                        sync.start(s.id, kind());
                        running = true;
                    }
                    syncBar.setVisibility(running ? View.VISIBLE : View.GONE);
                    stateView.setVisibility(View.GONE);
                    // The fingerprint moves when a sync finished or the source swapped.
                    long fingerprint = s.id * 31L + syncedAt;
                    if (fingerprint != shownSyncStamp) {
                        shownSyncStamp = fingerprint;
                        if (columns) buildCategories();
                        else buildShelves();
                    } else if (columns) {
                        buildCategories();
                    } else {
                        refreshPersonalShelves();
                    }
                    // A result grid resting over a browse list goes stale; recompute it in place.
                    if (!columns && !search.getText().toString().trim().isEmpty()) runSearch();
                }
            });
        });
    }

    private void showSyncing() {
        // When items are already on screen, a sync only shows the slim bar. Otherwise a
        // full-screen spinner shows the running item count, or a hint before any count arrives.
        if (hasContent()) { syncBar.setVisibility(View.VISIBLE); return; }
        stateView.setVisibility(View.VISIBLE);
        stateSpinner.setVisibility(View.VISIBLE);
        stateIcon.setVisibility(View.GONE);
        stateRetry.setVisibility(View.GONE);
        stateTitle.setText("series".equals(kind()) ? R.string.series_syncing : R.string.movies_syncing);
        int n = source == null ? 0 : sync.runningCount(source.id, kind());
        stateDetail.setText(n > 0
                ? getString(R.string.vod_sync_count, NumberFormat.getIntegerInstance().format(n))
                : getString(R.string.vod_sync_hint));
    }

    private void showEmpty() {
        stateView.setVisibility(View.VISIBLE);
        stateSpinner.setVisibility(View.GONE);
        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setImageResource("series".equals(kind()) ? R.drawable.ic_series : R.drawable.ic_movie);
        stateTitle.setText("series".equals(kind()) ? R.string.series_empty : R.string.movies_empty);
        stateDetail.setText(R.string.vod_empty_hint);
        stateRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error's title and hint from its code, with the code name on a second line, plus a
     * retry button.
     */
    private void showError(XtreamException e) {
        stateView.setVisibility(View.VISIBLE);
        stateSpinner.setVisibility(View.GONE);
        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setImageResource(R.drawable.ic_error);
        stateTitle.setText(Ui.errorTitle(e.getCode()));
        stateDetail.setText(getString(Ui.errorHint(e.getCode())) + "\n" + e.getCode().name());
        stateRetry.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSyncProgress(long sourceId, String kind, int count) {
        // Progress from other sources or kinds is ignored. The count is written only while the
        // full-screen spinner is showing.
        if (source == null || source.id != sourceId || !kind().equals(kind)) return;
        if (stateView.getVisibility() == View.VISIBLE && stateSpinner.getVisibility() == View.VISIBLE) {
            stateDetail.setText(getString(R.string.vod_sync_count,
                    NumberFormat.getIntegerInstance().format(count)));
        }
    }

    @Override
    public void onSyncDone(long sourceId, String kind, XtreamException error) {
        // On success, load() rebuilds from the new data. On failure, the error screen appears only
        // when nothing is on screen; otherwise the existing content stays and only the bar hides.
        if (source == null || source.id != sourceId || !kind().equals(kind)) return;
        syncBar.setVisibility(View.GONE);
        if (error != null && !hasContent()) showError(error);
        else if (error == null) load();
    }

    private boolean hasContent() {
        // Asks whichever adapter the current layout uses.
        return columns ? categoryAdapter.getItemCount() > 0 : shelfAdapter.getItemCount() > 0;
    }

    /** Categories side panel, with continue watching and My list leading. */
    private void buildCategories() {
        // The source id and kind are captured before the io task, so the background queries and
        // the staleness check below use the values from call time.
        long sid = source.id;
        String kind = kind();
        boolean series = "series".equals(kind);
        OndeApp.io().execute(() -> {
            // The continue-watching count comes from the same query the grid uses, so it is capped
            // at 100.
            int resumeCount = media.continueWatching(sid, series ? "episode" : "movie", 100).size();
            int libraryCount = media.items(sid, kind, "__fav__", null,
                    MediaRepository.Sort.DEFAULT, 0).size();
            int total = media.count(sid, kind);
            List<Category> cats = media.categories(sid, kind);
            OndeApp.runOnMain(() -> {
                // A result for a source that is no longer active is dropped. This path is fenced
                // by source id rather than by a generation.
                if (isDestroyed() || source == null || source.id != sid) return;
                List<Category> list = new ArrayList<>();
                if (resumeCount > 0) list.add(new Category(RESUME, getString(R.string.vod_continue), resumeCount));
                if (libraryCount > 0) list.add(new Category("__fav__",
                        getString(R.string.vod_my_list), libraryCount));
                list.add(new Category("__all__",
                        getString(series ? R.string.vod_all_series : R.string.vod_all_movies), total));
                for (Category c : cats) list.add("__none__".equals(c.id)
                        ? new Category(c.id, getString(R.string.category_uncategorized), c.channelCount) : c);

                // The current selection is kept across rebuilds whenever its id is still in the
                // new list.
                Category keep = null;
                for (Category c : list) if (c.id.equals(selectedId)) { keep = c; break; }
                boolean first = categoryAdapter.getItemCount() == 0;
                if (keep == null) {
                    // Falls back to the "__all__" entry, whose index depends on which leading
                    // entries exist. With both continue watching and My list it is 2, with one of
                    // them 1, and with neither 0.
                    keep = list.get(resumeCount > 0 ? (libraryCount > 0 ? 2 : 1) : (libraryCount > 0 ? 1 : 0));
                    sort = MediaRepository.Sort.RECENT;
                }
                String keepId = keep.id;
                selectedCount = keep.channelCount;
                selectedId = keepId;
                selectedName = keep.name;
                categoryAdapter.submit(list, keepId);
                // Only on the first fill does the panel scroll to the kept selection; later
                // rebuilds leave the user's scroll position alone.
                if (first) {
                    int pos = categoryAdapter.indexOf(keepId);
                    if (pos > 0) categoriesView.scrollToPosition(pos);
                }
                // A query typed before the rebuild still wins over the category grid.
                if (search.getText().toString().trim().isEmpty()) loadCategory(false);
                else runSearch();
            });
        });
    }

    /**
     * Fills the header from the selected* fields; the continue-watching entry has no sort control.
     * The grid restarts with the current sort.
     */
    private void loadCategory(boolean scrollTop) {
        if (source == null) return;
        boolean resume = RESUME.equals(selectedId);
        categoryTitle.setText(selectedName);
        sortView.setVisibility(resume ? View.GONE : View.VISIBLE);
        updateSortLabel();
        categoryCount.setText(countText(selectedCount));
        startGrid(selectedId, null, sort, scrollTop);
    }

    /** Show the first page of results for (category, query, sort) and arm infinite scroll. */
    private void startGrid(String cat, String query, MediaRepository.Sort s, boolean scrollTop) {
        long sid = source.id;
        String kind = kind();
        boolean series = "series".equals(kind);
        // A query always searches the catalog, so the continue-watching path applies only without
        // one.
        boolean resume = RESUME.equals(cat) && query == null;
        // Bumping the generation makes any in-flight grid or search result from before this call
        // drop itself when it lands.
        int gen = ++generation;
        pageCat = cat;
        pageQuery = query;
        pageSort = s;
        pageLoaded = 0;
        pageEnd = true;   // fenced until the first page says otherwise
        pageLoading = true;
        OndeApp.io().execute(() -> {
            // Continue watching comes from watch history, capped at 100 and never paged.
            // Everything else fetches the first PAGE items at offset 0.
            List<VodItem> items = resume
                    ? media.continueWatching(sid, series ? "episode" : "movie", 100)
                    : media.items(sid, kind, cat, query, s, PAGE, 0);
            // Only a query needs a separate match count.
            int total = query != null ? media.countMatching(sid, kind, query) : -1;
            OndeApp.runOnMain(() -> {
                // A result whose generation is older than the current one belongs to a grid the
                // user has already left.
                if (gen != generation || isDestroyed()) return;
                pageLoading = false;
                pageLoaded = items.size();
                // A short page ends paging. For example, 240 items back means more may exist,
                // while 150 means the end was reached.
                pageEnd = resume || items.size() < PAGE;
                resultsAdapter.submit(items, resume);
                resultsView.setVisibility(View.VISIBLE);
                if (scrollTop) resultsView.scrollToPosition(0);
                // Search results show the separate match total and continue watching shows its own
                // size. Category grids keep the count loadCategory already set.
                if (total >= 0) categoryCount.setText(countText(total));
                else if (resume) categoryCount.setText(countText(items.size()));
                if (!items.isEmpty()) stateView.setVisibility(View.GONE);
                else if (query != null) showMessage(R.drawable.ic_search,
                        getString(R.string.no_results, query));
                else showMessage(series ? R.drawable.ic_series : R.drawable.ic_movie,
                        getString("__fav__".equals(cat)
                                ? R.string.vod_my_list_empty : R.string.empty_category));
            });
        });
    }

    /** Fetch the next page of the current grid (triggered by scrolling near the end). */
    private void loadMore() {
        // The page state is snapshotted before the io task. The generation is read but not bumped,
        // so a startGrid call that lands meanwhile makes this page drop itself instead of being
        // appended to the new grid.
        if (source == null || pageEnd || pageLoading) return;
        long sid = source.id;
        String kind = kind();
        String cat = pageCat;
        String query = pageQuery;
        MediaRepository.Sort s = pageSort;
        int offset = pageLoaded;
        int gen = generation;
        pageLoading = true;
        OndeApp.io().execute(() -> {
            List<VodItem> more = media.items(sid, kind, cat, query, s, PAGE, offset);
            OndeApp.runOnMain(() -> {
                if (gen != generation || isDestroyed()) return;
                pageLoading = false;
                // The offset advances by what actually arrived, which keeps the next request
                // aligned even after a short page.
                pageLoaded += more.size();
                pageEnd = more.size() < PAGE;
                resultsAdapter.append(more);
            });
        });
    }


    private String countText(int n) {
        return getString("series".equals(kind()) ? R.string.series_count : R.string.movies_count,
                NumberFormat.getIntegerInstance().format(n));
    }

    private void updateSortLabel() {
        // No-op when the layout has no sort view.
        if (sortView == null) return;
        for (int i = 0; i < SORTS.length; i++) {
            if (SORTS[i] == sort) sortView.setText(SORT_LABELS[i]);
        }
    }

    /**
     * Reuses the state overlay for a plain icon-and-text message, with no spinner, detail or
     * retry.
     */
    private void showMessage(int icon, String text) {
        stateView.setVisibility(View.VISIBLE);
        stateSpinner.setVisibility(View.GONE);
        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setImageResource(icon);
        stateTitle.setText(text);
        stateDetail.setText("");
        stateRetry.setVisibility(View.GONE);
    }

    /** The shelf home: a hero, continue watching, My list, recently added, then a shelf per
     *  category. */
    private void buildShelves() {
        long sid = source.id;
        String kind = kind();
        // Bumps only the shelf fence, so the search grid's generation is unaffected and a search
        // resting over the shelves stays valid.
        int gen = ++shelfGeneration;
        boolean series = "series".equals(kind);
        OndeApp.io().execute(() -> {
            // The shelf shows at most 20 continue-watching items, fewer than the categories
            // panel's cap of 100.
            List<VodItem> resumeItems = media.continueWatching(sid, series ? "episode" : "movie", 20);
            List<VodItem> libraryItems = media.items(sid, kind, "__fav__", null,
                    MediaRepository.Sort.DEFAULT, SHELF_LIMIT);
            List<VodItem> recentItems = media.items(sid, kind, "__all__", null,
                    MediaRepository.Sort.RECENT, SHELF_LIMIT);
            List<Category> cats = media.categories(sid, kind);
            OndeApp.runOnMain(() -> {
                if (gen != shelfGeneration || isDestroyed()) return;
                List<ShelfAdapter.Shelf> list = new ArrayList<>();
                if (!resumeItems.isEmpty()) list.add(new ShelfAdapter.Shelf("resume",
                        getString(R.string.vod_continue), null, 0, true, resumeItems));
                if (!libraryItems.isEmpty()) list.add(new ShelfAdapter.Shelf("library",
                        getString(R.string.vod_my_list), "__fav__", 0, false, libraryItems));
                // The recent shelf is shown only when the items carry an added date.
                boolean hasDates = !recentItems.isEmpty() && recentItems.get(0).added > 0;
                if (hasDates) list.add(new ShelfAdapter.Shelf("recent",
                        getString(R.string.vod_recent), "__all__", 0, false, recentItems));
                for (Category c : cats) {
                    String name = "__none__".equals(c.id)
                            ? getString(R.string.category_uncategorized) : c.name;
                    // Category shelves start with null items and a "cat:" key. The adapter asks
                    // for their contents through loadShelf, which loadShelfItems answers.
                    list.add(new ShelfAdapter.Shelf("cat:" + c.id, name, c.id, c.channelCount,
                            false, null));
                }

                ShelfAdapter.Hero hero = null;
                // The hero comes from the recently added list. Its overline says new only when
                // those items carry added dates.
                VodItem featured = pickFeatured(recentItems);
                if (featured != null) {
                    hero = new ShelfAdapter.Hero();
                    hero.item = featured;
                    hero.overline = getString(hasDates ? R.string.vod_new : R.string.vod_featured);
                    hero.meta = VodText.meta(featured.year, VodText.genres(featured.genre),
                            ratingText(featured.rating));
                    hero.plot = featured.plot;
                    hero.image = featured.backdrop;
                }
                shelfAdapter.submit(hero, list);
                shelvesView.scheduleLayoutAnimation();
                // Only movies are enriched with extra info; series heroes keep the row data.
                if (hero != null && !series) enrichHero(hero, gen);
            });
        });
    }

    /** Prefers the first title with a poster, else the first one. */
    private static VodItem pickFeatured(List<VodItem> recent) {
        for (VodItem v : recent) if (v.poster != null) return v;
        // Returns null for an empty list, and then no hero is shown.
        return recent.isEmpty() ? null : recent.get(0);
    }

    private String ratingText(double rating) {
        // Returns null when VodText gives no rating text, so the meta line can omit the rating.
        String r = VodText.rating(rating);
        return r == null ? null : "★ " + r;
    }

    /** Fills in the hero's backdrop, plot and meta from the movie info. */
    private void enrichHero(ShelfAdapter.Hero hero, int gen) {
        long sid = source.id;
        OndeApp.io().execute(() -> {
            MovieInfo info;
            // The info comes from MovieInfoCache. It is keyed by source and provider id and may
            // need a network fetch, which is why it runs on the io executor.
            try { info = MovieInfoCache.load(this, sid, hero.item.providerId); }
            catch (XtreamException e) { return; }  // the row data already shows; enrichment is optional
            OndeApp.runOnMain(() -> {
                // Uses the shelf generation that built this hero, so the update is dropped if the
                // shelves have been rebuilt since.
                if (gen != shelfGeneration || isDestroyed()) return;
                if (info.backdrop != null) hero.image = info.backdrop;
                if (info.plot != null) hero.plot = info.plot;
                // Prefers the item's own year and rating, when the rating is positive. It falls
                // back to the fetched info, deriving the year from the release date.
                String year = hero.item.year != null ? hero.item.year
                        : XtreamParser.yearOf(info.releaseDate);
                hero.meta = VodText.meta(year,
                        VodText.genres(info.genre != null ? info.genre : hero.item.genre),
                        VodText.duration(this, info.durationSecs),
                        ratingText(hero.item.rating > 0 ? hero.item.rating : info.rating));
                shelfAdapter.updateHero(hero);
            });
        });
    }

    /**
     * Rebuilds the whole shelf list, which also reloads continue watching and My list.
     */
    private void refreshPersonalShelves() {
        buildShelves();
    }

    /** Fills a category shelf's items when the adapter asks for them. */
    private void loadShelfItems(ShelfAdapter.Shelf shelf) {
        if (source == null) return;
        long sid = source.id;
        String kind = kind();
        OndeApp.io().execute(() -> {
            List<VodItem> items = media.items(sid, kind, shelf.categoryId, null,
                    MediaRepository.Sort.DEFAULT, SHELF_LIMIT);
            OndeApp.runOnMain(() -> {
                // The result is written into the shelf object the adapter handed over, and then
                // the adapter is notified.
                shelf.items = items;
                shelf.loading = false;
                if (!isDestroyed()) shelfAdapter.shelfLoaded(shelf);
            });
        });
    }

    /**
     * A single Runnable instance, so handler.removeCallbacks can cancel the previously scheduled
     * search.
     */
    private final Runnable searchRunnable = this::runSearch;

    private void runSearch() {
        String q = search.getText().toString().trim();
        // In the grid mode a search is just a paged grid over "__all__" with the query, and an
        // empty query returns to the selected category.
        if (columns) {
            if (source == null) return;
            if (q.isEmpty()) loadCategory(true);
            else {
                categoryTitle.setText(R.string.search_results);
                categoryCount.setText("");
                sortView.setVisibility(View.GONE);
                startGrid("__all__", q, MediaRepository.Sort.DEFAULT, true);
            }
            return;
        }
        // Shelves: a query swaps the shelves for a result grid across the whole kind; a blank query
        // brings the shelves back.
        if (q.isEmpty() || source == null) {
            resultsView.setVisibility(View.GONE);
            shelvesView.setVisibility(View.VISIBLE);
            return;
        }
        // Shares the generation counter with startGrid, so a newer search or grid load makes this
        // result drop itself.
        int gen = ++generation;
        long sid = source.id;
        OndeApp.io().execute(() -> {
            // Shelf-mode search is a single unpaged query capped at SEARCH_LIMIT results.
            List<VodItem> items = media.items(sid, kind(), "__all__", q,
                    MediaRepository.Sort.DEFAULT, SEARCH_LIMIT);
            OndeApp.runOnMain(() -> {
                if (gen != generation || isDestroyed()) return;
                resultsAdapter.submit(items, false);
                resultsView.setVisibility(View.VISIBLE);
                if (shelvesView != null) shelvesView.setVisibility(View.GONE);
                resultsView.scrollToPosition(0);
                if (items.isEmpty()) showMessage(R.drawable.ic_search,
                        getString(R.string.no_results, q));
                else stateView.setVisibility(View.GONE);
            });
        });
    }

    private void open(VodItem item) {
        // Episodes open their series' details. An episode without a series id, or any other kind,
        // does nothing.
        if ("movie".equals(item.kind)) MovieDetailActivity.start(this, item.sourceId, item.providerId);
        else if ("series".equals(item.kind)) SeriesDetailActivity.start(this, item.sourceId, item.providerId);
        else if ("episode".equals(item.kind) && item.seriesId != null)
            SeriesDetailActivity.start(this, item.sourceId, item.seriesId);
    }

    /** From the hero: a movie starts playing; anything else opens its details. */
    private void play(VodItem item) {
        // Only movies start playback directly; every other kind falls back to open().
        if ("movie".equals(item.kind)) MovieDetailActivity.startAndPlay(this, item.sourceId, item.providerId);
        else open(item);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * The media kind used for every repository query and sync. "series" switches strings, icons
     * and the history kind to series, and any other value is treated as movies.
     */
    protected abstract String kind();

    /**
     * Navigation item for this screen, selected on resume and used to detect a tap on the
     * already-active item.
     */
    protected abstract int navItem();
}
