/*
 * Checks the download path of AudioCacheService against a real local HTTP server, with ServiceHost
 * running the started services and recording the local broadcasts. Each test gets a new server on
 * a free port, built by serve(), and base holds its URL prefix. The file names the tests ask for
 * choose the server's reply. The tests check the stored bytes and the item status, the DOWNLOADED
 * or ERROR broadcasts, the autoplay PendingIntent and the refusals that start no service at all.
 */
package com.gardara.SoundsNature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 200000 bytes, so the download is not a trivial size. serve() fills it before each server
     * starts, and the first test compares the stored file against it byte for byte.
     */
    static final byte[] SOUND = new byte[200000];

    /**
     * Built per test instance, so each test starts from a fresh START of the service and a fresh
     * receiver.
     */
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private String base;

    /**
     * Serves SOUND as audio/mpeg on 127.0.0.1, an HTML page at page.mp3 and a 404 at missing.mp3.
     */
    static HttpServer serve() throws IOException {
        // The cast wraps, so the bytes repeat 0..127, -128..-1 every 256 entries. A file cut short
        // or reordered will then differ from SOUND.
        for(int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, so parallel or repeated runs don't collide.
        // start() reads the port back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith("page.mp3");
            byte[] body = page ? "<html></html>".getBytes() : SOUND;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            // The length is always sent, so the client sees a Content-Length. missing.mp3 gets the
            // SOUND body but status 404. page.mp3 gets status 200 but text/html.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing.mp3") ? 404 : 200,
                body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void start() throws IOException {
        server = serve();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadStoresFileAndReportsIt() throws IOException {
        String rain = base + "rain.mp3";
        // Switches to the "downloads" cache first, so the final check can show that a cache file
        // by that name exists after the download.
        host.service.switchCache("downloads", false);
        host.settle();
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
            PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(ServiceHost.ACTION + "DOWNLOAD");
        intent.putExtra(ServiceHost.EXTRA + "FROM_URI", rain);
        intent.putExtra(ServiceHost.EXTRA + "AUTOPLAY", true);
        intent.putExtra(ServiceHost.EXTRA + "AUTOPLAY_INTENT", play);
        // Calls onStartCommand directly with start id 2, the next id after START's 1. The service
        // therefore runs the DOWNLOAD in this thread rather than through a recorded startService.
        host.service.onStartCommand(intent, 0, 2);
        host.settle();

        assertArrayEquals(SOUND, Files.readAllBytes(Paths.get(host.service.getFilePath(rain))));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(rain).status);
        assertTrue(host.service.isItemInCache(rain));
        assertEquals(rain, host.received("DOWNLOADED").get(0).getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        // AUTOPLAY with AUTOPLAY_INTENT makes the service send the given PendingIntent.
        // Robolectric records it as a broadcast with the test.PLAY action.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(host.app.getFileStreamPath("downloads").exists());
    }

    @Test
    public void failedDownloadsAreErrors() {
        for(String name : new String[] {"missing.mp3", "page.mp3"}) {
            // enqueueDownload accepts both URIs; the failure only shows once the download has run
            // during settle.
            assertTrue(host.service.enqueueDownload(base + name));
            host.settle();
            // A 404 and an HTML reply both end as ERROR, so neither the status code nor the
            // content type alone is enough to pass.
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(base + name).status);
        }
        assertEquals(2, host.received("ERROR").size());
        assertEquals(0, host.received("DOWNLOADED").size());
    }

    @Test
    public void offlineOrEmptyUriStartsNothing() {
        // An empty URI is refused before any network check.
        assertFalse(host.service.enqueueDownload(""));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline, so even a valid URI is refused. In both cases
        // nothing is left in the started-service queue.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.service.enqueueDownload(base + "rain.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
