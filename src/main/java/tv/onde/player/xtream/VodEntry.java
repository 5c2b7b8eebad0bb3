/*
 * A summary row for one movie or series in a catalogue listing, delivered entry by entry by
 * XtreamClient.vodList; the same type serves both kinds.
 */
package tv.onde.player.xtream;

/** Item resumido de filme ou série. */
public final class VodEntry {
    public String providerId;
    public String categoryId;
    public String name;
    public String poster;
    public String backdrop;
    public String plot;
    public String genre;
    public String year;
    public String extension;
    public double rating;
    public long addedEpochSec;
}
