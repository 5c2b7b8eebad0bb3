/*
 * Mutable record of one VOD entry and its saved playback position; progress() derives a per-mille
 * value from position and duration.
 */
package tv.onde.player.data;

public final class VodItem {
    public long sourceId;
    public String kind;
    public String providerId;
    public String seriesId;
    public String name;
    public String poster;
    public String backdrop;
    public String plot;
    public String genre;
    public String year;
    public String subtitle;
    public double rating;
    public String categoryId;
    public String extension;
    public long durationMs;
    public long positionMs;
    public long added;
    public boolean inLibrary;

    /**
     * Per-mille, capped at 1000: position 30000 ms of 120000 ms gives 250; zero or negative
     * duration or position gives 0.
     */
    public int progress() {
        if (durationMs <= 0 || positionMs <= 0) return 0;
        return (int) Math.min(1000L, positionMs * 1000L / durationMs);
    }
}
