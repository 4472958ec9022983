package com.dradario.waletpemikatmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadDeleteTest
{
    /**
     * Compared byte for byte with the downloaded file, so the bytes needn't be real audio.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to compare".getBytes();

    private final AudioCacheServiceLauncher device = new AudioCacheServiceLauncher();
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange ->
        {
            audioRequests.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", AUDIO);
        });
        // HTML with a charset parameter; the test below expects it to be refused.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        service = device.bind();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is given, so the reply is sent with a fixed length rather than
        // chunked.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadCachesTheFile() throws IOException
    {
        String uri = url("/a.mp3");
        device.send("DOWNLOAD", uri);

        // The file at the record's path holds exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // The service asked for audio only.
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        List<Intent> all = shadowOf(device.app).getBroadcastIntents();
        // Positions in the list of all broadcasts show that DOWNLOADING came before DOWNLOADED.
        assertTrue(all.indexOf(device.sent("AudioCache.broadcast.DOWNLOADING").get(0)) < all.indexOf(device.sent("AudioCache.broadcast.DOWNLOADED").get(0)));
    }

    @Test
    public void downloadBranches()
    {
        String uri = url("/a.mp3");
        device.send("DOWNLOAD", uri);

        // Already in the cache: no downloader starts.
        assertTrue(service.download(uri, false, false));
        // peek leaves the queue for runUntilIdle, and null here shows the download call started no
        // service.
        assertNull(shadowOf(device.app).peekNextStartedService());
        device.runUntilIdle();
        // A file already in the cache leaves the status READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
        assertEquals(1, device.sent("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        // The server was still asked only once.
        assertEquals(1, audioRequests.get());

        // With the second argument true, a service is started anyway and its intent carries
        // OVERWRITE true.
        assertTrue(service.download(uri, true, false));
        assertTrue(shadowOf(device.app).peekNextStartedService().getBooleanExtra("com.dradario.waletpemikatmp3.extra.OVERWRITE", false));
        device.runUntilIdle();
        // The forced download reached the server a second time.
        assertEquals(2, audioRequests.get());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));

        // An HTML answer and a 404 are refused.
        for (String refused : new String[] {url("/page.mp3"), url("/missing.mp3")})
        {
            // /page.mp3 is refused for its content type and /missing.mp3 for its 404; each ends
            // with status ERROR and no file.
            device.send("DOWNLOAD", refused);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(refused));
            assertFalse(service.isCached(refused));
            assertFalse(new File(service.getFilePath(refused)).exists());
        }
        // One ERROR broadcast for each refused URI.
        assertEquals(2, device.sent("AudioCache.broadcast.ERROR").size());

        // With no active network, NetworkUtils.isAvailable is false.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = url("/b.mp3");
        // CANCELLED is set first so that an unchanged status can be told apart from NONE.
        service.setStatus(offline, CacheItem.CacheStatus.CANCELLED);
        // Offline, download returns false and leaves the status as it was.
        assertFalse(service.download(offline, false, false));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(offline));
    }

    @Test
    public void deleteRemovesTheCachedFile()
    {
        String uri = url("/a.mp3");
        device.send("DOWNLOAD", uri);
        // The path is kept to check the file and the DELETED extras afterwards.
        String path = service.getFilePath(uri);
        device.send("DELETE", uri);

        assertFalse(new File(path).exists());
        Intent deleted = device.sent("AudioCache.broadcast.DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra("com.dradario.waletpemikatmp3.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.dradario.waletpemikatmp3.extra.TO_PATH"));
        assertFalse(service.isCached(uri));
        // After a delete the record stays, marked READY and no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void deleteBranches() throws IOException
    {
        String uri = url("/a.mp3");
        device.send("DOWNLOAD", uri);
        // A non-empty folder where the file was can't be deleted.
        File path = new File(service.getFilePath(uri));
        // File.delete can't remove a folder that holds a file, so the DELETE below must fail.
        assertTrue(path.delete() && path.mkdir() && new File(path, "inside").createNewFile());
        device.send("DELETE", uri);

        Intent error = device.sent("AudioCache.broadcast.ERROR").get(0);
        // The error text is the app string unable_to_delete_file filled with the path.
        assertEquals(device.app.getString(R.string.unable_to_delete_file, path.getPath()), error.getStringExtra("com.dradario.waletpemikatmp3.extra.ERROR_MESSAGE"));
        // A failed delete leaves the record cached.
        assertTrue(service.isCached(uri));
        // A URI with no record has nothing to delete, so the call returns false.
        assertFalse(service.deleteCachedFile(url("/never.mp3")));
    }
}
