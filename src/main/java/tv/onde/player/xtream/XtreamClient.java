/*
 * Performs every HTTP call to the Xtream API and returns either a parsed result or an
 * XtreamException carrying a DiagnosticCode. Each public call takes the same path: open sends the
 * request, follows redirects and rejects non-2xx statuses. Next, reader or a LimitedInputStream
 * wraps the body with a byte cap and the cancel flag, XtreamParser or the caller's consumer reads
 * it, and finally disconnects the connection. The cancelled flag is shared by open, the streaming
 * callbacks and every LimitedInputStream. Nothing here clears it, so after cancel every later call
 * on the same instance fails as CANCELLED.
 */
package tv.onde.player.xtream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/**
 * Cliente de rede da Xtream Codes sobre {@link HttpURLConnection}. Todo mapeamento de exceção
 * fica aqui; quem chama recebe {@link DiagnosticCode}.
 *
 * <ul>
 *   <li>Redirecionamentos são seguidos manualmente, até 5, somente para http/https;
 *   HTTPS→HTTP é recusado.</li>
 *   <li>Tamanho máximo por resposta pequena: 8 MiB; por catálogo ou XMLTV: 300 MiB.</li>
 *   <li>Timeout de conexão 10 s; de leitura 60 s.</li>
 * </ul>
 */
public final class XtreamClient {

    /**
     * Sent on every request, including each redirect hop.
     */
    public static final String USER_AGENT = "OndeTV/0.7 (Android)";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** Timeout de leitura de HTTP, não limite total da operação. */
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final int MAX_REDIRECTS = 5;
    /**
     * 8 MiB is 8 × 2^20 = 8,388,608 bytes, used for single-object responses.
     */
    private static final long MAX_SMALL_BYTES = 8L << 20;
    /**
     * 300 MiB, used for the live catalogue, the VOD and series lists, and the XMLTV body.
     */
    private static final long MAX_CATALOG_BYTES = 300L << 20;

    /** Consumidor de XMLTV em fluxo, evitando manter a resposta inteira na memória. */
    public interface StreamReader {
        void read(InputStream in) throws IOException;
    }

    private final XtreamCredentials credentials;
    /**
     * Shared with every LimitedInputStream this client creates, so a cancel from another thread is
     * seen by a read already in progress.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public XtreamClient(final XtreamCredentials credentials) {
        this.credentials = credentials;
    }

    /** Interrompe a transferência atual na próxima leitura ou requisição. */
    public void cancel() {
        // This only sets the flag. A blocked socket read is not interrupted, and the flag is seen
        // at the next read call, parser callback or redirect hop.
        cancelled.set(true);
    }

    // ---------------------------------------------------------------- autenticação

    public AccountInfo authenticate() throws XtreamException {
        // Without an action parameter the server answers with account data only.
        final HttpURLConnection c = open(credentials.apiUrl(null));
        try (BufferedReader r = reader(c, MAX_SMALL_BYTES)) {
            final AccountInfo account = XtreamParser.parseAccount(r);
            // The order of checks decides the code: an unauthenticated response is AUTH_FAILED
            // whatever its status, and expired wins over disabled. These exceptions are not
            // IOExceptions, so they pass the catch below unchanged while finally still
            // disconnects.
            if (!account.authenticated) throw new XtreamException(DiagnosticCode.AUTH_FAILED);
            if (account.isExpired()) throw new XtreamException(DiagnosticCode.ACCOUNT_EXPIRED);
            if (!account.isActive()) throw new XtreamException(DiagnosticCode.ACCOUNT_DISABLED);
            return account;
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    // ---------------------------------------------------------------- catálogo ao vivo

    public List<LiveCategory> liveCategories() throws XtreamException {
        final HttpURLConnection c = open(credentials.apiUrl("get_live_categories"));
        try (BufferedReader r = reader(c, MAX_SMALL_BYTES)) {
            return XtreamParser.parseCategories(r);
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    /** Streaming: cada canal sai por {@code out} e não é retido. */
    public int liveStreams(final XtreamParser.StreamConsumer out) throws XtreamException {
        final HttpURLConnection c = open(credentials.apiUrl("get_live_streams"));
        try (BufferedReader r = reader(c, MAX_CATALOG_BYTES)) {
            // The cancel check runs before each parsed channel reaches out, in addition to the
            // per-read check in LimitedInputStream. The method returns the int that
            // parseLiveStreams yields.
            return XtreamParser.parseLiveStreams(r, stream -> {
                if (cancelled.get()) throw new XtreamException(DiagnosticCode.CANCELLED);
                out.accept(stream);
            });
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    // ---------------------------------------------------------------- filmes e séries

    public List<LiveCategory> vodCategories(final boolean series) throws XtreamException {
        // Movie and series categories share one parser and the LiveCategory type; only the action
        // differs.
        final HttpURLConnection c = open(credentials.apiUrl(
                series ? "get_series_categories" : "get_vod_categories"));
        try (BufferedReader r = reader(c, MAX_SMALL_BYTES)) {
            return XtreamParser.parseCategories(r);
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    public int vodList(final boolean series, final XtreamParser.VodConsumer out)
            throws XtreamException {
        // The series flag chooses the action and is also passed to parseVodList.
        final HttpURLConnection c = open(credentials.apiUrl(series ? "get_series" : "get_vod_streams"));
        try (BufferedReader r = reader(c, MAX_CATALOG_BYTES)) {
            // As in liveStreams, cancellation is checked once per entry before it is delivered.
            return XtreamParser.parseVodList(r, series, entry -> {
                if (cancelled.get()) throw new XtreamException(DiagnosticCode.CANCELLED);
                out.accept(entry);
            });
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    /** Filme expandido sob demanda. */
    public MovieInfo movieInfo(final String vodId) throws XtreamException {
        // The id goes in as an extra key and value pair, so apiUrl URL-encodes it along with the
        // key.
        final HttpURLConnection c = open(credentials.apiUrl("get_vod_info", "vod_id", vodId));
        try (BufferedReader r = reader(c, MAX_SMALL_BYTES)) {
            return XtreamParser.parseMovieInfo(r);
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    /** Série com temporadas e episódios expandidos sob demanda. */
    public SeriesInfo seriesInfo(final String seriesId) throws XtreamException {
        final HttpURLConnection c = open(credentials.apiUrl("get_series_info", "series_id", seriesId));
        try (BufferedReader r = reader(c, MAX_SMALL_BYTES)) {
            return XtreamParser.parseSeriesInfo(r);
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    // ---------------------------------------------------------------- EPG

    /** EPG resumido de um canal específico. */
    public List<Programme> shortEpg(final String streamId, final int limit) throws XtreamException {
        // The limit is sent exactly as given; no range check happens here.
        final HttpURLConnection c = open(credentials.apiUrl("get_short_epg",
                "stream_id", streamId, "limit", String.valueOf(limit)));
        try (BufferedReader r = reader(c, MAX_SMALL_BYTES)) {
            return XtreamParser.parseEpg(r);
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    /** XMLTV completo do provedor como fluxo. */
    public void xmltv(final StreamReader reader) throws XtreamException {
        final HttpURLConnection c = open(credentials.xmltvUrl());
        // The cap and cancel check sit beneath the gzip layer. So 300 MiB bounds the bytes taken
        // from the network, not the size of the decompressed XML.
        try (InputStream raw = new LimitedInputStream(c.getInputStream(), MAX_CATALOG_BYTES, cancelled)) {
            // Detecta a assinatura gzip no próprio payload e remove apenas uma camada de
            // compressão, preservando o limite máximo de bytes consumidos da conexão.
            InputStream in = new BufferedInputStream(raw, 64 * 1024);
            // mark(2), two reads and reset peek at the first bytes without consuming them. The
            // buffer keeps those bytes for either the consumer or GZIPInputStream. An empty body
            // reads as -1 and is passed through uncompressed.
            in.mark(2);
            int b1 = in.read();
            int b2 = in.read();
            in.reset();
            // 0x1f 0x8b is the gzip magic number; a body with any other start is handed over
            // unchanged.
            if (b1 == 0x1f && b2 == 0x8b) {
                in = new GZIPInputStream(in, 64 * 1024);
            }
            // The consumer runs inside the try, so its IOExceptions, including cap and cancel
            // failures, are mapped to codes. The raw stream is closed after the consumer returns.
            reader.read(in);
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    /** Tabela EPG estendida do provedor (get_simple_data_table). */
    public List<Programme> archiveEpg(final String streamId) throws XtreamException {
        // This response is parsed with the same parseEpg used by shortEpg.
        final HttpURLConnection c = open(credentials.apiUrl("get_simple_data_table",
                "stream_id", streamId));
        try (BufferedReader r = reader(c, MAX_SMALL_BYTES)) {
            return XtreamParser.parseEpg(r);
        } catch (IOException e) {
            throw map(e);
        } finally {
            c.disconnect();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private HttpURLConnection open(final String url) throws XtreamException {
        // Redirects are followed by hand. The loop allows up to MAX_REDIRECTS + 1 requests: five
        // redirects followed by a 200 succeeds, while a sixth redirect leaves the loop and fails
        // as HTTP_OTHER.
        String current = url;
        int hops = 0;
        try {
            while (hops <= MAX_REDIRECTS) {
                // Cancellation is checked before each hop, not during the connect or the wait for
                // the response.
                if (cancelled.get()) throw new XtreamException(DiagnosticCode.CANCELLED);
                final URL u = new URL(current);
                final HttpURLConnection c = (HttpURLConnection) u.openConnection();
                // Automatic following is turned off so that every hop goes through the scheme
                // checks below.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setReadTimeout(READ_TIMEOUT_MS);
                c.setUseCaches(false);
                c.setRequestProperty("User-Agent", USER_AGENT);
                c.setRequestProperty("Accept", "application/json, */*;q=0.5");

                // getResponseCode sends the request, and connect and read timeouts surface here as
                // SocketTimeoutException.
                final int status = c.getResponseCode();
                // 304 is not treated as a redirect; it falls through to the non-2xx check and ends
                // as HTTP_OTHER with status 304.
                if (status >= 300 && status < 400 && status != 304) {
                    final String location = c.getHeaderField("Location");
                    // The connection is disconnected before any of the throws below, whether the
                    // redirect is followed or rejected.
                    c.disconnect();
                    if (location == null) {
                        throw new XtreamException(DiagnosticCode.HTTP_OTHER, status, null);
                    }
                    final URL next = new URL(u, location);   // resolve redirect relativo
                    final String scheme = next.getProtocol();
                    if (!scheme.equals("http") && !scheme.equals("https")) {
                        throw new XtreamException(DiagnosticCode.INVALID_URL);
                    }
                    // A move from https to http is reported as TLS_INVALID, while a move from http
                    // to https is allowed.
                    if (u.getProtocol().equals("https") && scheme.equals("http")) {
                        throw new XtreamException(DiagnosticCode.TLS_INVALID);
                    }
                    current = next.toString();
                    hops++;
                    continue;
                }
                // 1xx codes and every status outside 200–299 not handled above end here, keeping
                // their status in the exception.
                if (status < 200 || status >= 300) {
                    c.disconnect();
                    throw new XtreamException(DiagnosticCode.fromHttpStatus(status), status, null);
                }
                // The caller owns the returned connection and disconnects it in its own finally.
                return c;
            }
            throw new XtreamException(DiagnosticCode.HTTP_OTHER);
        } catch (IOException e) {
            // MalformedURLException is an IOException, so an unparsable URL or redirect target
            // reaches map and becomes CONNECTION_FAILED.
            throw map(e);
        }
    }

    /** Leitor UTF-8 com teto de bytes: passar do limite lança {@link LimitExceededException}. */
    private BufferedReader reader(final HttpURLConnection c, final long maxBytes) throws IOException {
        // Every text response passes through the cap and the cancel flag before UTF-8 decoding.
        // With the 64 KiB buffer, the cap can trip during read-ahead before the parser reaches
        // those bytes.
        final InputStream in = new LimitedInputStream(c.getInputStream(), maxBytes, cancelled);
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 64 * 1024);
    }

    /** Mapeamento único de falhas de rede para diagnóstico acionável. */
    static XtreamException map(final IOException e) {
        // The checks run in order. The InterruptedIOException check must stay after the
        // SocketTimeoutException check, because SocketTimeoutException is a subclass and would
        // otherwise be reported as CANCELLED.
        if (e instanceof LimitExceededException) {
            return new XtreamException(DiagnosticCode.LIMIT_EXCEEDED, e);
        }
        if (e instanceof CancelledIOException) {
            return new XtreamException(DiagnosticCode.CANCELLED, e);
        }
        if (e instanceof UnknownHostException) {
            return new XtreamException(DiagnosticCode.DNS_UNRESOLVED, e);
        }
        if (e instanceof SocketTimeoutException) {
            // The timeout kind comes from the message text. A message containing connect, in any
            // case, gives CONNECT_TIMEOUT; any other message, or none, gives READ_TIMEOUT.
            final String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            return new XtreamException(m.contains("connect")
                    ? DiagnosticCode.CONNECT_TIMEOUT : DiagnosticCode.READ_TIMEOUT, e);
        }
        if (e instanceof SSLException) {
            return new XtreamException(DiagnosticCode.TLS_INVALID, e);
        }
        if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
            return new XtreamException(DiagnosticCode.CONNECTION_FAILED, e);
        }
        if (e instanceof InterruptedIOException) {
            return new XtreamException(DiagnosticCode.CANCELLED, e);
        }
        // Anything not matched above is reported as CONNECTION_FAILED.
        return new XtreamException(DiagnosticCode.CONNECTION_FAILED, e);
    }

    /** InputStream que falha ao ultrapassar o teto de bytes ou quando cancelado. */
    static final class LimitedInputStream extends FilterInputStream {
        /**
         * count is the running total of bytes returned so far, compared against max.
         */
        private final long max;
        private long count;
        private final AtomicBoolean cancelled;

        LimitedInputStream(final InputStream in, final long max, final AtomicBoolean cancelled) {
            super(in);
            this.max = max;
            this.cancelled = cancelled;
        }

        /**
         * Cancellation is checked before each read, and end of stream (-1) adds nothing to count.
         */
        @Override public int read() throws IOException {
            check();
            final int b = super.read();
            if (b >= 0) count++;
            return b;
        }

        @Override public int read(byte[] buf, int off, int len) throws IOException {
            check();
            final int n = super.read(buf, off, len);
            // The cap trips on the read that crosses it, after the bytes are already in buf, and
            // those bytes are never returned. With max 10 and 8 bytes counted, a 4-byte read
            // reaches 12 and throws.
            if (n > 0) count += n;
            if (count > max) throw new LimitExceededException();
            return n;
        }

        private void check() throws IOException {
            if (cancelled.get()) throw new CancelledIOException();
        }
    }

    /**
     * map tells these apart by instanceof: this one becomes LIMIT_EXCEEDED.
     */
    static final class LimitExceededException extends IOException { }

    /**
     * This one is thrown when the flag is set at a read, and map reports it as CANCELLED.
     */
    static final class CancelledIOException extends IOException { }
}
