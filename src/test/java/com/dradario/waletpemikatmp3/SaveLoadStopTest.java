/*
 * Round-trips the cache map through AudioCacheService's SAVE_CACHE and LOAD_CACHE actions and
 * checks what survives destroying the service and binding a fresh one. Without a FILENAME the save
 * goes to a default private file; with one, it goes to that file. The last test shows that
 * destroying the service after a load writes the current map back under the name it was loaded
 * from.
 */
package com.dradario.waletpemikatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadStopTest
{
    private static final String URI = "http://host/a.mp3";

    private final AudioCacheServiceLauncher device = new AudioCacheServiceLauncher();

    @Test
    public void saveWritesTheDefaultFile()
    {
        device.bind().setStatus(URI, CacheItem.CacheStatus.READY);
        // A null value sends no FILENAME extra, so the service picks the default name checked
        // below.
        device.send("SAVE_CACHE", null);

        // getFileStreamPath resolves the private file, and a nonzero length shows that bytes were
        // written.
        assertTrue(device.app.getFileStreamPath("com.dradario.waletpemikatmp3_cache.dat").length() > 0);
        assertEquals("com.dradario.waletpemikatmp3_cache.dat", device.sent("AudioCache.broadcast.SAVED").get(0).getStringExtra("com.dradario.waletpemikatmp3.extra.FILENAME"));
    }

    @Test
    public void loadBringsBackEveryItem()
    {
        AudioCacheService first = device.bind();
        first.setPriorityAndStatus(URI, 3, CacheItem.CacheStatus.DOWNLOADED);
        first.setDownloaded(URI, true);
        // Stores the derived temp path in the record's field, so the reload can check that the
        // stored field came back.
        first.setTempPath(URI, first.getTempPath(URI));
        String filePath = first.getFilePath(URI);
        String tempPath = first.getTempPath(URI);
        device.send("SAVE_CACHE", "saved.dat");
        // The next bind builds a new service, so every record it holds afterwards must come from
        // the file.
        device.destroy();

        AudioCacheService service = device.bind();
        List<String> heard = new ArrayList<>();
        // The listener is registered before the load so that the check below can show what a
        // loaded map reports.
        service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
        device.send("LOAD_CACHE", "saved.dat");

        CacheItem item = service.getItem(URI);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.getStatus());
        assertTrue(item.isDownloaded());
        assertEquals(3, item.getPriority());
        // The stored file and temp paths come back exactly as they were saved.
        assertEquals(filePath, item.getFilePath());
        assertEquals(tempPath, item.getTempPath());
        assertEquals(1, device.sent("AudioCache.broadcast.LOADED").size());

        // The loaded map still reports to the bound listener and as STATUS_CHANGE.
        service.setStatus(URI, CacheItem.CacheStatus.READY);
        device.runUntilIdle();
        // Only the one change is heard, so loading itself made no listener call.
        assertEquals(Collections.singletonList(URI + " READY"), heard);
        List<Intent> changes = device.sent("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("READY", changes.get(changes.size() - 1).getStringExtra("com.dradario.waletpemikatmp3.extra.STATUS"));
    }

    @Test
    public void loadOfAMissingFileBroadcastsError()
    {
        device.bind();
        // The loader can't open the file and answers ERROR.
        device.send("LOAD_CACHE", "missing.dat");

        assertEquals(1, device.sent("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void stopSavesTheMapUnderTheLoadedName()
    {
        AudioCacheService service = device.bind();
        service.setStatus(URI, CacheItem.CacheStatus.QUEUED);
        device.send("SAVE_CACHE", "stop.dat");
        // Loading makes stop.dat the name the service knows.
        device.send("LOAD_CACHE", "stop.dat");
        // This change is never saved explicitly; only the destroy below can write it.
        service.setPriorityAndStatus(URI, 7, CacheItem.CacheStatus.READY);
        device.destroy();

        AudioCacheService next = device.bind();
        device.send("LOAD_CACHE", "stop.dat");
        // The new service sees READY and priority 7, which only the destroy could have written to
        // stop.dat.
        assertEquals(CacheItem.CacheStatus.READY, next.getStatus(URI));
        assertEquals(7, next.getItem(URI).getPriority());
    }
}
