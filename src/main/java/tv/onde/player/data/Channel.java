/*
 * Holds one live channel as read back from the channels table, with its category name and
 * favourite state added.
 */
package tv.onde.player.data;

/** A stored live channel. */
public final class Channel {
    /**
     * rowId is the local channels.id. streamId is the provider's id, and favourites and the guide
     * look channels up by it.
     */
    public long rowId;
    public long sourceId;
    public String streamId;
    public int number;
    public String name;
    public String logoUrl;
    public String categoryId;
    public String categoryName;
    public String epgId;
    public boolean hasArchive;
    public boolean favorite;
}
