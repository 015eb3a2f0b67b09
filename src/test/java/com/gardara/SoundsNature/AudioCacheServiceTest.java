/*
 * Robolectric tests of AudioCacheService through starts, binding and AudioCacheControl: downloads
 * already cached, deletes, item access, status broadcasts and eviction from a small map. cacheFile
 * puts a real file where a finished download would leave it.
 */
package com.gardara.SoundsNature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String RAIN = "http://127.0.0.1/sounds/rain.mp3";

    private final ServiceHost host = new ServiceHost();

    /**
     * Records fromUri as downloaded into a new cache folder, as a finished download leaves it.
     */
    static File cacheFile(AudioCacheMap cache, String fromUri) throws IOException {
        // The folder is a new a-n folder, so every call gets its own folder and the file is named
        // after the URI's last segment.
        cache.setFileDirectory(fromUri, cache.newCachePath(fromUri));
        cache.setItemPersistent(fromUri, true);
        File file = new File(cache.getFilePath(fromUri));
        try(FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void boundCallerGetsTheService() {
        // Binding must hand back the very service instance, not a copy.
        assertSame(host.service, host.bind());
    }

    @Test
    public void downloadOfCachedFileFetchesNothing() throws IOException {
        File file = cacheFile(host.service.cacheMap, RAIN);
        host.start("DOWNLOAD", "FROM_URI", RAIN);

        // A cached URI is answered with ALREADY_IN_CACHE and its path; its status stays READY, no
        // service is started and no foreground notification is shown.
        Intent already = host.received("ALREADY_IN_CACHE").get(0);
        assertEquals(file.getPath(), already.getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, host.service.getItem(RAIN).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        File file = cacheFile(host.service.cacheMap, RAIN);
        host.start("DELETE", "FROM_URI", RAIN);

        // Delete removes the file, broadcasts DELETED, leaves READY and clears persistent; an
        // unknown URI returns false.
        assertFalse(file.exists());
        assertEquals(RAIN, host.received("DELETED").get(0).getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, host.service.getItem(RAIN).status);
        assertFalse(host.service.isItemInCache(RAIN));
        assertFalse(host.service.deleteCached("http://127.0.0.1/unknown.mp3"));
    }

    @Test
    public void itemsThroughControl() throws IOException {
        AudioCacheControl control = host.bind();
        control.setItemState(RAIN, 7, CacheItem.Status.QUEUED);
        // Lets the queued STATUS_CHANGE broadcast arrive before it is checked.
        host.settle();

        assertEquals(7, control.getItem(RAIN).size);
        assertEquals(CacheItem.Status.QUEUED, control.getItem(RAIN).status);
        Intent change = host.received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(ServiceHost.EXTRA + "STATUS"));
        assertEquals(RAIN, change.getStringExtra(ServiceHost.EXTRA + "FILE"));
        assertTrue(control.isItemAvailable(RAIN));
        assertFalse(control.isItemInCache(RAIN));

        File file = cacheFile(host.service.cacheMap, RAIN);
        assertTrue(control.isItemInCache(RAIN));
        assertEquals(file.getPath(), control.getFilePath(RAIN));
        assertEquals(RAIN, control.getKeyFor(file.getPath()));
        // The cache path is the parent of the a-n folders.
        assertEquals(file.getParentFile().getParent(), control.getCachePath());
        control.setItemPersistent(RAIN, false);
        assertFalse(control.isItemInCache(RAIN));
    }

    @Test
    public void mapPastItsSizeDeletesLeastRecentlyUsedFile() throws IOException {
        // A map of size 2 is registered, so the third URI evicts RAIN, the least recently used.
        AudioCacheService.registerCache("lru", new AudioCacheMap(2, null));
        host.service.switchCache("lru", false);
        File file = cacheFile(host.service.cacheMap, RAIN);
        host.service.setItemStatus("http://127.0.0.1/wind.mp3", CacheItem.Status.READY);
        host.service.setItemStatus("http://127.0.0.1/sea.mp3", CacheItem.Status.READY);
        // Lets the FileDeleter task finish and its DELETED broadcast arrive before the checks.
        host.settle();

        assertFalse(file.exists());
        assertFalse(host.service.isItemAvailable(RAIN));
        assertEquals(RAIN, host.received("DELETED").get(0).getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
    }
}
