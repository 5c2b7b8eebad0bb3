/*
 * A mutable holder for one live channel, passed to the consumer one entry at a time while the
 * catalogue streams.
 */
package tv.onde.player.xtream;

/** Canal ao vivo do catálogo. */
public final class LiveStream {
    public String streamId;
    public String name;
    public String icon;
    public String categoryId;
    public String epgChannelId;
    public boolean tvArchive;
    public int num;
}
