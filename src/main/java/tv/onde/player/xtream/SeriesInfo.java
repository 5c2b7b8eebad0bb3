/*
 * Holds the details of one series as a mutable tree: top-level metadata, then a list of seasons,
 * each of which owns its own list of episodes.
 */
package tv.onde.player.xtream;

import java.util.ArrayList;
import java.util.List;

/** Detalhes de uma série obtidos por {@code get_series_info}. */
public final class SeriesInfo {
    public String title;
    public String plot;
    public String genre;
    public String cast;
    public String director;
    public String releaseDate;
    public String poster;
    public String backdrop;
    public String trailerId;
    public double rating;

    /**
     * The list is final and starts empty, so seasons are added to it rather than replacing it;
     * Season.episodes works the same way.
     */
    public final List<Season> seasons = new ArrayList<>();

    public static final class Season {
        public int number;
        public String name;
        public String cover;
        public final List<Episode> episodes = new ArrayList<>();
    }

    public static final class Episode {
        public String id;
        /**
         * An episode stores its own season number, separate from the Season object that holds it.
         */
        public int season;
        public int number;
        public String title;
        public String plot;
        public String image;
        public String extension;
        public int durationSecs;
        public double rating;
    }
}
