/*
 * Robolectric tests of how the cache service keeps its maps in files: saving, loading in a new
 * service, merging an old file, a download that ends after the current file changed, and saving on
 * destroy. Results are checked by reading the files back with AudioCacheLoader.readCache and by
 * the broadcasts that the host recorded.
 */
package com.gardara.SoundsNature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String RAIN = "http://127.0.0.1/sounds/rain.mp3";
    private static final String WIND = "http://127.0.0.1/sounds/wind.mp3";

    private final ServiceHost host = new ServiceHost();

    @Test
    public void saveWritesTheFileOnlyIfChangedWhenAsked() throws IOException {
        host.service.setItemStatus(RAIN, CacheItem.Status.QUEUED);
        host.start("SAVE_CACHE", "FILENAME", "saved");

        assertEquals("saved", host.received("SAVED").get(0).getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.readCache(host.app, "saved").isItemAvailable(RAIN));
        // Nothing has changed since the last save, so a save asked for only if changed must not
        // create the file "unchanged".
        host.start("SAVE_CACHE", "FILENAME", "unchanged", "ONLY_IF_CHANGED", true);
        assertFalse(host.app.getFileStreamPath("unchanged").exists());
    }

    @Test
    public void savedItemsComeBackInNewServiceAndMissingFileIsError() {
        host.service.switchCache("sounds", false);
        host.settle();
        host.service.setItemStatus(RAIN, CacheItem.Status.QUEUED);
        host.start("SAVE_CACHE");
        // Dropping the registration makes the restarted host read the map from the file, not reuse
        // the one in memory.
        AudioCacheService.registerCache("sounds", null);

        ServiceHost restarted = new ServiceHost();
        restarted.service.switchCache("sounds", true);
        restarted.settle();
        assertEquals("sounds", restarted.received("LOADED").get(0).getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, restarted.service.getItem(RAIN).status);

        restarted.start("LOAD_CACHE", "FILENAME", "missing");
        // A missing file is expected to come back as one ERROR broadcast, not as FILE_NOT_FOUND.
        assertEquals(1, restarted.received("ERROR").size());
    }

    @Test
    public void mergeAndDeleteFoldsOldFileIn() {
        host.service.switchCache("old", false);
        host.settle();
        host.service.setItemStatus(RAIN, CacheItem.Status.QUEUED);
        host.start("SAVE_CACHE");
        host.service.switchCache("current", false);
        host.service.setItemStatus(WIND, CacheItem.Status.READY);

        host.merge("old");

        assertTrue(host.service.isItemAvailable(RAIN));
        assertTrue(host.service.isItemAvailable(WIND));
        // Merging deletes the old file and records notfound_old in the service's preferences,
        // after exactly one LOADED.
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_old", false));
        assertEquals(1, host.received("LOADED").size());
    }

    @Test
    public void downloadEndingAfterSwitchIsWrittenToItsOwnFile() throws IOException {
        HttpServer server = FileDownloaderTest.serve();
        String rain = "http://127.0.0.1:" + server.getAddress().getPort() + "/rain.mp3";
        try {
            host.service.switchCache("before", false);
            host.settle();
            host.service.enqueueDownload(rain);
            // The current file is switched before the download finishes; the item must then be
            // persistent in "before" and unknown to the current map.
            host.service.switchCache("after", false);
            host.settle();
        } finally {
            server.stop(0);
        }

        assertTrue(AudioCacheLoader.readCache(host.app, "before").isItemInCache(rain));
        assertFalse(host.service.isItemAvailable(rain));
        assertEquals(rain, host.received("DOWNLOADED").get(0).getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
    }

    @Test
    public void destroyingSavesUnsavedChanges() throws IOException {
        host.service.switchCache("last", false);
        host.settle();
        host.service.setItemStatus(RAIN, CacheItem.Status.QUEUED);
        // The QUEUED change was never saved explicitly; destroying the service must write it to
        // "last".
        host.controller.destroy();
        host.settle();

        assertTrue(AudioCacheLoader.readCache(host.app, "last").isItemAvailable(RAIN));
    }
}
