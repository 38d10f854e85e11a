/*
 * Serves generated web UI zips from a local HttpServer and drives the app's GUI update commands
 * through AppStart. It checks the unpacked files, the curr_dir preference, the loaded URL and the
 * messages sent back to the page. serveGui builds the archive and its MD5 before each test, and
 * stop shuts the server down afterwards, so each test gets a fresh server on its own port, held in
 * base. Every path gets the correct archive except /broken.zip, which gets a copy with one
 * corrupted byte.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GuiUpdateTest {
    private HttpServer server;
    private String base;
    /**
     * Lower-case hex MD5 of body, zero-padded to 32 digits; it is null until the loop below first
     * runs.
     */
    private String md5;
    private byte[] body;

    /** A web UI update served on 127.0.0.1, as the update server serves it; its MD5 begins with a zero digit. */
    @Before
    public void serveGui() throws Exception {
        // Only the zip comment changes between passes, so each pass gives new bytes and a new
        // digest. The loop stops at the first digest whose hex form starts with '0', which takes
        // about sixteen passes on average. The %032x format keeps that leading zero, which
        // BigInteger's own hex form would drop.
        for (int n = 0; md5 == null || md5.charAt(0) != '0'; n++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.setComment("build " + n);
                zip.putNextEntry(new ZipEntry("index.html"));
                zip.write("<html><body>new gui</body></html>".getBytes("UTF-8"));
                zip.putNextEntry(new ZipEntry("lang/lang_en.xml"));
                zip.write("<strings/>".getBytes("UTF-8"));
            }
            body = bytes.toByteArray();
            md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        }
        // broken.zip: the first entry's deflated data starts with an invalid block type
        byte[] broken = body.clone();
        // A ZIP local file header is 30 bytes and is followed by the name and the extra field,
        // whose lengths sit at offsets 26 and 28 (only the low bytes are read). This index is
        // therefore the first data byte of the first entry: for "index.html" with no extra field
        // it is 30 + 10 + 0 = 40.
        broken[30 + (broken[26] & 0xff) + (broken[28] & 0xff)] = (byte) 0xff;
        // Port 0 takes any free port; the real one is read back into base once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] sent = exchange.getRequestURI().getPath().equals("/broken.zip") ? broken : body;
            exchange.sendResponseHeaders(200, sent.length);
            exchange.getResponseBody().write(sent);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Waits for the guiDownloadComplete message and returns its params.id, the folder name later
     * passed to installNewGui and getUnzipDir.
     */
    private static String downloaded(AppStart app) throws Exception {
        return app.awaitMessage("guiDownloadComplete").getJSONObject("params").getString("id");
    }

    @Test
    public void downloadInstallAndReloadTheWebUi() throws Exception {
        AppStart app = AppStart.launch();
        app.htmlReady();
        File oldDir = FilesUnarchiver.getUnzipDir(AppLifecycle.getPreference("curr_dir"));
        assertTrue(new File(oldDir, "index.html").isFile());

        app.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + base + "/gui.zip\",\"checksum\":\"" + md5 + "\"},\"id\":2}");
        String folder = downloaded(app);
        assertTrue(new File(FilesUnarchiver.getUnzipDir(folder), "lang/lang_en.xml").isFile());

        app.send("{\"method\":\"installNewGui\",\"params\":{\"id\":\"" + folder + "\"},\"id\":3}");
        // The install is done once curr_dir names the new folder. The loaded URL carries a query
        // string, so only the part before '?' is compared.
        app.waitFor(() -> folder.equals(AppLifecycle.getPreference("curr_dir")));
        assertEquals("file://" + new File(FilesUnarchiver.getUnzipDir(folder), "index.html").getAbsolutePath(),
                app.loadedUrl().substring(0, app.loadedUrl().indexOf('?')));
        // The previous UI folder is deleted by the install.
        assertFalse(oldDir.exists());
        app.htmlReady();
        JSONObject installed = app.awaitMessage("message").getJSONObject("params");
        assertEquals(100, installed.getInt("id"));
        assertEquals("gui_install_success", installed.getString("sid"));

        Thread.sleep(500); // the app shows the page 300 ms after htmlReady
        app.waitFor(() -> app.webView().getVisibility() == View.VISIBLE);
        app.send("{\"method\":\"reloadWebview\",\"params\":{\"url\":\"index.html\"},\"id\":4}");
        // reloadWebview clears htmlReady at once and leaves the navigator shown; the web view then
        // turns invisible and the page is loaded from the installed app_ folder.
        assertFalse(AppLifecycle.htmlReady);
        assertFalse(AppContainer.getInstance().getNavigator().isHidden());
        app.waitFor(() -> app.webView().getVisibility() == View.INVISIBLE);
        assertTrue(app.loadedUrl().contains("/app_" + folder + "/index.html?"));
    }

    @Test
    public void failedDownloadsAndInstallsReportTheirErrors() throws Exception {
        AppStart app = AppStart.launch();
        app.htmlReady();

        // bad.zip is served the good archive too, so this error comes from the checksum "0123" not
        // matching. broken.zip fails without any checksum, on its corrupted data.
        app.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + base + "/bad.zip\",\"checksum\":\"0123\"},\"id\":2}");
        assertEquals(150, app.awaitMessage("error").getJSONObject("params").getInt("id"));
        app.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + base + "/broken.zip\"},\"id\":8}");
        assertEquals(150, app.awaitMessage("error").getJSONObject("params").getInt("id"));

        int closedPort;
        // The socket is bound to a free port and closed again, which leaves a port with nothing
        // listening, so this download cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        app.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"http://127.0.0.1:" + closedPort + "/gui.zip\"},\"id\":3}");
        JSONObject failed = app.awaitMessage("error").getJSONObject("params");
        assertEquals(150, failed.getInt("id"));
        assertEquals("gui_download_fail", failed.getString("sid"));

        // without a checksum; asked again for the same URL, the finished download is reported again
        app.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + base + "/gui.zip\"},\"id\":4}");
        String folder = downloaded(app);
        app.send("{\"method\":\"downloadNewGui\",\"params\":{\"url\":\"" + base + "/gui.zip\"},\"id\":5}");
        assertEquals(folder, downloaded(app));

        // With no id in params the install fails with error 151, and htmlReady stays true, unlike
        // after a reload.
        app.send("{\"method\":\"installNewGui\",\"params\":{},\"id\":6}");
        JSONObject notInstalled = app.awaitMessage("error").getJSONObject("params");
        assertEquals(151, notInstalled.getInt("id"));
        assertEquals("gui_install_fail", notInstalled.getString("sid"));
        assertTrue(AppLifecycle.htmlReady);
    }
}
