/*
 * Plain data holder for one source row as filled by SourceRepository.sources(), with two helpers
 * that read only baseUrl.
 */
package tv.onde.player.data;

public final class Source {
    public long id;
    public String name;
    public String type;
    public String baseUrl;
    public String liveExtension;
    public String accountStatus;
    public long expirationEpochSec;
    public int maxConnections;
    public long refreshedAt;
    public boolean active;
    public int channelCount;
    public int categoryCount;
    public int movieCount;
    public int seriesCount;
    /** Zdroj má alespoň jeden záznam ve vod_sync. */
    public boolean vodSynced;

    public String host() {
        String url = baseUrl != null ? baseUrl.replaceFirst("(?i)^https?://", "") : "";
        int slash = url.indexOf('/');
        return slash >= 0 ? url.substring(0, slash) : url;
    }

    public boolean isCleartext() {
        return baseUrl != null && baseUrl.regionMatches(true, 0, "http://", 0, 7);
    }
}
