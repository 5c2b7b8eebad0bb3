/*
 * Checks three storage rules against the real CatalogDb. The SQL filter for adult categories must
 * match Parental.isAdult name by name. A stored password must read back as typed, while a damaged
 * one must raise an XtreamException with STORAGE_ERROR. Deleting a source must leave no row behind
 * in any per-source table. The tests write straight into the database, and the last two first
 * import ProviderStub's account with TestEnv.addSource.
 */
package tv.onde.player.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import tv.onde.player.TestEnv;
import tv.onde.player.epg.XmltvImport;
import tv.onde.player.xtream.DiagnosticCode;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamException;
import tv.onde.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all three tests; count and the direct inserts and updates go through it.
     */
    private final SQLiteDatabase db = CatalogDb.get(app).getWritableDatabase();

    /**
     * Counts the rows of table that belong to source id; both are pasted into the SQL, so only the
     * fixed table names below are passed.
     */
    private long count(String table, long id) {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + table + " WHERE source_id = " + id, null);
    }

    /** The SQL filter of list queries drops exactly the categories isAdult names. */
    @Test
    public void excludeSqlAgreesWithIsAdult() {
        // Parental control is switched on before the filter is built, so the comparison covers the
        // enabled case.
        new Parental(app).enable("1234");
        db.execSQL("INSERT INTO sources(id, name, type, base_url) VALUES (1, 'x', 'xtream', 'http://127.0.0.1')");
        // Mixed case, an accent, a number and a null name; category i gets one channel, and i is
        // expected to be kept when isAdult says the name is not adult.
        String[] names = {"Adult XXX", "ADULTES", "xXx club", "18+ Only", "Pornographie", "Kids", "Été", "Sport 18", null};
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            db.execSQL("INSERT INTO categories(source_id, type, provider_id, name) VALUES (1, 'live', ?, ?)",
                    new Object[]{String.valueOf(i), names[i]});
            // Channel "s"+i points at category i through provider_id, so the category ids read
            // back show which channels the filter let through.
            db.execSQL("INSERT INTO channels(source_id, provider_id, name, name_norm, category_id) VALUES (1, ?, 'c', 'c', ?)",
                    new Object[]{"s" + i, String.valueOf(i)});
            if (!Parental.isAdult(names[i])) expected.add(String.valueOf(i));
        }
        Set<String> kept = new HashSet<>();
        // excludeSql is appended right after the WHERE clause, so its text has to continue that
        // clause.
        try (Cursor c = db.rawQuery("SELECT ch.category_id FROM channels ch WHERE source_id = 1"
                + Parental.excludeSql("ch.category_id", "ch.source_id", "live"), null)) {
            while (c.moveToNext()) kept.add(c.getString(0));
        }
        // Equal sets mean the SQL and isAdult agree on every name, the null one included.
        assertEquals(expected, kept);
        // Pins four kept and five dropped out of nine, so a filter and an isAdult that both kept
        // or both dropped everything would still fail here.
        assertEquals(4, expected.size());
    }

    /** Credentials come back as typed; a damaged stored value is a storage error, not a crash. */
    @Test
    public void credentialsRoundTripAndDamageIsAStorageError() throws Exception {
        ProviderStub p = ProviderStub.start(0);
        try {
            long id = TestEnv.addSource(app, p);
            SourceRepository repo = new SourceRepository(app);
            // The password read back is the one ProviderStub's account was imported with.
            assertEquals(ProviderStub.PASS, repo.credentials(id).password);
            // A genuinely sealed value to damage, so one case covers tampering and not only
            // malformed text.
            String sealed = SecretBox.encrypt("other");
            // Replaces the character at index 20 with 'A', or with 'B' when it already is 'A',
            // keeping the length unchanged.
            String tampered = sealed.substring(0, 20) + (sealed.charAt(20) == 'A' ? 'B' : 'A') + sealed.substring(21);
            // Two damaged values: a malformed string and the tampered sealed one; each must give
            // STORAGE_ERROR.
            for (String damaged : new String[]{"%%%", tampered}) {
                db.execSQL("UPDATE sources SET password_enc = ? WHERE id = ?", new Object[]{damaged, id});
                try {
                    repo.credentials(id);
                    // Reached only when credentials returned normally; the damaged value becomes
                    // the failure message.
                    fail(damaged);
                } catch (XtreamException e) {
                    assertEquals(DiagnosticCode.STORAGE_ERROR, e.getCode());
                }
            }
        } finally {
            p.stop();
        }
    }

    @Test
    public void deletingASourceDropsEverythingStoredForIt() throws Exception {
        ProviderStub p = ProviderStub.start(0);
        try {
            long id = TestEnv.addSource(app, p);
            MediaRepository media = new MediaRepository(app);
            // Syncs movies with a client built from the stored credentials; the progress callback
            // is ignored.
            media.sync(id, "movie", new XtreamClient(new SourceRepository(app).credentials(id)), n -> { });
            new SourceRepository(app).toggleFavorite(id, "101");
            media.toggleLibrary(id, "movie", "501");
            media.saveProgress(id, "movie", "501", 60000, 600000, "t", null, null, "mkv", null);
            boolean[] done = {false};
            // The guide import runs in the background; its callback sets the flag that until
            // polls.
            XmltvImport.start(app, id, (ok, n) -> done[0] = ok);
            TestEnv.until(() -> done[0]);
            // Every table that keeps rows by source_id; each must hold rows before the delete, so
            // an empty table can't pass the check trivially.
            String[] tables = {"categories", "channels", "favorites", "vod_items", "vod_sync", "vod_library",
                    "watch_progress", "epg_programmes", "epg_fetches"};
            for (String t : tables) assertTrue(t, count(t, id) > 0);
            new SourceRepository(app).delete(id);
            for (String t : tables) assertEquals(t, 0L, count(t, id));
        } finally {
            p.stop();
        }
    }
}
