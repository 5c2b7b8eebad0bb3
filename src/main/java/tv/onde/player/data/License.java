package tv.onde.player.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.onde.player.R;

/**
 * État de licence : période d'essai (7 jours) puis version pleine. La date de début de l'essai est
 * enregistrée une seule fois. L'état validé par le serveur (achat, jours restants, libellé) est
 * mémorisé et prime sur l'horloge locale.
 */
public final class License {
    public static final int TRIAL_DAYS = 7;
    private static final String PREFS = "license";
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private final SharedPreferences prefs;

    public License(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Début de l'essai ; initialisé à maintenant s'il n'est pas encore enregistré. */
    public long trialStart() {
        // 0 means "not recorded yet". The first call stores now, and every later call returns that
        // same instant.
        long start = prefs.getLong("trial_start", 0L);
        if (start == 0L) {
            start = System.currentTimeMillis();
            prefs.edit().putLong("trial_start", start).apply();
        }
        return start;
    }

    /** Mémorise l'état de licence faisant foi, tel que validé par le serveur. */
    public void saveServerState(boolean purchased, int daysLeft, JSONObject labelByLang) {
        prefs.edit()
                .putBoolean("purchased", purchased)
                .putString("label", labelByLang == null ? null : labelByLang.toString())
                .putInt("server_days_left", daysLeft)
                .putLong("server_checked_at", System.currentTimeMillis())
                .apply();
    }

    /**
     * Jours d'essai restants. Autorité = le serveur : le temps écoulé depuis la dernière vérification
     * est soustrait de la dernière valeur connue. L'horloge locale ne sert qu'avant la première
     * vérification.
     */
    public int daysLeft() {
        long checkedAt = prefs.getLong("server_checked_at", 0L);
        if (checkedAt > 0L) {
            // A clock set backwards counts as 0 elapsed. Integer division rounds down: 36 hours
            // after the check subtracts 1 day.
            long elapsedDays = Math.max(0L, System.currentTimeMillis() - checkedAt) / DAY_MS;
            // Never negative. Falls back to TRIAL_DAYS if the stored count is missing.
            return (int) Math.max(0L, prefs.getInt("server_days_left", TRIAL_DAYS) - elapsedDays);
        }
        long remainingMs = TRIAL_DAYS * DAY_MS - Math.max(0L, System.currentTimeMillis() - trialStart());
        // Partial days round up: 2.5 days remaining shows 3. Anything at or under zero shows 0.
        return remainingMs <= 0L ? 0 : (int) ((remainingMs + DAY_MS - 1) / DAY_MS);
    }

    /** Libellé personnalisé de la version pleine (dans la langue de l'appareil), ou générique. */
    public String fullLabel(Context context) {
        try {
            String json = prefs.getString("label", null);
            if (json != null) {
                JSONObject byLang = new JSONObject(json);
                String lang = Locale.getDefault().getLanguage();
                // Tries the device language, then the "fr" entry. An empty result falls through to
                // the generic label.
                String text = byLang.optString(lang, byLang.optString("fr", ""));
                if (!text.isEmpty()) return text;
            }
        } catch (JSONException ignored) {
        }
        return context.getString(R.string.license_full);
    }

    public boolean purchased() {
        return prefs.getBoolean("purchased", false);
    }

    /** Panneau d'introduction déjà montré (il démarre l'horloge d'essai). */
    public boolean introSeen() {
        return prefs.getBoolean("intro_seen", false);
    }

    public void setIntroSeen() {
        prefs.edit().putBoolean("intro_seen", true).apply();
        // Records the trial start if it is not recorded yet. An existing start is kept.
        trialStart(); // l'essai démarre au plus tard maintenant
    }
}
