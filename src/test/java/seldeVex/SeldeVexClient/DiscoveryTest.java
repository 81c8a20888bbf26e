/*
 * Tests Main's UDP discovery under Robolectric: before each test the UDP port preference is set to
 * a free port and Main is launched, then JSON announcements are sent to that port by datagram and
 * Main's response is checked. Main's static fields mWebUiUrl and mApkUrl carry the announced URLs
 * from the listening task to the checks, so they are cleared before every launch. One test checks
 * that unparsable input is logged and ignored and that a valid announcement loads the web UI. The
 * other drives the update menu item with no announcement, with a refused connection, and with a
 * local HTTP server.
 */
package seldeVex.SeldeVexClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Chosen once, when the class loads, so every test and every launch of Main in this class use
     * the same UDP port.
     */
    private static final int PORT = freePort();
    private Main main;

    private static int freePort() {
        // Port 0 makes the system pick an unused port; try-with-resources closes the socket before
        // the number is returned.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches Main listening on PORT; its listening task, once started, runs on for the JVM. */
    @Before
    public void launchListening() {
        // Static fields outlive each activity, so clearing them keeps an earlier test's
        // announcement from ending the wait in announce at once.
        Main.mWebUiUrl = null;
        Main.mApkUrl = null;
        // commit writes synchronously, so the port is stored before Main is built below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_UDPPORT", String.valueOf(PORT)).commit();
        // setup drives the activity through create, start and resume, as a launch on a device
        // would.
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Sends a datagram to PORT until done: the task re-opens its socket each loop. */
    private static void send(String message, BooleanSupplier done) throws Exception {
        byte[] bytes = message.getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), PORT));
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Fails the test when all 150 sends pass without done becoming true.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The JSON is built by concatenation with no escaping, so the URLs must hold no quotes or
     * backslashes; the wait ends once Main.mWebUiUrl equals the announced web UI URL.
     */
    private static void announce(String webUi, String apk) throws Exception {
        send("{\"clientSettings\":{\"webuiurl\":\"" + webUi + "\",\"apkurl\":\"" + apk + "\"}}",
                () -> webUi.equals(Main.mWebUiUrl));
    }

    @Test
    public void broadcastLoadsAnnouncedWebUi() throws Exception {
        // The text is resent until Main logs Unparsable JSON under the asynctask tag; afterwards
        // no URL may be stored and the WebView must not have loaded one.
        send("not json", () -> ShadowLog.getLogsForTag("asynctask").stream().anyMatch(log -> log.msg.equals("Unparsable JSON")));
        assertNull(Main.mWebUiUrl);
        assertNull(shadowOf(Main.mWebView).getLastLoadedUrl());

        // Nothing needs to listen on port 8080: the checks cover only the URL given to the WebView
        // and the toast, not a fetched page.
        announce("http://127.0.0.1:8080/ui/", "http://127.0.0.1:8080/SeldeVexClient.apk");
        assertEquals("http://127.0.0.1:8080/ui/", shadowOf(Main.mWebView).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:8080/ui/", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsAnnouncedApk() throws Exception {
        // With mApkUrl cleared in launchListening, the update item reports that the host was not
        // found.
        shadowOf(main).clickMenuItem(R.id.itemUpdate);
        assertEquals("Error. Host not found.\n", ShadowToast.getTextOfLatestToast());

        int closed;
        // Binding to port 0 and closing at once yields a local TCP port with nothing listening, so
        // the download below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        announce("http://127.0.0.1:" + closed + "/ui/", "http://127.0.0.1:" + closed + "/SeldeVexClient.apk");
        shadowOf(main).clickMenuItem(R.id.itemUpdate);
        assertEquals("Error. Failed to update.\nConnection refused", ShadowToast.getTextOfLatestToast());

        // The body the server returns; the saved file is compared with it byte for byte.
        byte[] apk = {'P', 'K', 3, 4};
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/SeldeVexClient.apk", exchange -> {
            // Sending the length first gives the response a fixed length of four bytes.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        announce(base + "/ui/", base + "/SeldeVexClient.apk");
        shadowOf(main).clickMenuItem(R.id.itemUpdate);
        // stop(0) returns without waiting for open exchanges; the checks below expect the file to
        // be complete by now.
        server.stop(0);

        File file = new File(main.getFilesDir(), "tmp.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // getNextStartedActivity returns the oldest started intent not yet taken; it must be a
        // VIEW of the saved file with the package-archive MIME type.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
