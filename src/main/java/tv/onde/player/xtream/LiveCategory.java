/*
 * An immutable id and name pair for a category; XtreamClient also returns it for movie and series
 * categories.
 */
package tv.onde.player.xtream;

/** Categoria de canais ao vivo. */
public final class LiveCategory {
    public final String id;
    public final String name;

    public LiveCategory(final String id, final String name) {
        this.id = id;
        this.name = name;
    }
}
