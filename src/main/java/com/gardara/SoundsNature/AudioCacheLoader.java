/*
 * Loads a saved cache map in the background when started with a FILENAME extra, registers it with
 * AudioCacheService under that name, and broadcasts the outcome locally. readCache is shared with
 * AudioCacheUpdater, which reads the file itself when no map is registered yet.
 */
package com.gardara.SoundsNature;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's private files folder into a new map and registers it
 * under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras of the start intent.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        // The map has the default size and no delete listener, so if the file holds more items
        // than that size, the oldest are evicted while reading and their files are deleted without
        // anyone being told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // openFileInput throws FileNotFoundException for a missing file and it is passed on, so
        // callers can tell a missing file from a damaged one.
        try(InputStream in = context.openFileInput(filename)) {
            cache.read(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.example.SoundsNature.extra.FILENAME");
        String result = "LOADED";
        try {
            // A map is registered only after a complete read, so a failed load leaves any earlier
            // registration in place.
            AudioCacheService.registerCache(filename, readCache(this, filename));
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException e) {
            result = "ERROR";
        }

        Intent intent = new Intent("com.example.SoundsNature.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get FILENAME back and can match the reply to
        // their request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
