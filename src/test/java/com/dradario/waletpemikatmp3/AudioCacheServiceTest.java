/*
 * Checks under Robolectric that a client bound to AudioCacheService can set records, and that it
 * hears each real status change twice: through its own listener and as STATUS_CHANGE broadcasts
 * carrying FILE and STATUS extras. It also checks what the getters report for records that were
 * set and for a URI that never was.
 */
package com.dradario.waletpemikatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final AudioCacheServiceLauncher device = new AudioCacheServiceLauncher();

    @Test
    public void boundClientSetsEntriesAndHearsEachStatusChange()
    {
        // The launcher creates the service and returns it from its LocalBinder, as a bound client
        // would get it.
        AudioCacheService service = device.bind();
        List<String> heard = new ArrayList<>();
        service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
        // Creates the first record with priority 2 and status QUEUED, which is one status change.
        service.setPriorityAndStatus("http://host/1.mp3", 2, CacheItem.CacheStatus.QUEUED);
        service.setPriority("http://host/2.mp3", 5);
        // The second record goes from NONE to READY: one change. The setPriority above created the
        // record without any event.
        service.setStatus("http://host/2.mp3", CacheItem.CacheStatus.READY);
        // The same status again is no change.
        service.setStatus("http://host/2.mp3", CacheItem.CacheStatus.READY);
        // This is no status change, so nothing is heard; isCached reads this flag while the status
        // stays READY.
        service.setDownloaded("http://host/2.mp3", true);
        // Idles the main looper and runs any started services before the broadcasts are read.
        device.runUntilIdle();

        // Exactly two events, in call order: neither the repeated READY nor setPriority or
        // setDownloaded adds one.
        List<String> expected = Arrays.asList("http://host/1.mp3 QUEUED", "http://host/2.mp3 READY");
        assertEquals(expected, heard);
        List<String> broadcast = new ArrayList<>();
        for (Intent intent : device.sent("AudioCache.broadcast.STATUS_CHANGE"))
        {
            broadcast.add(intent.getStringExtra("com.dradario.waletpemikatmp3.extra.FILE") + " " + intent.getStringExtra("com.dradario.waletpemikatmp3.extra.STATUS"));
        }
        // The broadcasts carry the same URIs under FILE, in the same order.
        assertEquals(expected, broadcast);

        assertEquals(2, service.getItem("http://host/1.mp3").getPriority());
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus("http://host/1.mp3"));
        assertTrue(service.contains("http://host/1.mp3"));
        assertFalse(service.isCached("http://host/1.mp3"));
        assertEquals(5, service.getItem("http://host/2.mp3").getPriority());
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("http://host/2.mp3").getStatus());
        assertTrue(service.isCached("http://host/2.mp3"));
        // A URI that was never set reads as a blank item with status NONE; contains is still false
        // afterwards because the getters add no record.
        assertEquals(CacheItem.CacheStatus.NONE, service.getItem("http://host/never.mp3").getStatus());
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus("http://host/never.mp3"));
        assertFalse(service.contains("http://host/never.mp3"));
        assertFalse(service.isCached("http://host/never.mp3"));
    }
}
