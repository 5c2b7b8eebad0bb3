/*
 * Hides adult categories while a PIN is stored. The PIN lives in private preferences. A static
 * flag mirrors whether one is set, so list queries can add excludeSql without opening preferences.
 * In Java, isAdult applies the same word list, with the same substring match, as the SQL fragment.
 */
package tv.onde.player.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** Parental control: while a PIN is set, categories with an adult name are left out of every list. */
public final class Parental {

    /** Matched case-insensitively inside a category name, the same way in Java and in SQL. */
    private static final String[] ADULT = {"adult", "xxx", "18+", "porn"};

    /**
     * Volatile, because PIN changes are made on the main thread and list queries read the flag on
     * io threads. It is only correct once a Parental has been built, which OndeApp does at
     * start-up.
     */
    private static volatile boolean active;

    private final SharedPreferences prefs;

    /** Loads the stored PIN and the process-wide flag. */
    public Parental(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("parental", Context.MODE_PRIVATE);
        // Every construction reloads the flag from preferences.
        active = isEnabled();
    }

    public boolean isEnabled() {
        return prefs.getString("pin", null) != null;
    }

    public boolean check(String pin) {
        // An exact string match. With no PIN stored this is always false.
        return pin.equals(prefs.getString("pin", null));
    }

    /** Turns the control on, or changes the PIN. */
    public void enable(String pin) {
        prefs.edit().putString("pin", pin).apply();
        // The flag is updated in memory along with the write, so the next query filters at once
        // even though apply finishes later.
        active = true;
    }

    public void disable() {
        prefs.edit().remove("pin").apply();
        active = false;
    }

    /** A PIN is set. */
    public static boolean active() {
        return active;
    }

    public static boolean isAdult(String categoryName) {
        if (categoryName == null) return false;
        // Locale.ROOT keeps lower-casing the same on every device; a Turkish locale, for example,
        // would change how "I" is lowered.
        String name = categoryName.toLowerCase(Locale.ROOT);
        // Substring match, so "Adults 18+" and "XXX Live" both count, and so does any name merely
        // containing "adult".
        for (String word : ADULT) if (name.contains(word)) return true;
        return false;
    }

    /**
     * A WHERE fragment, starting with " AND ", that drops rows whose category is adult by the rule of
     * {@link #isAdult}; empty while the control is off.
     */
    public static String excludeSql(String categoryColumn, String sourceColumn, String type) {
        // The fragment is empty while the control is off, so callers can always append it.
        if (!active) return "";
        StringBuilder rule = new StringBuilder();
        for (String word : ADULT) {
            if (rule.length() > 0) rule.append(" OR ");
            rule.append("pc.name LIKE '%").append(word).append("%'");
        }
        // For example, excludeSql("c.category_id", "c.source_id", "live") drops a channel when its
        // live category in the same source has a name LIKE '%adult%' OR '%xxx%' and so on.
        // SQLite's LIKE ignores ASCII case, so this matches isAdult. A row whose category has no
        // categories row is kept.
        return " AND NOT EXISTS (SELECT 1 FROM categories pc WHERE pc.source_id = " + sourceColumn
                + " AND pc.type = '" + type + "' AND pc.provider_id = " + categoryColumn
                + " AND (" + rule + "))";
    }
}
