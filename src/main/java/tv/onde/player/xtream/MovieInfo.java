package tv.onde.player.xtream;

/** Detalhes de um filme obtidos por {@code get_vod_info}. */
public final class MovieInfo {
    public String title;
    public String plot;
    public String genre;
    public String cast;
    public String director;
    /** Data informada pelo provedor, em formato livre. */
    public String releaseDate;
    public String poster;
    public String backdrop;
    public String trailerId;
    public double rating;
    /**
     * movieUrl accepts only 2 to 5 alphanumeric characters here and otherwise uses mp4.
     */
    public String extension;
    public int durationSecs;
}
