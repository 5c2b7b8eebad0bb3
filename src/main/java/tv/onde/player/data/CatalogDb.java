/*
 * One SQLite database holds everything stored per source: the source account, its categories, live
 * channels, movies and series, favourites, library entries, watch progress and the programme
 * guide. Every table except sources belongs to one source row and is removed with it by cascade.
 * Items are named by the provider's own ids rather than by local row ids, so stored favourites,
 * progress and library entries refer to the provider's id rather than to a channels or vod_items
 * row. The helper is one shared instance per process.
 */
package tv.onde.player.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The catalogue database: sources, their channels and VOD, favourites, progress and the guide. */
public final class CatalogDb extends SQLiteOpenHelper {

    /**
     * Shared by every repository. A single helper keeps one connection pool, and write-ahead
     * logging can then let imports and reads overlap.
     */
    private static CatalogDb instance;

    private CatalogDb(Context context) {
        super(context, "catalog.db", null, 1);
    }

    /** One instance per process, on the application context. */
    public static synchronized CatalogDb get(Context context) {
        if (instance == null) instance = new CatalogDb(context.getApplicationContext());
        return instance;
    }

    /**
     * onConfigure runs on every open, before onCreate. SQLite leaves foreign keys off by default,
     * so without this call no ON DELETE CASCADE would fire.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Deleting a source cascades to everything stored for it; long imports write while screens read.
        db.setForeignKeyConstraintsEnabled(true);
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The root table. Account names and passwords are stored in the *_enc columns. Time and
        // count columns default to 0 rather than allowing null.
        db.execSQL("CREATE TABLE sources (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "type TEXT NOT NULL, base_url TEXT NOT NULL, username_enc TEXT, password_enc TEXT, "
                + "live_ext TEXT, account_status TEXT, exp_date INTEGER NOT NULL DEFAULT 0, "
                + "max_connections INTEGER NOT NULL DEFAULT 0, refreshed_at INTEGER NOT NULL DEFAULT 0, "
                + "is_active INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL DEFAULT 0)");
        // The key includes type, so a live category and a movie category may share a provider id
        // within one source. Parental.excludeSql matches against this key.
        db.execSQL("CREATE TABLE categories (source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "type TEXT NOT NULL, provider_id TEXT NOT NULL, name TEXT, position INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (source_id, type, provider_id))");
        // UNIQUE (source_id, provider_id) lets an import find an existing channel by the
        // provider's stream id. name_norm is a second, required name column next to name.
        db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, "
                + "source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "provider_id TEXT NOT NULL, num INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL, "
                + "name_norm TEXT NOT NULL, logo TEXT, category_id TEXT NOT NULL, epg_id TEXT, "
                + "tv_archive INTEGER NOT NULL DEFAULT 0, position INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE (source_id, provider_id))");
        // Serves listing one category of one source without scanning every channel.
        db.execSQL("CREATE INDEX channels_category ON channels(source_id, category_id)");
        // Favourites point to a channel by provider id and not by channels.id, and they have no
        // foreign key to channels.
        db.execSQL("CREATE TABLE favorites (source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "provider_id TEXT NOT NULL, created_at INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (source_id, provider_id))");
        // kind keeps movies and series apart in one table. The unique key has kind in it, so a
        // movie and a series may share a provider id.
        db.execSQL("CREATE TABLE vod_items (id INTEGER PRIMARY KEY, "
                + "source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "kind TEXT NOT NULL, provider_id TEXT NOT NULL, name TEXT NOT NULL, name_norm TEXT NOT NULL, "
                + "poster TEXT, category_id TEXT NOT NULL, rating REAL NOT NULL DEFAULT 0, "
                + "added INTEGER NOT NULL DEFAULT 0, ext TEXT, year TEXT, plot TEXT, backdrop TEXT, genre TEXT, "
                + "position INTEGER NOT NULL DEFAULT 0, UNIQUE (source_id, kind, provider_id))");
        db.execSQL("CREATE INDEX vod_items_category ON vod_items(source_id, kind, category_id)");
        // One row for each source and kind, holding synced_at.
        db.execSQL("CREATE TABLE vod_sync (source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "kind TEXT NOT NULL, synced_at INTEGER NOT NULL, PRIMARY KEY (source_id, kind))");
        db.execSQL("CREATE TABLE vod_library (source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "kind TEXT NOT NULL, provider_id TEXT NOT NULL, created_at INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (source_id, kind, provider_id))");
        // Keyed by the item, so each item keeps one resume point that later writes replace. Title,
        // poster and the other display fields are stored with it, so the row holds its own display
        // data and does not reference vod_items.
        db.execSQL("CREATE TABLE watch_progress (source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "kind TEXT NOT NULL, provider_id TEXT NOT NULL, position_ms INTEGER NOT NULL, "
                + "duration_ms INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL, title TEXT, subtitle TEXT, "
                + "poster TEXT, ext TEXT, series_id TEXT, PRIMARY KEY (source_id, kind, provider_id))");
        // The primary key lets a source and stream hold one programme per start time.
        db.execSQL("CREATE TABLE epg_programmes (source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "stream_id TEXT NOT NULL, start_ms INTEGER NOT NULL, stop_ms INTEGER NOT NULL, title TEXT NOT NULL, "
                + "description TEXT NOT NULL DEFAULT '', PRIMARY KEY (source_id, stream_id, start_ms))");
        // Indexes programmes by end time across all sources.
        db.execSQL("CREATE INDEX epg_programmes_stop ON epg_programmes(stop_ms)");
        // One fetched_at per source and stream.
        db.execSQL("CREATE TABLE epg_fetches (source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, "
                + "stream_id TEXT NOT NULL, fetched_at INTEGER NOT NULL, PRIMARY KEY (source_id, stream_id))");
    }

    /**
     * Raising the version passed to super runs this empty method and leaves the tables of existing
     * installs unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }
}
