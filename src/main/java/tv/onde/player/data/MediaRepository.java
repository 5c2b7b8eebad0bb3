/*
 * Stores and queries a per-source movie and series catalogue in the SQLite database obtained from
 * CatalogDb. sync wipes and rebuilds the categories and vod_items rows of one (source, kind)
 * inside a single transaction, fed by the XtreamClient category list and its streamed item
 * callback, then stamps vod_sync. The read methods query those rows, left-joining vod_library to
 * flag starred items and appending the Parental.excludeSql fragment to filter them. watch_progress
 * holds resume positions keyed by (source, kind, provider id); saveProgress writes it and
 * progress, find, episodeProgress, lastEpisode and continueWatching read it.
 */
package tv.onde.player.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.onde.player.xtream.DiagnosticCode;
import tv.onde.player.xtream.LiveCategory;
import tv.onde.player.xtream.TextNormalizer;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamException;

/**
 * Catalogue VOD/Séries : catégories et éléments synchronisés depuis Xtream (par source + kind),
 * bibliothèque ★, et progression de lecture (reprendre la lecture).
 */
public final class MediaRepository {
    /**
     * Values of the kind column; sync treats SERIES as the series endpoints and any other kind as
     * movies, while EPISODE rows only appear in watch_progress, which episodeProgress and
     * lastEpisode query with the literal 'episode'.
     */
    public static final String MOVIE = "movie";
    public static final String SERIES = "series";
    public static final String EPISODE = "episode";

    /** À partir de ce ratio, l'élément est considéré comme vu et sa progression est effacée. */
    public static final double WATCHED_RATIO = 0.95;

    /** En deçà : pas de reprise mémorisée. */
    public static final long MIN_RESUME_MS = 30_000L;

    /** Instant de la dernière synchro de ce catalogue, 0 si jamais. */
    public long syncedAt(long sourceId, String kind) {
        // The stamp is written as the last step of the sync transaction, so a nonzero value means
        // a completed sync; with no row the result is 0.
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT synced_at FROM vod_sync WHERE source_id = ? AND kind = ?",
                new String[]{String.valueOf(sourceId), kind})) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    /** Nombre d'éléments synchronisés pour ce catalogue (0 = pas encore de synchro). */
    public int count(long sourceId, String kind) {
        // The parental fragment is appended here too, so this count follows the same filtering as
        // items and can be lower than the total that sync returned.
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM vod_items v WHERE source_id = ? AND kind = ?"
                        + Parental.excludeSql("v.category_id", "v.source_id", kind),
                new String[]{String.valueOf(sourceId), kind})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Every order except the favourites default ends on v.position, so ties keep the order in
     * which the provider sent the items.
     */
    public enum Sort {DEFAULT, RECENT, ALPHA, RATING}

    /**
     * Each method asks this helper for a readable or writable database at call time; no
     * SQLiteDatabase is kept in a field.
     */
    private final CatalogDb db;

    public MediaRepository(Context context) {
        db = CatalogDb.get(context);
    }

    /** Callback de progression (appelé pendant la synchro). */
    public interface Progress {
        /**
         * sync calls it after every 500th insert with the running total (500, 1000, …); a final
         * partial total such as 1234 is only returned, not reported here.
         */
        void onCount(int count);
    }

    /**
     * Télécharge catégories + catalogue en flux et remplace en bloc ce (source, kind).
     *
     * @return le nombre d'éléments importés
     */
    public int sync(long sourceId, String kind, XtreamClient client, Progress progress) throws XtreamException {
        boolean series = SERIES.equals(kind);
        // Categories are fetched before the transaction opens, so a failure here leaves the stored
        // catalogue untouched.
        List<LiveCategory> categories = client.vodCategories(series);
        SQLiteDatabase db = this.db.getWritableDatabase();
        // Deletes and inserts share one transaction: if vodList throws partway, endTransaction
        // runs without setTransactionSuccessful and the previous rows come back.
        db.beginTransaction();
        try {
            db.delete("categories", "source_id = ? AND type = ?",
                    new String[]{String.valueOf(sourceId), kind});
            db.delete("vod_items", "source_id = ? AND kind = ?",
                    new String[]{String.valueOf(sourceId), kind});
            // Compiled once and reused for every row; clearBindings resets the previous row's
            // values before binding the next.
            SQLiteStatement insCat = db.compileStatement("INSERT OR REPLACE INTO categories(source_id, type, " +
                    "provider_id, name, position) VALUES (?,?,?,?,?)");
            // i records provider order as position, which categories() sorts by.
            int i = 0;
            // Holds the ids actually stored, so items can be checked against them below.
            Set<String> catIds = new HashSet<>();
            for (LiveCategory c : categories) {
                insCat.clearBindings();
                insCat.bindLong(1, sourceId);
                insCat.bindString(2, kind);
                insCat.bindString(3, c.id);
                insCat.bindString(4, c.name);
                insCat.bindLong(5, i++);
                insCat.executeInsert();
                catIds.add(c.id);
            }
            SQLiteStatement insItem = db.compileStatement("INSERT OR REPLACE INTO vod_items(source_id, kind, " +
                    "provider_id, name, name_norm, poster, category_id, rating, added, ext, year, plot, backdrop, " +
                    "genre, position) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // A one-element array because the lambda cannot assign a local; the value is both the
            // item's position and the returned count.
            final int[] count = {0};
            client.vodList(series, entry -> {
                insItem.clearBindings();
                insItem.bindLong(1, sourceId);
                insItem.bindString(2, kind);
                insItem.bindString(3, entry.providerId);
                insItem.bindString(4, entry.name);
                insItem.bindString(5, TextNormalizer.normalize(entry.name));
                bindOrNull(insItem, 6, entry.poster);
                // An item whose categoryId is null or absent from the category list, say "12" with
                // no category "12", is stored under "__none__" and appears in that
                // pseudo-category.
                String cat = entry.categoryId != null && catIds.contains(entry.categoryId)
                        ? entry.categoryId : "__none__";
                insItem.bindString(7, cat);
                insItem.bindDouble(8, entry.rating);
                insItem.bindLong(9, entry.addedEpochSec);
                bindOrNull(insItem, 10, entry.extension);
                bindOrNull(insItem, 11, entry.year);
                bindOrNull(insItem, 12, entry.plot);
                bindOrNull(insItem, 13, entry.backdrop);
                bindOrNull(insItem, 14, entry.genre);
                insItem.bindLong(15, count[0]);
                insItem.executeInsert();
                count[0]++;
                if (count[0] % 500 == 0) progress.onCount(count[0]);
            });
            // REPLACE keeps one vod_sync row per (source, kind), overwriting the time on each
            // sync.
            ContentValues seal = new ContentValues();
            seal.put("source_id", sourceId);
            seal.put("kind", kind);
            seal.put("synced_at", System.currentTimeMillis());
            db.insertWithOnConflict("vod_sync", null, seal, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return count[0];
        } catch (SQLException e) {
            // Only database failures are wrapped as STORAGE_ERROR; an XtreamException from the
            // client passes out unchanged.
            throw new XtreamException(DiagnosticCode.STORAGE_ERROR, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * SQLiteStatement.bindString does not accept null, so a missing value is bound as SQL NULL
     * instead.
     */
    private static void bindOrNull(SQLiteStatement statement, int index, String value) {
        if (value == null) statement.bindNull(index);
        else statement.bindString(index, value);
    }

    /** Catégories ayant au moins un élément, + pseudo-catégorie "__none__" des éléments sans catégorie. */
    public List<Category> categories(long sourceId, String kind) {
        List<Category> out = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        String sid = String.valueOf(sourceId);
        // The inner join drops categories with no items; position is in GROUP BY so the ORDER BY
        // on it is valid.
        try (Cursor c = db.rawQuery(
                "SELECT ca.provider_id, ca.name, COUNT(v.id) FROM categories ca JOIN vod_items v " +
                        "ON v.source_id = ca.source_id AND v.kind = ca.type AND v.category_id = ca.provider_id " +
                        "WHERE ca.source_id = ? AND ca.type = ? " +
                        "GROUP BY ca.provider_id, ca.name, ca.position ORDER BY ca.position",
                new String[]{sid, kind})) {
            // Parental actif : les catégories adultes sont retirées.
            boolean pin = Parental.active();
            while (c.moveToNext()) {
                // The adult check runs in Java on the category name and only while
                // Parental.active() is true.
                if (pin && Parental.isAdult(c.getString(1))) continue;
                out.add(new Category(c.getString(0), c.getString(1), c.getInt(2)));
            }
        }
        // "__none__" has no row in categories, so it is counted separately and added last with a
        // null name; this count does not go through the parental fragment.
        try (Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM vod_items WHERE source_id = ? AND kind = ? AND category_id = ?",
                new String[]{sid, kind, "__none__"})) {
            if (c.moveToFirst() && c.getInt(0) > 0) out.add(new Category("__none__", null, c.getInt(0)));
        }
        return out;
    }

    /** Éléments d'une catégorie (__fav__ = bibliothèque, __all__ = tout), texte optionnel. */
    public List<VodItem> items(long sourceId, String kind, String categoryId, String query, Sort sort, int limit) {
        // Delegates with offset 0; a limit of 0 or below means no LIMIT at all.
        return items(sourceId, kind, categoryId, query, sort, limit, 0);
    }

    /** Nombre total d'éléments matchant la recherche, sans pagination. */
    public int countMatching(long sourceId, String kind, String query) {
        // Unlike items, the LIKE is always added, so an empty normalized query gives "%%", which
        // matches every non-null name_norm.
        String q = TextNormalizer.normalize(query);
        // The backslash is escaped first so the backslashes added for % and _ are not doubled; a
        // normalized "a_b" becomes "%a\_b%" and matches a literal underscore.
        String like = "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        SQLiteDatabase db = this.db.getReadableDatabase();
        try (Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM vod_items v WHERE source_id = ? AND kind = ? AND name_norm LIKE ? ESCAPE '\\'"
                        + Parental.excludeSql("v.category_id", "v.source_id", kind),
                new String[]{String.valueOf(sourceId), kind, like})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Éléments d'une catégorie, triés et paginés (LIMIT/OFFSET). offset 0 = première page.
     */
    public List<VodItem> items(long sourceId, String kind, String categoryId, String query, Sort sort,
                               int limit, int offset) {
        // COLS order must match the column indexes read() uses.
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(COLS).append(" FROM vod_items v LEFT JOIN vod_library l ON l.source_id = v.source_id " +
                        "AND l.kind = v.kind AND l.provider_id = v.provider_id " +
                        "WHERE v.source_id = ? AND v.kind = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(sourceId));
        args.add(kind);
        // "__fav__" keeps rows that found a vod_library match; "__all__" and null add no category
        // filter.
        if ("__fav__".equals(categoryId)) {
            sql.append(" AND l.provider_id IS NOT NULL");
        } else if (categoryId != null && !"__all__".equals(categoryId)) {
            sql.append(" AND v.category_id = ?");
            args.add(categoryId);
        }
        // exclusion parentale
        sql.append(Parental.excludeSql("v.category_id", "v.source_id", kind));
        String q = TextNormalizer.normalize(query);
        // An empty normalized query adds no text filter.
        if (!q.isEmpty()) {
            sql.append(" AND v.name_norm LIKE ? ESCAPE '\\'");
            // recherche « contient » sur le nom normalisé, jokers LIKE échappés
            String escaped = q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            args.add("%" + escaped + "%");
        }
        switch (sort) {
            case RECENT:
                sql.append(" ORDER BY v.added DESC, v.position");
                break;
            case ALPHA:
                sql.append(" ORDER BY v.name_norm, v.position");
                break;
            case RATING:
                sql.append(" ORDER BY v.rating DESC, v.position");
                break;
            default:
                // Favourites default to the time they were starred, newest first.
                sql.append("__fav__".equals(categoryId)
                        ? " ORDER BY l.created_at DESC"
                        : " ORDER BY v.position");
                break;
        }
        // Limit and offset are appended as integers, not bound; limit 50 with offset 100 returns
        // rows 101 to 150.
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
            // OFFSET n'a de sens qu'avec un LIMIT
            if (offset > 0) sql.append(" OFFSET ").append(offset);
        }
        List<VodItem> out = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) out.add(read(c, sourceId, kind));
        }
        return out;
    }

    /** Lecture par clé stable. */
    public VodItem find(long sourceId, String kind, String providerId) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT " + COLS + " FROM vod_items v LEFT JOIN vod_library l ON l.source_id = v.source_id " +
                        "AND l.kind = v.kind AND l.provider_id = v.provider_id " +
                        "WHERE v.source_id = ? AND v.kind = ? AND v.provider_id = ?",
                new String[]{String.valueOf(sourceId), kind, providerId})) {
            // Null when the item is not in the stored catalogue, for example after a sync no
            // longer lists it.
            if (!c.moveToFirst()) return null;
            VodItem item = read(c, sourceId, kind);
            // Only find merges resume data; items() leaves positionMs and durationMs at their
            // defaults.
            long[] p = progress(sourceId, kind, providerId);
            item.positionMs = p[0];
            item.durationMs = p[1];
            return item;
        }
    }

    /**
     * The last column is 1 when the left join found a library row, which read() turns into
     * inLibrary.
     */
    private static final String COLS =
            "v.provider_id, v.name, v.poster, v.category_id, v.rating, v.added, v.ext, " +
                    "v.year, v.plot, v.backdrop, v.genre, (l.provider_id IS NOT NULL)";

    private static VodItem read(Cursor c, long sourceId, String kind) {
        VodItem item = new VodItem();
        item.sourceId = sourceId;
        item.kind = kind;
        item.providerId = c.getString(0);
        item.name = c.getString(1);
        item.poster = c.getString(2);
        item.categoryId = c.getString(3);
        item.rating = c.getDouble(4);
        item.added = c.getLong(5);
        item.extension = c.getString(6);
        item.year = c.getString(7);
        item.plot = c.getString(8);
        item.backdrop = c.getString(9);
        item.genre = c.getString(10);
        item.inLibrary = c.getInt(11) == 1;
        return item;
    }

    /** Bascule bibliothèque ★ ; retourne le nouvel état "dans la bibliothèque". */
    public boolean toggleLibrary(long sourceId, String kind, String providerId) {
        SQLiteDatabase db = this.db.getWritableDatabase();
        String[] key = {String.valueOf(sourceId), kind, providerId};
        // A deleted row means the item was starred, so the toggle turns it off; otherwise a row is
        // inserted, with CONFLICT_IGNORE absorbing a duplicate.
        if (db.delete("vod_library", "source_id = ? AND kind = ? AND provider_id = ?", key) > 0) return false;
        ContentValues v = new ContentValues();
        v.put("source_id", sourceId);
        v.put("kind", kind);
        v.put("provider_id", providerId);
        v.put("created_at", System.currentTimeMillis());
        db.insertWithOnConflict("vod_library", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return true;
    }

    /** @return {position_ms, duration_ms} ou {0, 0} si jamais lu / terminé. */
    public long[] progress(long sourceId, String kind, String providerId) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT position_ms, duration_ms FROM watch_progress " +
                        "WHERE source_id = ? AND kind = ? AND provider_id = ?",
                new String[]{String.valueOf(sourceId), kind, providerId})) {
            // {0, 0} also after saveProgress has deleted a watched item's row.
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : new long[]{0, 0};
        }
    }

    /** Mémorise la progression (à partir de MIN_RESUME_MS) ; l'efface si l'élément est vu. */
    public void saveProgress(long sourceId, String kind, String providerId,
                             long positionMs, long durationMs,
                             String title, String subtitle, String poster, String ext, String seriesId) {
        SQLiteDatabase db = this.db.getWritableDatabase();
        String[] key = {String.valueOf(sourceId), kind, providerId};
        // With a duration of 3,600,000 ms the threshold is 3,420,000, so position 3,500,000
        // deletes the row; position 20,000 matches neither branch and any existing row stays as it
        // was; a duration of 0 never counts as watched.
        boolean watched = durationMs > 0 && positionMs >= durationMs * WATCHED_RATIO;
        if (!watched && positionMs >= MIN_RESUME_MS) {
            ContentValues v = new ContentValues();
            v.put("source_id", sourceId);
            v.put("kind", kind);
            v.put("provider_id", providerId);
            v.put("position_ms", positionMs);
            // A negative duration is stored as 0.
            v.put("duration_ms", Math.max(0, durationMs));
            v.put("updated_at", System.currentTimeMillis());
            v.put("title", title);
            v.put("subtitle", subtitle);
            v.put("poster", poster);
            v.put("ext", ext);
            v.put("series_id", seriesId);
            db.insertWithOnConflict("watch_progress", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } else if (watched) {
            db.delete("watch_progress", "source_id = ? AND kind = ? AND provider_id = ?", key);
        }
    }

    /** Progression de tous les épisodes commencés d'une série : épisode -> {position, durée}. */
    public Map<String, long[]> episodeProgress(long sourceId, String seriesId) {
        Map<String, long[]> out = new HashMap<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT provider_id, position_ms, duration_ms FROM watch_progress " +
                        "WHERE source_id = ? AND kind = 'episode' AND series_id = ?",
                new String[]{String.valueOf(sourceId), seriesId})) {
            while (c.moveToNext()) {
                // Keyed by episode provider id; only rows saved with this seriesId are returned.
                out.put(c.getString(0), new long[]{c.getLong(1), c.getLong(2)});
            }
        }
        return out;
    }

    /** Épisode le plus récemment lu d'une série, ou null. */
    public String lastEpisode(long sourceId, String seriesId) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT provider_id FROM watch_progress WHERE source_id = ? " +
                        "AND kind = 'episode' AND series_id = ? ORDER BY updated_at DESC LIMIT 1",
                new String[]{String.valueOf(sourceId), seriesId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Effacement global de toutes les progressions. */
    public void clearAllProgress() {
        // Removes rows for every source and kind.
        db.getWritableDatabase().delete("watch_progress", null, null);
    }

    /** Oublie la reprise d'un élément. */
    public void clearProgress(long sourceId, String kind, String providerId) {
        db.getWritableDatabase().delete("watch_progress",
                "source_id = ? AND kind = ? AND provider_id = ?",
                new String[]{String.valueOf(sourceId), kind, providerId});
    }

    /**
     * « Continuer à regarder » : éléments entamés d'un kind, du plus récent au plus ancien, avec une
     * seule ligne par série.
     */
    public List<VodItem> continueWatching(long sourceId, String kind, int limit) {
        List<VodItem> out = new ArrayList<>();
        Set<String> series = new HashSet<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT provider_id, position_ms, duration_ms, title, subtitle, poster, ext, series_id " +
                        "FROM watch_progress WHERE source_id = ? AND kind = ? ORDER BY updated_at DESC LIMIT 100",
                new String[]{String.valueOf(sourceId), kind})) {
            // Reads at most the 100 newest rows, so after de-duplication fewer than limit items
            // may come back even if older distinct ones exist.
            while (c.moveToNext() && out.size() < limit) {
                VodItem item = new VodItem();
                item.sourceId = sourceId;
                item.kind = kind;
                item.providerId = c.getString(0);
                item.positionMs = c.getLong(1);
                item.durationMs = c.getLong(2);
                item.name = c.getString(3);
                item.subtitle = c.getString(4);
                item.poster = c.getString(5);
                item.extension = c.getString(6);
                item.seriesId = c.getString(7);
                // Rows are newest first, so each series keeps only its most recent episode; rows
                // without a series id are all kept.
                if (item.seriesId != null && !series.add(item.seriesId)) continue;
                out.add(item);
            }
        }
        return out;
    }
}
