package tv.onde.player.epg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.onde.player.OndeApp;
import tv.onde.player.data.CatalogDb;
import tv.onde.player.data.Settings;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.xtream.Programme;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/**
 * Programme data for the timeline, fetched one channel at a time with the short EPG call.
 *
 * <p>Results are kept in memory and in the catalog database. The refresh time of a channel follows
 * from its schedule: no sooner than {@link #MIN_REFRESH_MS} after a fetch, no later than
 * {@link #TTL_MS}, and otherwise half an hour before the last known programme ends.</p>
 *
 * <p>The worker pool is LIFO and bounded, so the newest requests run first and the oldest queued
 * ones are dropped when the queue is full.</p>
 */
public final class EpgStore {

    private static final String TAG = "OndeEpg";

    /** Number of entries asked for per request. */
    private static final int FETCH_LIMIT = 12;

    private static final long TTL_MS = 3L * 60 * 60 * 1000;
    private static final long MIN_REFRESH_MS = 15L * 60 * 1000;
    private static final long EMPTY_RETRY_MS = 60L * 60 * 1000;
    private static final long FAILURE_RETRY_MS = 10L * 60 * 1000;
    private static final long KEEP_PAST_MS = 60L * 60 * 1000;
    private static final int MAX_QUEUE = 40;

    private static EpgStore instance;

    private final Context app;
    private final CatalogDb db;
    private final ThreadPoolExecutor executor;
    private final LruCache<String, Entry> memory = new LruCache<>(1500);
    private final Set<String> inFlight = new HashSet<>();
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /** Per-source credential cache. */
    private final Map<Long, XtreamCredentials> credentials = new ConcurrentHashMap<>();

    private volatile boolean pruned;
    private long offsetMs;

    private EpgStore(Context ctx) {
        app = ctx;
        db = CatalogDb.get(ctx);
        // Three fixed threads. The pool never grows past them because the queue accepts every
        // offer, and all three exit after 30 s idle.
        executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LifoQueue(), r -> {
            Thread t = new Thread(() -> {
                // Priority is set inside the new thread because the call affects the calling
                // thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }, "epg");
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
        offsetMs = new Settings(ctx).epgOffsetHours() * 3600000L;
    }

    /** Process-wide instance bound to the application context. */
    public static synchronized EpgStore get(Context context) {
        if (instance == null) instance = new EpgStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Applies a new EPG shift to everything already held and notifies listeners. Nothing is
     * refetched.
     */
    public void setOffsetHours(int hours) {
        // Two hours gives 7,200,000 ms. It reaches every held entry on its next peek.
        offsetMs = hours * 3600000L;
        // A source id of -1 with a null stream id tells listeners that every channel changed.
        for (Listener l : listeners) l.onEpgUpdated(-1, null);
    }

    /** Drops all cached programmes, in memory and in the database. */
    public void clearAll() {
        // The table deletes run on the io executor. Memory is cleared and listeners are told only
        // after them, so a channel asked for again cannot read the old rows back.
        OndeApp.io().execute(() -> {
            SQLiteDatabase wr = db.getWritableDatabase();
            wr.delete("epg_programmes", null, null);
            wr.delete("epg_fetches", null, null);
            memory.evictAll();
            OndeApp.runOnMain(() -> { for (Listener l : listeners) l.onEpgUpdated(-1, null); });
        });
    }

    /** Drops the in-memory cache so that entries are read again. */
    public void reloadAll() {
        memory.evictAll();
        for (Listener l : listeners) l.onEpgUpdated(-1, null);
    }

    public interface Listener {
        void onEpgUpdated(long sourceId, String streamId);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Programmes held for the channel, shifted by the current offset. {@code null} means nothing has
     * been loaded yet.
     */
    public List<Programme> peek(long sourceId, String streamId) {
        Entry e = memory.get(key(sourceId, streamId));
        return e == null ? null : e.view(offsetMs);
    }

    /** Requests a fetch when the channel is unknown or due for a refresh. */
    public void request(long sourceId, String streamId, String epgId) {
        if (streamId == null) return;
        String k = key(sourceId, streamId);
        Entry e = memory.get(k);
        if (e != null && System.currentTimeMillis() < e.refreshAt) return;
        // The add fails when the key is already queued or running, so each channel has at most one
        // pending fetch.
        if (!inFlight.add(k)) return;
        // The database is consulted only when memory holds nothing for the channel.
        executor.execute(new Fetch(k, sourceId, streamId, e));
    }

    public static Programme current(List<Programme> list, long now) {
        if (list == null) return null;
        for (Programme p : list) if (p.isOnAir(now)) return p;
        return null;
    }

    public static Programme next(List<Programme> list, long now) {
        if (list == null) return null;
        for (Programme p : list) if (p.startMs > now) return p;
        return null;
    }

    /** Remove an account from the credential cache, for when that source is deleted. */
    public void forgetSource(long sourceId) {
        credentials.remove(sourceId);
    }

    /** Everything not yet finished, for the timeline row. */
    public static List<Programme> upcoming(List<Programme> list, long now) {
        if (list == null) return Collections.emptyList();
        ArrayList<Programme> out = new ArrayList<>();
        for (Programme p : list) if (p.stopMs > now) out.add(p);
        return out;
    }

    private static String key(long sourceId, String streamId) {
        // Example: source 3 and stream 1201 give "3:1201".
        return sourceId + ":" + streamId;
    }

    /**
     * When the schedule should be fetched again: half an hour before the last programme ends,
     * clamped between the minimum refresh and the TTL.
     */
    private static long refreshAt(List<Programme> list, long now) {
        if (list.isEmpty()) return now + EMPTY_RETRY_MS;
        // The last element is taken as the latest end, so the list is expected in start order, as
        // readDb returns it.
        long lastEnd = list.get(list.size() - 1).stopMs;
        // Example with now at 12:00: a last end of 14:00 gives 13:30; 12:20 gives 12:15 from the
        // minimum; 20:00 gives 15:00 from the TTL.
        return Math.max(now + MIN_REFRESH_MS,
                Math.min(now + TTL_MS, lastEnd - 30L * 60 * 1000));
    }

    private void deliver(String k, long sourceId, String streamId, Entry entry) {
        OndeApp.runOnMain(() -> {
            inFlight.remove(k);
            if (entry == null) return;
            memory.put(k, entry);
            for (Listener l : listeners) l.onEpgUpdated(sourceId, streamId);
        });
    }

    /** LIFO with a bound: the newest request runs first, the oldest queued ones are dropped. */
    private static final class LifoQueue extends LinkedBlockingDeque<Runnable> {
        @Override
        public boolean offer(Runnable r) {
            // Drops from the tail, which holds the oldest request because new ones go to the head.
            // The dropped fetch releases its key so that channel can be requested again.
            while (size() >= MAX_QUEUE) {
                Runnable dropped = pollLast();
                if (dropped instanceof Fetch) ((Fetch) dropped).dropped();
            }
            // Always accepted, so the executor never rejects a task; it takes from the head, which
            // makes the newest request run first.
            return offerFirst(r);
        }

        @Override
        public boolean add(Runnable r) {
            return offer(r);
        }
    }

    private final class Fetch implements Runnable {
        final String cacheKey;
        final long sourceId;
        final String streamId;
        /** The due memory entry being refreshed; null when memory holds nothing. */
        final Entry known;

        Fetch(String cacheKey, long sourceId, String streamId, Entry known) {
            this.cacheKey = cacheKey;
            this.sourceId = sourceId;
            this.streamId = streamId;
            this.known = known;
        }

        void dropped() {
            OndeApp.runOnMain(() -> inFlight.remove(cacheKey));
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            Entry cached = known;
            if (known == null) {
                try {
                    cached = readDb(now);
                } catch (RuntimeException e) {
                    Log.w(TAG, "EPG cache read failed: " + e.getClass().getSimpleName());
                }
                // A stored schedule that is not yet due is delivered without touching the network.
                if (cached != null && now < cached.refreshAt) {
                    deliver(cacheKey, sourceId, streamId, cached);
                    return;
                }
            }
            try {
                XtreamCredentials creds = credentials.get(sourceId);
                // Credentials are looked up once per source and reused until forgetSource removes
                // them.
                if (creds == null) {
                    creds = new SourceRepository(app).credentials(sourceId);
                    credentials.put(sourceId, creds);
                }
                List<Programme> fresh = new XtreamClient(creds).shortEpg(streamId, FETCH_LIMIT);
                // Keep programmes that ended within the last hour.
                fresh = upcoming(fresh, now - KEEP_PAST_MS);
                // An empty answer replaces the cache only when the cached schedule has nothing on
                // air or ahead.
                if (fresh.isEmpty() && cached != null
                        && !upcoming(cached.programmes, now).isEmpty()) {
                    // Empty answer while the cached schedule is still current: keep showing it and
                    // retry in an hour.
                    deliver(cacheKey, sourceId, streamId, new Entry(cached.programmes, now + EMPTY_RETRY_MS));
                    return;
                }
                // Written even when empty, so the fetch time is stored and a restart waits an hour
                // before asking again.
                writeDb(fresh, now);
                deliver(cacheKey, sourceId, streamId, new Entry(fresh, refreshAt(fresh, now)));
            } catch (RuntimeException | XtreamException e) {
                Log.w(TAG, "EPG fetch failed: " + (e instanceof XtreamException
                        ? ((XtreamException) e).getCode() : e.getClass().getSimpleName()));
                // Keep the cached answer visible and try again soon.
                List<Programme> fallback = cached != null ? cached.programmes : Collections.emptyList();
                // Without a memory or database entry the fallback is an empty schedule, retried in
                // ten minutes.
                deliver(cacheKey, sourceId, streamId, new Entry(fallback, now + FAILURE_RETRY_MS));
            }
        }

        private Entry readDb(long now) {
            SQLiteDatabase rd = db.getReadableDatabase();
            String[] key = {String.valueOf(sourceId), streamId};
            long fetchedAt;
            try (Cursor c = rd.rawQuery(
                    "SELECT fetched_at FROM epg_fetches WHERE source_id = ? AND stream_id = ?", key)) {
                // No fetch row means the channel was never fetched. A row with no programmes is a
                // stored empty answer and still yields an entry.
                if (!c.moveToFirst()) return null;
                fetchedAt = c.getLong(0);
            }
            List<Programme> out = new ArrayList<>();
            try (Cursor c = rd.rawQuery("SELECT title, description, start_ms, stop_ms"
                            + " FROM epg_programmes WHERE source_id = ? AND stream_id = ? AND stop_ms > ?"
                            + " ORDER BY start_ms",
                    new String[]{key[0], key[1], String.valueOf(now)})) {
                while (c.moveToNext()) {
                    out.add(new Programme(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3)));
                }
            }
            // The refresh time counts from the stored fetch time, not from now, so a restart does
            // not postpone a due refresh. An empty list gives the fetch time plus one hour.
            return new Entry(out, refreshAt(out, fetchedAt));
        }

        private void writeDb(List<Programme> list, long now) {
            SQLiteDatabase wr = db.getWritableDatabase();
            String[] key = {String.valueOf(sourceId), streamId};
            wr.beginTransaction();
            try {
                // The delete and the inserts share one transaction, so a failure part-way leaves
                // the previous schedule in place.
                wr.delete("epg_programmes", "source_id = ? AND stream_id = ?", key);
                SQLiteStatement st = wr.compileStatement(
                        "INSERT OR REPLACE INTO epg_programmes"
                                + "(source_id, stream_id, start_ms, stop_ms, title, description)"
                                + " VALUES (?,?,?,?,?,?)");
                for (Programme p : list) {
                    st.clearBindings();
                    st.bindLong(1, sourceId);
                    st.bindString(2, streamId);
                    st.bindLong(3, p.startMs);
                    st.bindLong(4, p.stopMs);
                    st.bindString(5, p.title);
                    st.bindString(6, p.description == null ? "" : p.description);
                    st.executeInsert();
                }
                // The fetch time is recorded even when the answer was empty.
                ContentValues meta = new ContentValues();
                meta.put("source_id", sourceId);
                meta.put("stream_id", streamId);
                meta.put("fetched_at", now);
                wr.insertWithOnConflict("epg_fetches", null, meta, SQLiteDatabase.CONFLICT_REPLACE);
                // Runs once per process and removes rows of every channel that ended more than an
                // hour before this fetch.
                if (!pruned) {
                    pruned = true;
                    wr.delete("epg_programmes", "stop_ms < ?", new String[]{String.valueOf(now - KEEP_PAST_MS)});
                }
                wr.setTransactionSuccessful();
            } finally {
                wr.endTransaction();
            }
        }
    }

    /** A schedule and the instant it should be refreshed. */
    private static final class Entry {
        final List<Programme> programmes;
        final long refreshAt;

        private List<Programme> shifted;
        private long shiftedFor;

        Entry(List<Programme> programmes, long refreshAt) {
            this.programmes = programmes;
            this.refreshAt = refreshAt;
        }

        /**
         * The same schedule shifted by the given offset. The shifted copy is rebuilt only when the
         * offset changes.
         */
        List<Programme> view(long offsetMs) {
            // A zero offset returns the stored list itself, not a copy.
            if (offsetMs == 0) return programmes;
            if (shifted == null || shiftedFor != offsetMs) {
                ArrayList<Programme> out = new ArrayList<>(programmes.size());
                for (Programme p : programmes) {
                    out.add(new Programme(p.title, p.description, p.startMs + offsetMs, p.stopMs + offsetMs));
                }
                shifted = out;
                shiftedFor = offsetMs;
            }
            return shifted;
        }
    }
}
