/*
 * Builds a comparison key for names by stripping accents, lower-casing and collapsing whitespace.
 */
package tv.onde.player.xtream;

import java.text.Normalizer;
import java.util.Locale;

/** Search and matching key of a name: accents and case folded, spaces collapsed. */
public final class TextNormalizer {
    private TextNormalizer() {}

    public static String normalize(String s) {
        if (s == null) return "";
        // NFKD splits "É" into "E" plus a combining mark, which \p{M} removes; null gives an empty
        // key.
        String folded = Normalizer.normalize(s, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "");
        return folded.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
