/*
 * Tests ImageLoader against a loopback HTTP server that answers every path with the same 400x600
 * PNG and counts each answer. One test checks that a loaded bitmap comes out at the requested
 * width. The other checks that a view loaded again before its first fetch ends keeps the newer,
 * empty state.
 */
package tv.onde.player.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import tv.onde.player.TestEnv;

/** ImageLoader against a local server that serves a real 400x600 PNG for any path. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private HttpServer server;
    private String base;
    /**
     * Incremented after the body is written and the exchange closed, so a count of 1 means the
     * first fetch's bytes have been sent.
     */
    private final AtomicInteger served = new AtomicInteger();

    @Before public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black RGB image encoded with ImageIO, built fresh for each test.
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 binds a free port on the loopback address; base is built from it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
            served.incrementAndGet();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void tearDown() { server.stop(0); }

    @Test public void decodesDownToTheRequestedWidth() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        Boolean[] ok = {null};
        // Asks for width 100 from the 400-wide image; the callback receives true on success.
        ImageLoader.get().load(base + "/a.png", view, 100, r -> ok[0] = r);
        TestEnv.until(() -> ok[0] != null);
        assertTrue(ok[0]);
        // From a 400-wide source the bitmap must come out exactly 100 wide.
        assertEquals(100, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test public void lateResultForARetaggedViewIsDropped() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        boolean[] late = {false};
        Boolean[] cleared = {null};
        ImageLoader.get().load(base + "/b.png", view, 100, r -> late[0] = true);
        // The view is recycled for an item without an image before the fetch ends.
        ImageLoader.get().load(null, view, 100, r -> cleared[0] = r);
        assertFalse(cleared[0]);
        // Waits until the server has answered and a result is queued on the main thread; until's
        // final idle then runs it.
        TestEnv.until(() -> served.get() == 1 && !shadowOf(Looper.getMainLooper()).isIdle());
        // The stale result ran but neither called back nor set a drawable.
        assertFalse(late[0]);
        assertNull(view.getDrawable());
    }
}
