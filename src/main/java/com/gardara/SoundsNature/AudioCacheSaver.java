/*
 * Saves a registered cache map when started with a FILENAME extra and broadcasts SAVED or ERROR.
 * It runs in the foreground for the write, and its writeCache and notification are shared with
 * AudioCacheUpdater.
 */
package com.gardara.SoundsNature;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file of the app's private files folder, in the
 * foreground. Broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 3, so the two foreground notifications do not replace
     * each other.
     */
    private static final int FOREGROUND_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache file write, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build();
    }

    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's earlier contents; a write that fails partway can leave
        // a partial file.
        try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start and before the intent is queued, so the process is in the
        // foreground before onHandleIntent runs.
        startForeground(FOREGROUND_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.example.SoundsNature.extra.FILENAME");
        // null when nothing is registered under that name, which is reported as ERROR and writes
        // nothing.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if(cache != null) {
            try {
                writeCache(this, filename, cache);
                result = "SAVED";
            } catch(IOException e) {
                // reported as ERROR
            }
        }

        Intent intent = new Intent("com.example.SoundsNature.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only FILENAME is passed back, not the other request extras.
        intent.putExtra("com.example.SoundsNature.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Removes the notification after each request is handled.
        stopForeground(true);
    }
}
