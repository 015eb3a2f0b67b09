/*
 * Robolectric tests of AudioCacheMap alone: defaults for unknown URIs, building file paths, merge
 * precedence, and keeping items and their use order through write and read.
 */
package com.gardara.SoundsNature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String RAIN = "http://127.0.0.1/sounds/rain.mp3";
    private static final String WIND = "http://127.0.0.1/sounds/wind.mp3";
    private static final String SEA = "http://127.0.0.1/sounds/sea.mp3";

    @Test
    public void unknownAndKnownItems() {
        AudioCacheMap cache = new AudioCacheMap(4, null);
        assertEquals("", cache.getFilePath(RAIN));
        assertEquals("", cache.getKeyFor("/nowhere/rain.mp3"));
        // An unknown URI gets the default item, so its status is READY and nothing is stored.
        assertEquals(CacheItem.Status.READY, cache.getItem(RAIN).status);
        assertFalse(cache.isItemAvailable(RAIN));

        // Any setter creates the item, so it becomes available but is not persistent.
        cache.setItemSize(RAIN, 3);
        assertTrue(cache.isItemAvailable(RAIN));
        assertFalse(cache.isItemInCache(RAIN));
        String folder = cache.newCachePath(RAIN);
        // Each call creates its folder, so the second call gets the next number.
        assertNotEquals(folder, cache.newCachePath(WIND));
        cache.setFileDirectory(RAIN, folder);
        assertEquals(folder + "/rain.mp3", cache.getFilePath(RAIN));
        assertEquals(RAIN, cache.getKeyFor(folder + "/rain.mp3"));
    }

    @Test
    public void mergeLetsOtherItemsWin() {
        AudioCacheMap cache = new AudioCacheMap(4, null);
        cache.setItemStatus(RAIN, CacheItem.Status.ERROR);
        cache.setItemStatus(WIND, CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setItemStatus(RAIN, CacheItem.Status.DOWNLOADED);

        cache.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(RAIN).status);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(WIND).status);
    }

    @Test
    public void fileKeepsItemsAndTheirUseOrder() throws IOException {
        AudioCacheMap cache = new AudioCacheMap(2, null);
        cache.setItemSizeAndStatus(RAIN, 5, CacheItem.Status.DOWNLOADED);
        cache.setItemPersistent(RAIN, true);
        cache.setFileDirectory(RAIN, "/cache/a1");
        cache.setItemStatus(WIND, CacheItem.Status.READY);
        // Touching RAIN makes WIND the least recently used, so the file holds WIND first, then
        // RAIN.
        cache.getItem(RAIN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cache.write(out);

        AudioCacheMap read = new AudioCacheMap(2, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(read.isItemInCache(RAIN));
        assertEquals(5, read.getItem(RAIN).size);
        assertEquals("/cache/a1/rain.mp3", read.getFilePath(RAIN));
        // A third item in a map of size 2 evicts the least recently used one, WIND, which shows
        // that the order survived write and read; WIND had no directory, so no file is deleted.
        read.setItemStatus(SEA, CacheItem.Status.READY);
        assertFalse(read.isItemAvailable(WIND));
        assertTrue(read.isItemAvailable(RAIN));
    }
}
