/*
 * Movie catalogue screen, a CatalogActivity for the "movie" kind with Nav.MOVIES as its rail
 * entry.
 */
package tv.onde.player.ui;

/** Movies — the VOD catalogue. */
public class MoviesActivity extends CatalogActivity {
    @Override protected String kind() { return "movie"; }
    @Override protected int navItem() { return Nav.MOVIES; }
}
