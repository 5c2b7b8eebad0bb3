/*
 * Series screen: CatalogActivity with the "series" kind and the SERIES navigation item.
 */
package tv.onde.player.ui;

/** Series — the VOD catalogue of series. */
public class SeriesActivity extends CatalogActivity {
    @Override protected String kind() { return "series"; }
    @Override protected int navItem() { return Nav.SERIES; }
}
