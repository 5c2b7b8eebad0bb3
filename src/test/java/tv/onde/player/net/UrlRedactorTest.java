/*
 * Checks that UrlRedactor.redact masks each given secret in plain, percent-encoded and
 * plus-encoded form, and skips empty and null secrets.
 */
package tv.onde.player.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlRedactorTest {

    @Test
    public void masksSecretsRawAndEncodedAndSkipsEmptyOnes() {
        String text = "GET http://h/live/demo/s3cret%20pass/1.ts?username=demo&password=s3cret+pass (s3cret pass)";
        assertEquals("GET http://h/live/***/***/1.ts?username=***&password=*** (***)",
                UrlRedactor.redact(text, "demo", "s3cret pass", "", null));
    }
}
