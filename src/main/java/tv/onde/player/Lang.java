/*
 * Turns language tags into names for the language picker, and gives a context whose resources use
 * the chosen language. Screens get that context through OndeActivity.
 */
package tv.onde.player;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import tv.onde.player.data.Settings;

/** Languages of the app's own texts. */
public final class Lang {

    /** The UI languages the app ships strings for. */
    public static final String[] CODES = {"en"};

    private Lang() {}

    /** The language named in itself, first letter upper-cased; the code if it has no name. */
    public static String displayName(String code) {
        // The name is given in the language itself, so "en" reads "English" whatever the device
        // language is. A malformed tag gives a locale with an empty language, and so an empty
        // name.
        Locale locale = Locale.forLanguageTag(code);
        String name = locale.getDisplayLanguage(locale);
        // The first letter is upper-cased with the language's own rules, because some languages
        // write their own names in lower case.
        return name.isEmpty() ? code : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /** {@code base} with its texts in {@code code}; "system" keeps the device language. */
    static Context wrap(Context base, String code) {
        if (Settings.LANG_SYSTEM.equals(code)) return base;
        // The device configuration is copied, so the locale change applies only to the returned
        // context and not to base's shared resources.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(code));
        return base.createConfigurationContext(config);
    }
}
