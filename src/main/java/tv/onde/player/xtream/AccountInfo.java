/*
 * Holds the account fields from the authentication response and derives three answers from them:
 * whether the account is active, whether it is expired, and which live container extension to
 * request. XtreamClient.authenticate rejects the account unless it is authenticated, not expired
 * and active, and it checks them in that order.
 */
package tv.onde.player.xtream;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Conta devolvida pela autenticação {@code player_api.php} sem action. */
public final class AccountInfo {
    public boolean authenticated;
    public String status;
    public long expirationEpochSec;
    public int activeConnections;
    public int maxConnections;
    public final List<String> allowedOutputFormats = new ArrayList<>();
    public String serverTimezone;

    public boolean isActive() {
        // A null status counts as active, so a response without a status does not disable the
        // account. Otherwise only the text active passes, in any case and after trimming.
        return status == null || status.trim().equalsIgnoreCase("active");
    }

    public boolean isExpired() {
        // This is a prefix match in any case, so expired and values that begin with it both count.
        // A null status is never expired.
        return status != null && status.trim().toLowerCase(Locale.ROOT).startsWith("expired");
    }

    /** M3U8 quando o provedor oferece; senão MPEG-TS. */
    public String preferredLiveExtension() {
        // Order matters: m3u8 wins whenever it is listed, even after ts, so [ts, m3u8] gives m3u8.
        // An empty list, or a list with neither value, falls back to ts.
        if (allowedOutputFormats.isEmpty()) return "ts";
        for (String f : allowedOutputFormats) {
            if ("m3u8".equalsIgnoreCase(f)) return "m3u8";
        }
        for (String f : allowedOutputFormats) {
            if ("ts".equalsIgnoreCase(f)) return "ts";
        }
        return "ts";
    }
}
