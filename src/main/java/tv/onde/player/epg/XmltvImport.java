/*
 * Imports XMLTV guide listings for one source's channels into the catalog database and records
 * when each import was tried and when it succeeded. autoRefresh and start hand the work to the io
 * executor, where run lets only one import proceed at a time. Under run, importNow fetches the
 * stream and importStream maps provider channels to XMLTV ids, stream-parses programmes, and
 * writes them in batches. Afterwards it marks which streams got listings and purges expired rows.
 * Results are reported on the main thread, after the guide matchers are reloaded when the import
 * succeeded.
 */
package tv.onde.player.epg;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.onde.player.OndeApp;
import tv.onde.player.data.CatalogDb;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.xtream.TextNormalizer;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamException;

/**
 * Import of XMLTV EPG data for a source's channels. A failure only means
 * "no new guide data"; existing rows are left as they are.
 *
 * <p>The stream is parsed with a streaming pull parser; programmes for
 * channels that no current item maps to are discarded on the fly, so memory
 * stays bounded to one channel-id map plus one batch regardless of file size.
 */
public final class XmltvImport {

    private XmltvImport() {
    }

    public interface Listener {
        /** Main-thread callback. {@code programmeCount} is rows written by this import. */
        void onDone(boolean ok, int programmeCount);
    }

    private static final String TAG = "OndeXmltv";
    /**
     * Preference file holding two stamps per source: "at_<id>" for the last successful import and
     * "try_<id>" for the last attempt.
     */
    private static final String PREFS = "epg_xmltv";
    /** 12 hours between automatic imports. */
    public static final long AUTO_INTERVAL_MS = 12L * 60 * 60_000;
    /**
     * Programmes that ended more than an hour before now are neither stored nor kept; the cleanup
     * at the end of importStream deletes them by the same bound.
     */
    private static final long KEEP_PAST_MS = 60 * 60_000;
    /** Window of listings we actually store: now -> +36h. */
    private static final long KEEP_AHEAD_MS = 36L * 60 * 60_000;
    /**
     * Rows buffered before a flush; because of fan-out one programme can add several rows, so a
     * flush may exceed this size.
     */
    private static final int BATCH = 500;

    /**
     * One flag shared by all sources, so at most one import runs at a time in this process,
     * whatever the source.
     */
    private static final AtomicBoolean running = new AtomicBoolean();

    public static boolean isRunning() {
        return running.get();
    }

    /** Epoch millis of the last successful import for {@code sourceId}, or 0. */
    public static long lastImport(Context c, long sourceId) {
        return prefs(c).getLong("at_" + sourceId, 0);
    }

    /**
     * Auto-refresh the active source if neither the last import nor the last
     * attempt is within {@link #AUTO_INTERVAL_MS}.
     */
    public static void autoRefresh(Context c) {
        Context app = c.getApplicationContext();
        OndeApp.io().execute(() -> {
            Source src = new SourceRepository(app).activeSource();
            if (src == null) return;
            // Using the later of the success and attempt stamps means a failed attempt also pushes
            // back the next automatic try.
            long last = Math.max(lastImport(app, src.id),
                    prefs(app).getLong("try_" + src.id, 0));
            if (System.currentTimeMillis() - last < AUTO_INTERVAL_MS) return;
            run(app, src.id, null);
        });
    }

    /** Explicit refresh of one source, reported to {@code listener} if given. */
    public static void start(Context c, long sourceId, Listener listener) {
        Context app = c.getApplicationContext();
        OndeApp.io().execute(() -> run(app, sourceId, listener));
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Worker body: fetch, stream-parse, store, then reload matchers on main. */
    private static void run(Context app, long sourceId, Listener listener) {
        // A call that finds an import already running does nothing except report failure with zero
        // rows to its listener.
        if (!running.compareAndSet(false, true)) {
            if (listener != null) OndeApp.runOnMain(() -> listener.onDone(false, 0));
            return;
        }
        boolean ok = false;
        int count = 0;
        // Stamp the attempt so a failing provider isn't retried automatically
        // before the full interval has passed.
        prefs(app).edit().putLong("try_" + sourceId, System.currentTimeMillis()).apply();
        try {
            count = importNow(app, sourceId);
            ok = true;
            // The success stamp is written only after importNow returns without throwing; on
            // failure only the attempt stamp above changes.
            prefs(app).edit().putLong("at_" + sourceId, System.currentTimeMillis()).apply();
        } catch (XtreamException e) {
            Log.w(TAG, "XMLTV failed: " + e.getCode());
        } catch (RuntimeException e) {
            Log.w(TAG, "XMLTV failed: " + e.getClass().getSimpleName());
        } finally {
            // Cleared before the main-thread callback is posted, so a listener that starts a new
            // import from onDone is not refused.
            running.set(false);
        }
        // Effectively final copies for the lambda below.
        boolean fOk = ok;
        int fCount = count;
        OndeApp.runOnMain(() -> {
            // Matchers are reloaded only on success; a failed import leaves existing rows and
            // matchers untouched.
            if (fOk) EpgStore.get(app).reloadAll();
            if (listener != null) listener.onDone(fOk, fCount);
        });
    }

    /** Fetch + store synchronously. Caller owns the worker thread. */
    private static int importNow(Context app, long sourceId) throws XtreamException {
        XtreamClient client = new XtreamClient(new SourceRepository(app).credentials(sourceId));
        // One-element array because the lambda cannot assign a local; if xmltv never invokes the
        // callback, the result stays 0.
        int[] count = new int[1];
        client.xmltv(in -> count[0] = importStream(app, sourceId, in));
        return count[0];
    }

    /** Parse one stream, storing programmes for items' own streams. */
    static int importStream(Context app, long sourceId, InputStream in) throws IOException {
        CatalogDb db = CatalogDb.get(app);
        // epg_id (lowercased) -> provider ids, and normalized name fallback.
        // Several items can share a listing, so fan out.
        Map<String, List<String>> byEpgId = new HashMap<>();
        Map<String, List<String>> byName = new HashMap<>();
        try (Cursor cur = db.getReadableDatabase().rawQuery(
                "SELECT provider_id, epg_id, name FROM channels WHERE source_id = ?",
                new String[]{String.valueOf(sourceId)})) {
            while (cur.moveToNext()) {
                String pid = cur.getString(0);
                String eid = cur.getString(1);
                // Null or blank epg ids are skipped; keys are trimmed and lowercased, so "
                // BBC1.uk" and "bbc1.uk" collect into one list.
                if (eid != null && !eid.trim().isEmpty()) {
                    byEpgId.computeIfAbsent(eid.trim().toLowerCase(Locale.ROOT),
                            k -> new ArrayList<>()).add(pid);
                }
                String n = TextNormalizer.normalize(cur.getString(2));
                if (!n.isEmpty()) {
                    byName.computeIfAbsent(n, k -> new ArrayList<>()).add(pid);
                }
            }
        }
        // With nothing to match against, the stream is left unread and no cleanup runs.
        if (byEpgId.isEmpty() && byName.isEmpty()) return 0; // no channels to match

        long now = System.currentTimeMillis();
        // With now at 12:00, the kept window runs from 11:00 today to 00:00 two days later.
        long windowStart = now - KEEP_PAST_MS;
        long windowEnd = now + KEEP_AHEAD_MS;
        // XMLTV channel id -> provider ids this file carries listings for.
        Map<String, List<String>> xmlChannelTargets = new HashMap<>();
        // Stream ids that got at least one kept programme, for the fetch marks.
        Set<String> fetched = new HashSet<>();
        int kept = 0;
        SQLiteDatabase w = db.getWritableDatabase();
        // Each row is {provider id, start, stop, trimmed title, trimmed description or ""}, in the
        // order flush binds them.
        List<Object[]> batch = new ArrayList<>();

        try {
            XmlPullParser xp = Xml.newPullParser();
            xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xp.setInput(in, null);
            // Parser state: the channel being read with its display names, and the programme being
            // read with its times and texts.
            String chId = null;
            List<String> chNames = new ArrayList<>();
            String curChannel = null;
            long start = 0, stop = 0;
            String title = null, desc = null;
            for (int e = xp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    String tag = xp.getName();
                    if ("channel".equals(tag)) {
                        chId = xp.getAttributeValue(null, "id");
                        chNames.clear();
                    } else if ("display-name".equals(tag) && chId != null) {
                        // nextText consumes the element through its end tag, so the loop never
                        // sees display-name, title or desc end tags.
                        chNames.add(xp.nextText());
                    } else if ("programme".equals(tag)) {
                        curChannel = xp.getAttributeValue(null, "channel");
                        // parseTime yields 0 for a missing or malformed time; a stop of 0 then
                        // fails the stop > windowStart test below.
                        start = parseTime(xp.getAttributeValue(null, "start"));
                        stop = parseTime(xp.getAttributeValue(null, "stop"));
                        title = null;
                        desc = null;
                    } else if ("title".equals(tag) && curChannel != null && title == null) {
                        title = xp.nextText();
                    } else if ("desc".equals(tag) && curChannel != null && desc == null) {
                        desc = xp.nextText();
                    }
                } else if (e == XmlPullParser.END_TAG) {
                    String tag = xp.getName();
                    if ("channel".equals(tag) && chId != null) {
                        List<String> ids = match(chId, chNames, byEpgId, byName);
                        // Unmatched channels are not cached here, so a programme for them gets one
                        // more lookup by id alone below.
                        if (!ids.isEmpty()) xmlChannelTargets.put(chId, ids);
                        chId = null;
                    } else if ("programme".equals(tag) && curChannel != null) {
                        List<String> ids = xmlChannelTargets.get(curChannel);
                        if (ids == null) {
                            // The result is cached even when empty, so each unknown XMLTV channel
                            // id is looked up at most once.
                            ids = match(curChannel, Collections.emptyList(), byEpgId, byName);
                            xmlChannelTargets.put(curChannel, ids);
                        }
                        // A programme is kept if it overlaps the window and has a positive
                        // duration: with windowStart 11:00, a 10:30–11:30 programme is kept, but
                        // one running 10:00–11:00 is not.
                        if (!ids.isEmpty() && title != null
                                && stop > windowStart && start < windowEnd && stop > start) {
                            // Fan-out: every provider channel mapped to this XMLTV id gets its own
                            // row.
                            for (String pid : ids) {
                                batch.add(new Object[]{pid, start, stop, title.trim(),
                                        desc == null ? "" : desc.trim()});
                                fetched.add(pid);
                            }
                            if (batch.size() >= BATCH) {
                                kept += flush(w, sourceId, batch, now);
                            }
                        }
                        curChannel = null;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Parse errors surface as IOException; batches already flushed stay committed.
            throw new IOException("xmltv");
        }
        // Writes the final partial batch.
        kept += flush(w, sourceId, batch, now);

        // Mark the streams this file delivered listings for and expire old
        // programme rows, in one small transaction.
        w.beginTransaction();
        try {
            for (String pid : fetched) {
                ContentValues v = new ContentValues();
                v.put("source_id", sourceId);
                v.put("stream_id", pid);
                v.put("fetched_at", now);
                // A conflicting mark row is replaced, so a repeat import refreshes fetched_at.
                w.insertWithOnConflict("epg_fetches", null, v,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            // The expiry has no source filter, so it removes old programmes of every source, not
            // only this one.
            w.delete("epg_programmes", "stop_ms < ?", new String[]{String.valueOf(windowStart)});
            w.setTransactionSuccessful();
        } finally {
            w.endTransaction();
        }
        return kept;
    }

    /** XMLTV channel ids matched by epg_id equality, then by display name. */
    private static List<String> match(String chId, List<String> names,
                                      Map<String, List<String>> byEpgId,
                                      Map<String, List<String>> byName) {
        // An epg id hit wins outright; display names are tried only when the id matches nothing.
        List<String> ids = new ArrayList<>();
        if (chId != null) {
            List<String> hit = byEpgId.get(chId.trim().toLowerCase(Locale.ROOT));
            if (hit != null) ids.addAll(hit);
        }
        if (ids.isEmpty()) {
            // The first display name that matches ends the search, so later names can't add
            // channels.
            for (String n : names) {
                List<String> hit = byName.get(TextNormalizer.normalize(n));
                if (hit != null) {
                    ids.addAll(hit);
                    break;
                }
            }
        }
        return ids;
    }

    /**
     * Writes and clears one batch in its own transaction, reusing one compiled statement; each row
     * replaces any conflicting row. Returns rows executed, replacements included, so the total
     * counts rows written, not distinct programmes.
     */
    private static int flush(SQLiteDatabase w, long sourceId, List<Object[]> batch, long now) {
        if (batch.isEmpty()) return 0;
        int n = 0;
        w.beginTransaction();
        try {
            SQLiteStatement st = w.compileStatement(
                    "INSERT OR REPLACE INTO epg_programmes(source_id, stream_id, start_ms, "
                            + "stop_ms, title, description) VALUES (?,?,?,?,?,?)");
            for (Object[] r : batch) {
                st.clearBindings();
                st.bindLong(1, sourceId);
                st.bindString(2, (String) r[0]);
                st.bindLong(3, (Long) r[1]);
                st.bindLong(4, (Long) r[2]);
                st.bindString(5, (String) r[3]);
                st.bindString(6, (String) r[4]);
                st.executeInsert();
                n++;
            }
            w.setTransactionSuccessful();
        } finally {
            w.endTransaction();
        }
        // Cleared only after commit; if an insert throws, the exception propagates past this line
        // and the batch is left as it was.
        batch.clear();
        return n;
    }

    /** XMLTV timestamps: {@code YYYYMMDDHHMMSS} plus optional {@code +HHMM} offset. */
    static long parseTime(String s) {
        if (s == null) return 0;
        s = s.trim();
        // Anything shorter than the 14 date-time digits yields 0, as does any parse failure below.
        if (s.length() < 14) return 0;
        try {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear() zeroes every field, including milliseconds, so the result depends only on
            // the parsed digits.
            c.clear();
            c.set(Integer.parseInt(s.substring(0, 4)),
                    Integer.parseInt(s.substring(4, 6)) - 1,
                    Integer.parseInt(s.substring(6, 8)),
                    Integer.parseInt(s.substring(8, 10)),
                    Integer.parseInt(s.substring(10, 12)),
                    Integer.parseInt(s.substring(12, 14)));
            long ms = c.getTimeInMillis();
            String tz = s.substring(14).trim();
            // An offset needs a sign and four digits; a time without one, or with an unreadable
            // one, is taken as UTC.
            if (tz.length() >= 5 && (tz.charAt(0) == '+' || tz.charAt(0) == '-')) {
                int sign = tz.charAt(0) == '-' ? -1 : 1;
                int hh = Integer.parseInt(tz.substring(1, 3));
                int mm = Integer.parseInt(tz.substring(3, 5));
                // Subtracting converts local time to UTC: a clock of 120000 with "+0200" gives
                // 10:00 UTC, while "-0500" adds five hours to give 17:00 UTC.
                ms -= sign * (hh * 3_600_000L + mm * 60_000L);
            }
            return ms;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
