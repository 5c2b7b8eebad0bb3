/*
 * A checked exception carrying a DiagnosticCode and an optional HTTP status, where 0 means none.
 * Its message is built from both, giving HTTP_404 (404) or just CANCELLED when the status is 0.
 */
package tv.onde.player.xtream;

/** Falha tipada da camada Xtream. A mensagem contém apenas o código e o status HTTP. */
public class XtreamException extends Exception {
    private final DiagnosticCode code;
    private final int httpStatus;

    public XtreamException(final DiagnosticCode code) {
        this(code, 0, null);
    }

    public XtreamException(final DiagnosticCode code, final Throwable cause) {
        this(code, 0, cause);
    }

    /**
     * A status of zero or below is left out of the message but is still stored and returned by
     * getHttpStatus.
     */
    public XtreamException(final DiagnosticCode code, final int httpStatus, final Throwable cause) {
        super(code.name() + (httpStatus > 0 ? " (" + httpStatus + ")" : ""), cause);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    public DiagnosticCode getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
