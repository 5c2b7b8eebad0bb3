package tv.onde.player.xtream;

/** Linha de guia de programação de um canal. Tempos em milissegundos epoch. */
public final class Programme {
    public final String title;
    public final String description;
    public final long startMs;
    public final long stopMs;
    /** Indica que o programa tem catch-up. */
    public boolean hasArchive;
    /** Início original informado pelo provedor, usado para montar o timeshift. */
    public String rawStart;

    public Programme(final String title, final String description,
                     final long startMs, final long stopMs) {
        this.title = title;
        this.description = description;
        this.startMs = startMs;
        this.stopMs = stopMs;
    }

    /**
     * Start is inclusive and stop is exclusive, so back-to-back programmes never both report being
     * on air.
     */
    public boolean isOnAir(final long nowMs) {
        return startMs <= nowMs && nowMs < stopMs;
    }

    /** Progresso em milésimos do programa (0–1000), para barra da linha do tempo. */
    public int progress(final long nowMs) {
        // Example: start 0, stop 3600000, now 900000 gives 250. Times before the start give 0 and
        // times after the stop give 1000. A zero or negative span gives 0.
        final long span = stopMs - startMs;
        if (span <= 0) return 0;
        final long at = Math.max(0, Math.min(span, nowMs - startMs));
        return (int) (1000L * at / span);
    }
}
