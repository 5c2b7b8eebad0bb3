/*
 * Holds one category row for a list: the provider's id, the name shown, and how many entries it
 * holds.
 */
package tv.onde.player.data;

/** A category as lists show it; {@code name} is null for the synthetic ones (all, favourites, none). */
public final class Category {
    public final String id;
    public final String name;
    /** Channels, or items for movie and series categories. */
    public final int channelCount;

    /**
     * For the synthetic categories a null name tells the list to pick its own label.
     */
    public Category(String id, String name, int channelCount) {
        this.id = id;
        this.name = name;
        this.channelCount = channelCount;
    }
}
