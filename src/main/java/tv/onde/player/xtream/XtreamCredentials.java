package tv.onde.player.xtream;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Credenciais Xtream em memória. A URL do servidor é canônica: esquema http/https obrigatório,
 * host obrigatório, sem fragmento, sem query e sem barras finais; a porta informada é mantida
 * e os argumentos das URLs geradas são codificados.
 */
public final class XtreamCredentials {

    public final String baseUrl;
    public final String username;
    public final String password;

    /**
     * Stores values as given without validation. parse() is the validating path.
     */
    public XtreamCredentials(final String baseUrl, final String username, final String password) {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
    }

    /**
     * Valida e canoniza a URL. Espaços periféricos são removidos; um esquema ausente vira
     * http://. Esquema diferente de http/https ou host ausente é recusado. Usuário e senha
     * vazios são completados pelos parâmetros da query, quando presentes.
     */
    public static XtreamCredentials parse(final String rawUrl, final String explicitUser,
                                          final String explicitPassword) throws XtreamException {
        if (rawUrl == null) throw new XtreamException(DiagnosticCode.INVALID_URL);
        String url = rawUrl.trim();
        if (url.isEmpty()) throw new XtreamException(DiagnosticCode.INVALID_URL);
        if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) url = "http://" + url;

        final URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new XtreamException(DiagnosticCode.INVALID_URL, e);
        }
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new XtreamException(DiagnosticCode.INVALID_URL);
        }
        final String host = uri.getHost();
        // getHost is null when the authority cannot be read as a server-based host.
        if (host == null || host.isEmpty()) throw new XtreamException(DiagnosticCode.INVALID_URL);

        String user = explicitUser == null ? "" : explicitUser.trim();
        // The username is trimmed; the password is not, so surrounding spaces are kept.
        String pass = explicitPassword == null ? "" : explicitPassword;
        final String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty key are skipped. Keys ignore case, explicit
                // arguments take precedence, and among duplicates the first non-empty value wins.
                if (eq <= 0) continue;
                final String key = pair.substring(0, eq).toLowerCase(Locale.ROOT);
                final String value = decode(pair.substring(eq + 1));
                if (key.equals("username") && user.isEmpty()) user = value;
                if (key.equals("password") && pass.isEmpty()) pass = value;
            }
        }

        // Remove do caminho um endpoint PHP padrão da API Xtream e as barras finais.
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        path = path.replaceAll("(?i)/(get|player_api|xmltv|panel_api)\\.php$", "");
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);

        final StringBuilder builder = new StringBuilder();
        // A host containing ':' is bracketed unless it already starts with '[', so a bracketed
        // IPv6 literal is not wrapped twice.
        builder.append(scheme).append("://").append(host.contains(":") && !host.startsWith("[")
                ? "[" + host + "]" : host);
        // getPort is -1 when no port is given, so only an explicit port, including ":80", is
        // written.
        if (uri.getPort() > 0) builder.append(':').append(uri.getPort());
        builder.append(path);
        // Query, fragment and user info never reach baseUrl.
        return new XtreamCredentials(builder.toString(), user, pass);
    }

    /** Host e porta do servidor, sem usuário, senha ou path. */
    public String host() {
        try {
            final URI uri = new URI(baseUrl);
            // If baseUrl does not parse as a URI, the whole baseUrl is returned.
            return uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
        } catch (URISyntaxException e) {
            return baseUrl;
        }
    }

    public boolean isCleartext() {
        // Case-insensitive prefix test. https and anything else return false.
        return baseUrl.regionMatches(true, 0, "http://", 0, 7);
    }

    /** Endpoint da API. {@code action == null} autentica sem obter catálogo. */
    public String apiUrl(final String action, final String... extraKeyValues) {
        final StringBuilder sb = new StringBuilder(baseUrl)
                .append("/player_api.php?username=").append(encode(username))
                .append("&password=").append(encode(password));
        if (action != null) sb.append("&action=").append(encode(action));
        // Arguments are read as key/value pairs, and an odd trailing key is dropped. Example:
        // ("a", "1", "b") appends only "&a=1".
        for (int i = 0; i + 1 < extraKeyValues.length; i += 2) {
            sb.append('&').append(encode(extraKeyValues[i])).append('=').append(encode(extraKeyValues[i + 1]));
        }
        return sb.toString();
    }

    public String xmltvUrl() {
        return baseUrl + "/xmltv.php?username=" + encode(username) + "&password=" + encode(password);
    }

    public String liveStreamUrl(final String streamId, final String extension) {
        return baseUrl + "/live/" + encodePath(username) + "/" + encodePath(password)
                + "/" + encodePath(streamId) + "." + extension;
    }

    /**
     * URL de catch-up Xtream para um programa a partir do horário de início informado pelo
     * provedor. O horário é passado adiante sem conversão de data ou fuso. Retorna {@code null}
     * quando o início não tem formato utilizável.
     */
    public String timeshiftUrl(final String streamId, final String rawStart, final int minutes) {
        final String t = rawStart == null ? "" : rawStart.trim();
        // "YYYY-MM-DD HH:MM..." becomes "YYYY-MM-DD:HH-MM". Seconds and any zone suffix are
        // dropped.
        if (!t.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}[ T][0-9]{2}:[0-9]{2}.*")) return null;
        final String when = t.substring(0, 10) + ":" + t.substring(11, 13) + "-" + t.substring(14, 16);
        return baseUrl + "/timeshift/" + encodePath(username) + "/" + encodePath(password)
                + "/" + Math.max(1, minutes) + "/" + when + "/" + encodePath(streamId) + ".ts";
    }

    /** URL de reprodução de um filme. */
    public String movieUrl(final String providerId, final String extension) {
        return baseUrl + "/movie/" + encodePath(username) + "/" + encodePath(password)
                + "/" + encodePath(providerId) + "." + safeExtension(extension, "mp4");
    }

    public String episodeUrl(final String providerId, final String extension) {
        return baseUrl + "/series/" + encodePath(username) + "/" + encodePath(password)
                + "/" + encodePath(providerId) + "." + safeExtension(extension, "mp4");
    }

    static String safeExtension(final String extension, final String fallback) {
        // Example: "MKV" gives "mkv", while null, "" and the six-letter "mpegts" give the
        // fallback.
        return extension != null && extension.matches("[A-Za-z0-9]{2,5}")
                ? extension.toLowerCase(Locale.ROOT) : fallback;
    }

    static String encode(final String value) {
        try {
            // Form encoding turns a space into '+', which is correct in a query. Null encodes as
            // an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);   // UTF-8 é garantido pela plataforma
        }
    }

    static String encodePath(final String value) {
        return encode(value).replace("+", "%20");   // '+' seria literal em um segmento de caminho
    }

    private static String decode(final String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed percent sequences keep the raw text instead of failing the parse.
            return value;
        }
    }
}
