/*
 * Masks each non-empty secret in a text three ways: raw, URL-encoded as UTF-8, and encoded again
 * with %20 in place of plus, so logged URLs and error messages show the mask instead of the user
 * name or password.
 */
package tv.onde.player.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Masks secrets (user name, password) in text that may be logged or shown, raw or URL-encoded. */
public final class UrlRedactor {
    private static final String MASK = "***";

    private UrlRedactor() {}

    public static String redact(String text, String... secrets) {
        for (String secret : secrets) {
            if (secret == null || secret.isEmpty()) continue;
            text = text.replace(secret, MASK);
            try {
                String encoded = URLEncoder.encode(secret, "UTF-8");
                // URLEncoder writes a space as plus, but a URL path may carry it as %20, so both
                // spellings are replaced.
                text = text.replace(encoded, MASK).replace(encoded.replace("+", "%20"), MASK);
            } catch (UnsupportedEncodingException ignored) {
                // UTF-8 is always there.
            }
        }
        return text;
    }
}
