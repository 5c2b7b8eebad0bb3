/*
 * Makes an install code once, stores it in private preferences and returns the same code after
 * that. OndeServer sends it with every request.
 */
package tv.onde.player.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** Code of this install, shown in Settings and sent to the maker's server. */
public final class Device {
    private Device() {}

    /** Letters and digits that cannot be mistaken for one another (no 0/O, 1/I/L). */
    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    /** Drawn once, e.g. "K7PM-3QXA", then kept. */
    public static synchronized String code(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("device", Context.MODE_PRIVATE);
        String code = prefs.getString("code", null);
        if (code == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            // Eight symbols are drawn from the 31-letter alphabet, and a hyphen goes before the
            // fifth, giving nine characters in all.
            for (int i = 0; i < 8; i++) {
                if (i == 4) sb.append('-');
                sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            code = sb.toString();
            // apply writes in the background. Later calls already read the new value from the
            // in-memory preferences.
            prefs.edit().putString("code", code).apply();
        }
        return code;
    }
}
