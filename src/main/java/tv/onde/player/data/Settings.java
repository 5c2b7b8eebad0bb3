package tv.onde.player.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Application preferences, persisted in two stores:
 *
 * <ul>
 *   <li>{@code settings} — obecné předvolby</li>
 *   <li>{@code player} — stav přehrávače</li>
 * </ul>
 */
public final class Settings {

    private final SharedPreferences prefs;
    private final SharedPreferences player;

    /**
     * Both stores are opened from the application context. Zoom is the only value kept in the
     * player store; every other key lives in prefs.
     */
    public Settings(Context context) {
        Context app = context.getApplicationContext();
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        player = app.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
    }

    private static final String PLAYER_PREFS = "player";
    private static final String PREFS = "settings";

    public static final String LIVE_FORMAT_AUTO = "auto";

    /** Hodnoty startovací obrazovky. */
    public static final String START_HOME = "home";
    public static final String START_LIVE = "live";
    public static final String START_MOVIES = "movies";
    public static final String START_SERIES = "series";

    /** Preset bufferu. */
    public static final String BUFFER_NORMAL = "normal";
    public static final String BUFFER_LARGE = "large";

    public String liveFormat() { return prefs.getString("live_format", LIVE_FORMAT_AUTO); }
    public void setLiveFormat(String value) { prefs.edit().putString("live_format", value).apply(); }

    /** Přípona, se kterou stream reálně jde volat, po rozpletení "auto". */
    public String liveExtension(String sourceDefault) {
        String value = liveFormat();
        // "auto" defers to the source's extension and falls back to "ts" when the source gives
        // none. Any other stored value is returned as is, unchecked.
        if (LIVE_FORMAT_AUTO.equals(value)) return sourceDefault != null ? sourceDefault : "ts";
        return value;
    }

    public String buffer() { return prefs.getString("buffer", BUFFER_NORMAL); }
    public void setBuffer(String value) { prefs.edit().putString("buffer", value).apply(); }

    /** Zoom obrazu; ukládá se do úložiště přehrávače. */
    public boolean zoom() { return player.getBoolean("zoom", false); }
    public void setZoom(boolean value) { player.edit().putBoolean("zoom", value).apply(); }

    /** Preferovaný jazyk zvukové stopy. Uložená hodnota je "system", "off" nebo
     *  jazykový kód; viz {@link #resolve}. */
    public String audioLanguage() { return prefs.getString("audio_lang", LANG_SYSTEM); }
    public void setAudioLanguage(String value) { prefs.edit().putString("audio_lang", value).apply(); }

    /**
     * Subtitles default to "off", while audio defaults to "system". Both values are meant to go
     * through resolve.
     */
    public String subtitleLanguage() { return prefs.getString("sub_lang", LANG_OFF); }
    public void setSubtitleLanguage(String value) { prefs.edit().putString("sub_lang", value).apply(); }

    /** Automatické přehrání další položky po skončení. */
    public boolean autoplayNext() { return prefs.getBoolean("autoplay_next", true); }
    public void setAutoplayNext(boolean value) { prefs.edit().putBoolean("autoplay_next", value).apply(); }

    /** Zobrazovat EPG v seznamu kanálů. */
    public boolean epgInList() { return prefs.getBoolean("epg_in_list", true); }
    public void setEpgInList(boolean value) { prefs.edit().putBoolean("epg_in_list", value).apply(); }

    /** Posun EPG v hodinách, omezený na rozsah -12 až 12. */
    public int epgOffsetHours() { return prefs.getInt("epg_offset", 0); }
    public void setEpgOffsetHours(int value) {
        // Clamped before storing, so 20 is saved as 12 and -15 as -12. The getter returns the
        // stored value without clamping it.
        prefs.edit().putInt("epg_offset", Math.max(-12, Math.min(12, value))).apply();
    }

    /** Pokračovat v přehrávání od uložené pozice. */
    public boolean resumePlayback() { return prefs.getBoolean("resume_playback", true); }
    public void setResumePlayback(boolean value) { prefs.edit().putBoolean("resume_playback", value).apply(); }

    /** Jazyk samotné aplikace. Volba se zapisuje synchronně přes {@code commit}. */
    public String appLanguage() {
        return prefs.getString("app_language", LANG_SYSTEM);
    }

    public void setAppLanguage(String value) {
        // commit blocks until the value is written to disk. Every other setter here uses apply,
        // which writes asynchronously.
        prefs.edit().putString("app_language", value).commit();
    }

    public static final String LANG_SYSTEM = "system";
    public static final String LANG_OFF = "off";

    /** Rozvede volbu "system" na skutečný kód systémového jazyka; pro "off" nebo
     *  {@code null} vrací {@code null}. */
    public static String resolve(String value) {
        // null and "off" both mean no preferred language.
        if (value == null || LANG_OFF.equals(value)) return null;
        // Language of the current default locale, read on every call. Any other value, such as
        // "en", passes through unchanged.
        if (LANG_SYSTEM.equals(value)) return Locale.getDefault().getLanguage();
        return value;
    }

    /** Obrazovka, na kterou aplikace skočí po startu. */
    public String startScreen() { return prefs.getString("start_screen", START_HOME); }
    public void setStartScreen(String value) { prefs.edit().putString("start_screen", value).apply(); }
}
