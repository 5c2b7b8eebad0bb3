/*
 * Lists the failure categories the Xtream layer reports, so callers switch on a code rather than
 * on exception types. isRetryable marks the transient network, rate-limit and server-error cases.
 * fromHttpStatus folds a non-2xx HTTP status into one of the HTTP codes.
 */
package tv.onde.player.xtream;

/** Diagnóstico estável da integração Xtream. */
public enum DiagnosticCode {
    OFFLINE,
    DNS_UNRESOLVED,
    CONNECT_TIMEOUT,
    READ_TIMEOUT,
    TLS_INVALID,
    CONNECTION_FAILED,
    HTTP_401,
    HTTP_403,
    HTTP_404,
    HTTP_429,
    HTTP_5XX,
    HTTP_OTHER,
    INVALID_URL,
    INVALID_JSON,
    AUTH_FAILED,
    ACCOUNT_EXPIRED,
    ACCOUNT_DISABLED,
    EMPTY_CATALOG,
    LIMIT_EXCEEDED,
    STORAGE_ERROR,
    CANCELLED,
    UNKNOWN;

    /**
     * Only the connectivity, timeout, 429 and 5xx codes return true. Auth, account, TLS, parsing,
     * limit, storage, empty-catalog and cancellation codes return false.
     */
    public boolean isRetryable() {
        switch (this) {
            case OFFLINE:
            case DNS_UNRESOLVED:
            case CONNECT_TIMEOUT:
            case READ_TIMEOUT:
            case CONNECTION_FAILED:
            case HTTP_429:
            case HTTP_5XX:
                return true;
            default:
                return false;
        }
    }

    public static DiagnosticCode fromHttpStatus(final int status) {
        if (status == 401) return HTTP_401;
        if (status == 403) return HTTP_403;
        if (status == 404) return HTTP_404;
        if (status == 429) return HTTP_429;
        // Any status from 500 to 599 collapses into HTTP_5XX. Every other status not listed above,
        // such as 400 or 302, maps to HTTP_OTHER.
        if (status >= 500 && status <= 599) return HTTP_5XX;
        return HTTP_OTHER;
    }
}
