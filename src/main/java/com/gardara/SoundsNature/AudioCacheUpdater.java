/*
 * Marks one downloaded URI in a saved cache file so the record survives without a running cache
 * service. The map used is the one registered under the filename, else the map read from the file,
 * else a new one, and the whole map is then written back with AudioCacheSaver.writeCache. The
 * reply is broadcast locally with the request's extras.
 */
package com.gardara.SoundsNature;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in the foreground: in
 * the map registered under that name, else in the map read from the file, else in a new one.
 * Broadcasts SAVED or ERROR with the extras of the start intent.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int FOREGROUND_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares AudioCacheSaver's notification but uses its own id, 3.
        startForeground(FOREGROUND_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Other actions are ignored but still end with stopForeground.
        if("com.example.SoundsNature.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            String filename = request.getStringExtra("com.example.SoundsNature.extra.AUDIO_CACHE_FILENAME");
            String key = request.getStringExtra("com.example.SoundsNature.extra.KEY");
            String path = request.getStringExtra("com.example.SoundsNature.extra.PATH");
            String result = "ERROR";
            try {
                // The registered map is used first, so unsaved changes held in memory go into the
                // file too.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if(cache == null) {
                    try {
                        cache = AudioCacheLoader.readCache(this, filename);
                    } catch(FileNotFoundException e) {
                        // Only a missing file starts an empty map; a file that cannot be read or
                        // parsed is reported as ERROR and left as it is.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the folder is stored: PATH "/c/audio/a2/rain.mp3" stores "/c/audio/a2", and
                // getFilePath rebuilds the name from the URI's last segment.
                cache.setFileDirectory(key, new File(path).getParent());
                cache.setItemPersistent(key, true);
                // Tells the map's statusListener, if one is set.
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, cache);
                result = "SAVED";
            } catch(IOException e) {
                // reported as ERROR
            }

            Intent intent = new Intent("com.example.SoundsNature.AudioCacheUpdater.broadcast." + result);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies all the request extras back, so the receiver knows which KEY and PATH were
            // recorded.
            intent.putExtras(request);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        stopForeground(true);
    }
}
