/*
 * Robolectric tests of saving web bookmarks and floating them. A local HTTP server serves a page
 * and its favicon. BookmarkHandler fetches the page, stores it as the host name plus ".html" and
 * lists the host in ".WebInfo". Unlimited_Bookmarks then floats a window showing that domain and
 * icon. Async tasks run inline, so each fetch finishes within the click that started it.
 */
package net.solvevik.floatshort.PRO;

import static net.solvevik.floatshort.PRO.HostApps.app;
import static net.solvevik.floatshort.PRO.HostApps.runNext;
import static net.solvevik.floatshort.PRO.HostApps.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    HttpServer server;
    FunctionsClass functionsClass;

    /** A web site on this machine: /page.html and its /favicon.ico; anything else is missing. */
    @Before
    public void setUp() throws Exception {
        // A 16 x 16 single-color PNG, encoded once and served as the favicon.
        BufferedImage favicon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) favicon.setRGB(x, y, 0x4CAF50);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(favicon, "png", png);
        // Port 0 lets the system pick a free port; the tests read it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/page.html") ? "<html><body>Saved page</body></html>".getBytes()
                    : exchange.getRequestURI().getPath().equals("/favicon.ico") ? png.toByteArray() : new byte[0];
            // Unknown paths get a 404 with length -1, which means no body, so writing the empty
            // array adds nothing.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        functionsClass = new FunctionsClass(app());
        functionsClass.saveFile(".AppInfo", "com.example.mail\n");
        // AsyncTask work runs on the calling thread, so the fetch and its result are done once the
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The window counter is static, so it is zeroed before each test.
        PublicVariable.shortcutsCounter = 0;
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server and frees the port at once.
        server.stop(0);
    }

    void save(String address) {
        // Builds a fresh screen for each save; idling the main looper lets posted results and
        // toasts land.
        BookmarkHandler handler = Robolectric.buildActivity(BookmarkHandler.class).setup().get();
        ((EditText) handler.findViewById(R.id.link)).setText(address);
        handler.findViewById(R.id.addLink).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedPageFloatsWithItsDomainAndFavicon() throws Exception {
        // An address without a scheme is accepted, and the page body is stored under the host name
        // plus ".html".
        save("127.0.0.1:" + server.getAddress().getPort() + "/page.html");
        assertEquals("<html><body>Saved page</body></html>", new String(Files.readAllBytes(app().getFileStreamPath("127.0.0.1.html").toPath())));
        assertArrayEquals(new String[]{"127.0.0.1"}, functionsClass.readFileLine(".WebInfo"));

        // The window shows the host as its domain and has a favicon drawable.
        runNext(Unlimited_Bookmarks.class, 1);
        TextView domain = windows().get(0).findViewById(R.id.domain);
        assertEquals("127.0.0.1", domain.getText().toString());
        assertNotNull(((ImageView) windows().get(0).findViewById(R.id.favIcon)).getDrawable());

        // Close removes the only window and brings the counter back to 0.
        windows().get(0).findViewById(R.id.close).performClick();
        assertTrue(windows().isEmpty());
        assertEquals(0, PublicVariable.shortcutsCounter);
    }

    @Test
    public void bookmarkRulesRefusedAddressFailedFetchAndRecovery() {
        // An empty field is refused with the link_warning toast.
        save("");
        assertEquals(app().getString(R.string.link_warning), ShadowToast.getTextOfLatestToast());
        // Text that is not an address and a page answering 404 both save nothing and start no
        // service.
        save("not an address");
        save("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.html");
        assertEquals(0, functionsClass.countLine(".WebInfo"));
        assertFalse(app().getFileStreamPath("127.0.0.1.html").exists());
        assertNull(shadowOf(app()).getNextStartedService());

        // RecoveryBookmarks starts one service for each ".WebInfo" line, in file order, and passes
        // each host in the "book" extra.
        functionsClass.saveFile(".WebInfo", "example.com\nexample.org\n");
        Robolectric.buildActivity(RecoveryBookmarks.class).setup();
        assertEquals("example.com", shadowOf(app()).getNextStartedService().getStringExtra("book"));
        assertEquals("example.org", shadowOf(app()).getNextStartedService().getStringExtra("book"));
    }
}
