/*
 * Reads and writes the sources, categories, channels and favorites tables of the shared CatalogDb.
 * addOrRefreshXtream is the write path: it authenticates and fetches live categories through
 * XtreamClient before opening a transaction, then in one transaction upserts the source row,
 * replaces its live categories and channels with streamed results and makes it the active source,
 * rolling all of it back on any exception. The read methods build lists from joins and counts.
 * liveCategories yields the synthetic ids "__all__", "__fav__" and "__none__", which liveChannels
 * then reads as filters.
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
import java.util.List;
import java.util.Map;

import tv.onde.player.xtream.AccountInfo;
import tv.onde.player.xtream.DiagnosticCode;
import tv.onde.player.xtream.LiveCategory;
import tv.onde.player.xtream.TextNormalizer;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/** Zdroje, kategorie a živé kanály. */
public final class SourceRepository {

    /**
     * Shared helper from CatalogDb.get; each method takes its own readable or writable handle from
     * it.
     */
    private final CatalogDb db;

    public SourceRepository(Context context) {
        this.db = CatalogDb.get(context);
    }

    public int sourceCount() {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM sources", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * One query returns each source with five correlated subquery counts, the active source first
     * and then by name ignoring case; the cursor indexes below must follow this SELECT order.
     */
    public List<Source> sources() {
        List<Source> list = new ArrayList<>();
        SQLiteDatabase rd = db.getReadableDatabase();
        try (Cursor c = rd.rawQuery(
                "SELECT s.id, s.name, s.type, s.base_url, s.live_ext, s.account_status, " +
                "s.exp_date, s.max_connections, s.refreshed_at, s.is_active, " +
                "(SELECT COUNT(*) FROM channels ch WHERE ch.source_id = s.id), " +
                "(SELECT COUNT(*) FROM categories ca WHERE ca.source_id = s.id), " +
                "(SELECT COUNT(*) FROM vod_items v WHERE v.source_id = s.id AND v.kind = 'movie'), " +
                "(SELECT COUNT(*) FROM vod_items v WHERE v.source_id = s.id AND v.kind = 'series'), " +
                "(SELECT COUNT(*) FROM vod_sync vs WHERE vs.source_id = s.id) " +
                "FROM sources s ORDER BY s.is_active DESC, s.name COLLATE NOCASE", null)) {
            while (c.moveToNext()) {
                Source s = new Source();
                s.id = c.getLong(0);
                s.name = c.getString(1);
                s.type = c.getString(2);
                s.baseUrl = c.getString(3);
                s.liveExtension = c.getString(4);
                s.accountStatus = c.getString(5);
                s.expirationEpochSec = c.getLong(6);
                s.maxConnections = c.getInt(7);
                s.refreshedAt = c.getLong(8);
                // is_active is stored as 0 or 1.
                s.active = c.getInt(9) == 1;
                s.channelCount = c.getInt(10);
                s.categoryCount = c.getInt(11);
                s.movieCount = c.getInt(12);
                s.seriesCount = c.getInt(13);
                s.vodSynced = c.getInt(14) > 0;
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Because sources() sorts is_active = 1 first, an active source is found at index 0; without
     * one the first source by name is returned, or null when the table is empty, and this fallback
     * is not written back.
     */
    public Source activeSource() {
        List<Source> all = sources();
        for (Source source : all) if (source.active) return source;
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Clearing every flag and then setting one inside a transaction leaves one active row, or none
     * if sourceId matches no row; a failure rolls back both updates.
     */
    public void setActive(long sourceId) {
        SQLiteDatabase wd = db.getWritableDatabase();
        wd.beginTransaction();
        try {
            wd.execSQL("UPDATE sources SET is_active = 0");
            wd.execSQL("UPDATE sources SET is_active = 1 WHERE id = ?", new Object[]{sourceId});
            wd.setTransactionSuccessful();
        } finally {
            wd.endTransaction();
        }
    }

    /**
     * Only base_url changes; returns true only when a row with that id was updated.
     */
    public boolean updateBaseUrl(long sourceId, String baseUrl) {
        ContentValues values = new ContentValues();
        values.put("base_url", baseUrl);
        return db.getWritableDatabase().update("sources", values, "id = ?",
                new String[]{String.valueOf(sourceId)}) > 0;
    }

    /**
     * After removal, the fallback chosen by activeSource is promoted, so a remaining source
     * becomes active when the deleted one was the active one.
     */
    public void delete(long sourceId) {
        db.getWritableDatabase().delete("sources", "id = ?", new String[]{String.valueOf(sourceId)});
        Source next = activeSource();
        if (next != null && !next.active) setActive(next.id);
    }

    /**
     * Callback for addOrRefreshXtream; step is one of the STEP_ constants and channels is the
     * running channel count, which stays 0 for the first two steps.
     */
    public interface Progress {
        void onStep(int step, int channels);
    }

    /**
     * Reported in this order: 1 before authentication, 2 before categories, 3 at the start of
     * channel import and then every 500 channels, 4 once all channels are written.
     */
    public static final int STEP_AUTH = 1;
    public static final int STEP_CATEGORIES = 2;
    public static final int STEP_CHANNELS = 3;
    public static final int STEP_SAVING = 4;

    /** Dešifrované přihlašovací údaje zdroje. */
    public XtreamCredentials credentials(long sourceId) throws XtreamException {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT base_url, username_enc, password_enc FROM sources WHERE id = ?",
                new String[]{String.valueOf(sourceId)})) {
            // A missing row is reported as STORAGE_ERROR, the same code used for a decryption
            // failure.
            if (!c.moveToFirst()) throw new XtreamException(DiagnosticCode.STORAGE_ERROR);
            // Username and password sit only in the encrypted columns and are decrypted through
            // SecretBox on each call; base_url is read as stored.
            return new XtreamCredentials(c.getString(0),
                    SecretBox.decrypt(c.getString(1)), SecretBox.decrypt(c.getString(2)));
        } catch (SecretBox.GeneralSecurityExceptionWrapper e) {
            throw new XtreamException(DiagnosticCode.STORAGE_ERROR, e);
        }
    }

    /** Ověří účet, stáhne kategorie a live streamy, pak katalog atomicky uloží. */
    public long addOrRefreshXtream(long existingId, String name, XtreamCredentials cred,
                                   XtreamClient client, Progress progress) throws XtreamException {
        // Authentication and the category list are fetched before the transaction opens, so a
        // failure here leaves the database untouched.
        progress.onStep(STEP_AUTH, 0);
        AccountInfo account = client.authenticate();

        progress.onStep(STEP_CATEGORIES, 0);
        List<LiveCategory> categories = client.liveCategories();

        // From here on everything runs in one transaction; any exception, including EMPTY_CATALOG
        // or one thrown from the stream callback, skips setTransactionSuccessful, so
        // endTransaction rolls back.
        SQLiteDatabase wd = db.getWritableDatabase();
        wd.beginTransaction();
        // existingId 0 means a new source; sourceId then takes the generated row id.
        long sourceId = existingId;
        try {
            // Account fields are refreshed for both new and existing sources.
            ContentValues sv = new ContentValues();
            sv.put("live_ext", account.preferredLiveExtension());
            sv.put("account_status", account.status);
            sv.put("exp_date", account.expirationEpochSec);
            sv.put("max_connections", account.maxConnections);
            if (existingId == 0) {
                sv.put("name", name);
                sv.put("type", "xtream");
                sv.put("base_url", cred.baseUrl);
                sv.put("username_enc", SecretBox.encrypt(cred.username));
                sv.put("password_enc", SecretBox.encrypt(cred.password));
                sv.put("created_at", System.currentTimeMillis());
                // insertOrThrow turns a failed insert into SQLException, which is mapped to
                // STORAGE_ERROR below.
                sourceId = wd.insertOrThrow("sources", null, sv);
            } else {
                // Previous base URL and decrypted username are read before the update overwrites
                // them, so a change of server or account can be detected.
                String oldBase = null, oldUser = null;
                try (Cursor oc = wd.rawQuery("SELECT base_url, username_enc FROM sources WHERE id = ?",
                        new String[]{String.valueOf(existingId)})) {
                    if (oc.moveToFirst()) {
                        oldBase = oc.getString(0);
                        oldUser = SecretBox.decrypt(oc.getString(1));
                    }
                }
                // A null or empty name keeps the stored one; credentials are encrypted again and
                // overwritten on every refresh.
                if (name != null && !name.isEmpty()) sv.put("name", name);
                sv.put("base_url", cred.baseUrl);
                sv.put("username_enc", SecretBox.encrypt(cred.username));
                sv.put("password_enc", SecretBox.encrypt(cred.password));
                wd.update("sources", sv, "id = ?", new String[]{String.valueOf(existingId)});
                // If no row was found, oldBase and oldUser stay null and the test counts as a
                // change, so the purge still runs.
                if (!cred.baseUrl.equals(oldBase) || !cred.username.equals(oldUser)) {
                    // Jiný host nebo účet: zahodí se uložená VOD a EPG data zdroje.
                    String[] sid = {String.valueOf(existingId)};
                    wd.delete("vod_sync", "source_id = ?", sid);
                    wd.delete("vod_items", "source_id = ?", sid);
                    // Only non-live categories go here; live ones are replaced below on every
                    // refresh.
                    wd.delete("categories", "source_id = ? AND type != 'live'", sid);
                    wd.delete("epg_programmes", "source_id = ?", sid);
                    wd.delete("epg_fetches", "source_id = ?", sid);
                }
            }

            // Live categories and channels are fully replaced rather than merged, so entries the
            // provider dropped disappear.
            String sid = String.valueOf(sourceId);
            wd.delete("categories", "source_id = ? AND type = 'live'", new String[]{sid});
            wd.delete("channels", "source_id = ?", new String[]{sid});

            // Compiled once and rebound for each row; position keeps the provider's category
            // order, starting at 0.
            SQLiteStatement insertCategory = wd.compileStatement(
                    "INSERT OR REPLACE INTO categories(source_id, type, provider_id, name, position) VALUES (?, 'live', ?, ?, ?)");
            int position = 0;
            // Used as a set of provider category ids, so channels can be checked against
            // categories that were actually saved.
            Map<String, Boolean> knownCategories = new HashMap<>();
            for (LiveCategory c : categories) {
                insertCategory.clearBindings();
                insertCategory.bindLong(1, sourceId);
                insertCategory.bindString(2, c.id);
                insertCategory.bindString(3, c.name);
                insertCategory.bindLong(4, position++);
                insertCategory.executeInsert();
                knownCategories.put(c.id, Boolean.TRUE);
            }

            progress.onStep(STEP_CHANNELS, 0);
            SQLiteStatement insertStream = wd.compileStatement(
                    "INSERT OR REPLACE INTO channels(source_id, provider_id, num, name, name_norm, logo, " +
                    "category_id, epg_id, tv_archive, position) VALUES (?,?,?,?,?,?,?,?,?,?)");
            // Single-element array so the lambda can increment it; its value before the increment
            // is also the channel position.
            final int[] count = {0};
            // Copy that the lambda can capture, since sourceId is reassigned above.
            final long finalSourceId = sourceId;
            // liveStreams hands streams to this callback one at a time, and each insert runs
            // inside the open transaction.
            client.liveStreams(stream -> {
                insertStream.clearBindings();
                insertStream.bindLong(1, finalSourceId);
                insertStream.bindString(2, stream.streamId);
                insertStream.bindLong(3, stream.num);
                insertStream.bindString(4, stream.name);
                // name_norm holds the TextNormalizer form that liveChannels matches with LIKE.
                insertStream.bindString(5, TextNormalizer.normalize(stream.name));
                if (stream.icon != null) insertStream.bindString(6, stream.icon); else insertStream.bindNull(6);
                // Sirotky směřují na syntetickou kategorii "__none__".
                String category = stream.categoryId != null && knownCategories.containsKey(stream.categoryId)
                        ? stream.categoryId : "__none__";
                insertStream.bindString(7, category);
                if (stream.epgChannelId != null) insertStream.bindString(8, stream.epgChannelId);
                else insertStream.bindNull(8);
                insertStream.bindLong(9, stream.tvArchive ? 1 : 0);
                // Position is the order of arrival from the provider, used by ORDER BY ch.position
                // when reading.
                insertStream.bindLong(10, count[0]);
                insertStream.executeInsert();
                count[0]++;
                // With 1200 channels the callback sees 500 and 1000 here, then STEP_SAVING with
                // 1200.
                if (count[0] % 500 == 0) progress.onStep(STEP_CHANNELS, count[0]);
            });
            // Zero channels aborts with EMPTY_CATALOG and rolls back, so the delete of the old
            // channels and categories above is undone too.
            if (count[0] == 0) throw new XtreamException(DiagnosticCode.EMPTY_CATALOG);
            progress.onStep(STEP_SAVING, count[0]);

            ContentValues touch = new ContentValues();
            touch.put("refreshed_at", System.currentTimeMillis());
            wd.update("sources", touch, "id = ?", new String[]{sid});
            // Makes this source the only active one within the same transaction.
            wd.execSQL("UPDATE sources SET is_active = CASE WHEN id = ? THEN 1 ELSE 0 END",
                    new Object[]{sourceId});
            wd.setTransactionSuccessful();
        } catch (SecretBox.GeneralSecurityExceptionWrapper e) {
            // Encryption or decryption failures become STORAGE_ERROR with the original as cause.
            throw new XtreamException(DiagnosticCode.STORAGE_ERROR, e);
        } catch (SQLException e) {
            // Database errors, including those from insertOrThrow, also become STORAGE_ERROR.
            throw new XtreamException(DiagnosticCode.STORAGE_ERROR, e);
        } finally {
            wd.endTransaction();
        }
        // The inserted row id for a new source, otherwise existingId.
        return sourceId;
    }

    /**
     * Kategorie živých kanálů; "__all__", "__fav__" a "__none__" jsou syntetické.
     */
    public List<Category> liveCategories(long sourceId) {
        return liveCategories(sourceId, false);
    }

    /**
     * Builds the tab list in a fixed order: "__all__" always, even with a zero count; "__fav__"
     * only when non-zero and not in replay mode; provider categories with at least one matching
     * channel, in stored position order; then "__none__" when orphan channels exist. replayOnly
     * limits every count to channels with tv_archive = 1.
     */
    public List<Category> liveCategories(long sourceId, boolean replayOnly) {
        List<Category> list = new ArrayList<>();
        SQLiteDatabase rd = db.getReadableDatabase();
        String sid = String.valueOf(sourceId);
        // In the category query this text lands inside the LEFT JOIN condition, so per-category
        // counts include only archive channels and categories left with none are dropped by
        // HAVING.
        String replayWhere = replayOnly ? " AND ch.tv_archive = 1" : "";

        // The total includes whatever clause Parental.excludeSql appends for live categories.
        int total = 0;
        try (Cursor c = rd.rawQuery("SELECT COUNT(*) FROM channels ch WHERE source_id = ?"
                + replayWhere + Parental.excludeSql("ch.category_id", "ch.source_id", "live"),
                new String[]{sid})) {
            if (c.moveToFirst()) total = c.getInt(0);
        }
        list.add(new Category("__all__", null, total));

        if (!replayOnly) {
            // The inner join counts only favorites that still match a stored channel, so favorites
            // of channels no longer in the catalog are not counted.
            try (Cursor c = rd.rawQuery("SELECT COUNT(*) FROM favorites f JOIN channels ch"
                            + " ON ch.source_id = f.source_id AND ch.provider_id = f.provider_id"
                            + " WHERE f.source_id = ?"
                            + Parental.excludeSql("ch.category_id", "ch.source_id", "live"),
                    new String[]{sid})) {
                int fav = c.moveToFirst() ? c.getInt(0) : 0;
                if (fav > 0) list.add(new Category("__fav__", null, fav));
            }
        }

        // COUNT(ch.id) gives 0 rather than 1 for a category without joined channels, and HAVING
        // then hides it.
        try (Cursor c = rd.rawQuery("SELECT ca.provider_id, ca.name, COUNT(ch.id) FROM categories ca"
                        + " LEFT JOIN channels ch ON ch.source_id = ca.source_id AND ch.category_id = ca.provider_id"
                        + replayWhere
                        + " WHERE ca.source_id = ? AND ca.type = 'live' GROUP BY ca.provider_id, ca.name, ca.position"
                        + " HAVING COUNT(ch.id) > 0 ORDER BY ca.position",
                new String[]{sid})) {
            // Read once before the loop; while it is true, categories whose name Parental.isAdult
            // accepts are skipped.
            boolean parental = Parental.active();
            while (c.moveToNext()) {
                if (parental && Parental.isAdult(c.getString(1))) continue;
                list.add(new Category(c.getString(0), c.getString(1), c.getInt(2)));
            }
        }
        // Kanály bez známé kategorie mají category_id "__none__";
        // bez syntetické kategorie by je žádný tab neukázal.
        try (Cursor c = rd.rawQuery("SELECT COUNT(*) FROM channels ch"
                        + " WHERE source_id = ? AND category_id = ?" + replayWhere,
                new String[]{sid, "__none__"})) {
            if (c.moveToFirst() && c.getInt(0) > 0) {
                list.add(new Category("__none__", null, c.getInt(0)));
            }
        }
        return list;
    }

    /** Počet live kanálů s archivem. */
    public int replayCount(long sourceId) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM channels ch WHERE source_id = ? AND tv_archive = 1",
                new String[]{String.valueOf(sourceId)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Kanály kategorie, volitelně filtrované dotazem {@code query}. */
    public List<Channel> liveChannels(long sourceId, String categoryId, String query) {
        return liveChannels(sourceId, categoryId, query, false);
    }

    /** {@code replayOnly} → jen kanály s archivem. */
    public List<Channel> liveChannels(long sourceId, String categoryId, String query,
                                      boolean replayOnly) {
        List<Channel> list = new ArrayList<>();
        // Favorite flag and category name come from LEFT JOINs, so non-favorites and channels
        // filed under "__none__", which has no categories row, still appear with false or a null
        // name.
        StringBuilder sql = new StringBuilder(
                "SELECT ch.id, ch.provider_id, ch.num, ch.name, ch.logo, ch.category_id, " +
                "ch.tv_archive, (f.provider_id IS NOT NULL), ca.name, ch.epg_id FROM channels ch " +
                "LEFT JOIN favorites f ON f.source_id = ch.source_id AND f.provider_id = ch.provider_id " +
                "LEFT JOIN categories ca ON ca.source_id = ch.source_id AND ca.type = 'live' " +
                "AND ca.provider_id = ch.category_id " +
                "WHERE ch.source_id = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(sourceId));

        // "__fav__" keeps favorites, "__replay__" keeps archive channels, null or "__all__" adds
        // no category filter, and any other id, "__none__" included, is matched exactly against
        // category_id.
        if ("__fav__".equals(categoryId)) {
            sql.append(" AND f.provider_id IS NOT NULL");
        } else if ("__replay__".equals(categoryId)) {
            sql.append(" AND ch.tv_archive = 1");
        } else if (categoryId != null && !"__all__".equals(categoryId)) {
            sql.append(" AND ch.category_id = ?");
            args.add(categoryId);
        }
        // Režim archivu napříč všemi kategoriemi; kombinuje se s hledáním níže.
        if (replayOnly) {
            sql.append(" AND ch.tv_archive = 1");
        }
        // The Parental clause is added to every variant of the query.
        sql.append(Parental.excludeSql("ch.category_id", "ch.source_id", "live"));
        // The query is normalized the same way name_norm was stored; an empty result adds no
        // search filter.
        String q = TextNormalizer.normalize(query);
        if (!q.isEmpty()) {
            sql.append(" AND ch.name_norm LIKE ? ESCAPE '\\'");
            // Backslash is escaped first so the escapes added for % and _ are not doubled; a
            // normalized query a_b becomes the pattern %a\_b%.
            args.add("%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        // Favorites are listed in the order they were added; every other view uses provider order.
        sql.append("__fav__".equals(categoryId) ? " ORDER BY f.created_at" : " ORDER BY ch.position");

        try (Cursor c = db.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                Channel ch = new Channel();
                // Column indexes follow the SELECT list above.
                ch.rowId = c.getLong(0);
                ch.sourceId = sourceId;
                ch.streamId = c.getString(1);
                ch.number = c.getInt(2);
                ch.name = c.getString(3);
                ch.logoUrl = c.getString(4);
                ch.categoryId = c.getString(5);
                ch.hasArchive = c.getInt(6) == 1;
                // The parenthesised IS NOT NULL expression yields 1 or 0.
                ch.favorite = c.getInt(7) == 1;
                ch.categoryName = c.getString(8);
                ch.epgId = c.getString(9);
                list.add(ch);
            }
        }
        return list;
    }

    /** Vrátí nový stav oblíbeného kanálu. */
    public boolean toggleFavorite(long sourceId, String providerId) {
        SQLiteDatabase wd = db.getWritableDatabase();
        String[] where = {String.valueOf(sourceId), providerId};
        // The delete decides the toggle: if any row was removed the channel was a favorite and now
        // is not; otherwise a row is inserted with the current time, which sets its place in the
        // "__fav__" list.
        int removed = wd.delete("favorites", "source_id = ? AND provider_id = ?", where);
        if (removed > 0) return false;
        ContentValues v = new ContentValues();
        v.put("source_id", sourceId);
        v.put("provider_id", providerId);
        v.put("created_at", System.currentTimeMillis());
        wd.insertWithOnConflict("favorites", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return true;
    }
}
