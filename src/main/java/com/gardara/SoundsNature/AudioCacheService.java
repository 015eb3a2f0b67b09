/*
 * Runs an Android service that owns the active audio cache map and coordinates helper services
 * that download, load, save and update cache entries, relaying their results to the app as local
 * broadcasts. Requests arrive as onStartCommand actions or through the bound AudioCacheControl
 * methods; downloads go to FileDownloader, loads to AudioCacheLoader, saves to AudioCacheSaver and
 * entries for other cache files to AudioCacheUpdater. Four inner receivers take those helpers'
 * broadcasts and update shared state: the current file name, the file names being loaded and
 * saved, the set of pending URIs and a count of active downloads. When that count drops to zero,
 * the cache is saved if it changed and the foreground notification is removed. A static registry
 * keyed by file name holds AudioCacheMap instances so a map can be looked up by name outside this
 * instance.
 */
package com.gardara.SoundsNature;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl so bound clients reach the same download and item-state operations
 * that the intent actions trigger.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Created on the first registerCache call with a non-empty name and null until then, which
     * getCache treats as no entry; a ConcurrentHashMap keeps lookups from other threads
     * consistent.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file the active cacheMap belongs to, set by switchCache. Each download
     * request is tagged with it so downloader broadcasts can be matched back as this service's own
     * requests.
     */
    String currentFile = "";
    /**
     * File being loaded by AudioCacheLoader; startLoad ignores a repeat request for the same name,
     * and the loader receiver resets it to empty when a non-merge result for that name arrives.
     */
    private String loadingFile;
    /**
     * File being saved; startSaver skips a second save of the same name while it is set, and the
     * saver receiver clears it when the matching SAVED, CANCELLED or ERROR broadcast arrives.
     */
    private String savingFile;
    /**
     * Name of a file whose load waits for the running save; each matching saver outcome starts
     * that load and clears it.
     */
    private String pendingFile = "";
    /**
     * URIs with a download in flight; created on first use and set back to null when the last one
     * is removed, so null and empty both mean none pending.
     */
    private Set<String> pendingUrls;
    /**
     * Downloads holding the foreground notification: raised by each showForegroundNotification,
     * lowered when a pending download ends, and clamped at zero. Reaching zero saves the cache and
     * leaves foreground mode.
     */
    private int activeDownloads;
    /**
     * Time of the last confirmed save, compared with lastActivityTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Time of the last item status change or cache load; a value later than lastSaveTime marks the
     * cache as changed.
     */
    private long lastActivityTime;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update modifies the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast and receiver registration here goes through it, so it must
     * be set before any broadcast helper runs.
     */
    LocalBroadcastManager localBroadcastManager;

    private StatusListener statusListener;
    /**
     * Installed as the status listener of whichever map is active. Each item status change stamps
     * lastActivityTime, which makes hasUnsavedChanges true, broadcasts STATUS_CHANGE with the
     * status name and URI, then forwards to statusListener when one is set.
     */
    private StatusListener itemListener = (fromUri, status) -> {
        lastActivityTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.example.SoundsNature.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.SoundsNature.extra.STATUS", status.name());
        intent.putExtra("com.example.SoundsNature.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);

        if(statusListener != null) {
            statusListener.onItemStatusChange(fromUri, status);
        }
    };

    /**
     * Given to every cache map this service creates or adopts; reports a map's deletion result as
     * DELETED on success or as an ERROR broadcast with a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, success) -> {
        if(success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Created with the instance; onCreate replaces it when it is null or NULL_CACHE and then
     * attaches itemListener. onDestroy detaches both listeners and sets it to null, which the
     * public accessors check for.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Passed as the first constructor argument to each new AudioCacheMap in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one more active download before entering foreground mode; every download uses the
     * same notification id, so repeated calls update one notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds an entry, or removes it when cache is null; null or empty names are ignored. Example:
     * registerCache("a", m) followed by registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Writes notfound_<filename> as true into the private AudioCacheService preferences; apply()
     * commits in the background. Used after a merged file has been consumed or reported missing.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            final SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map under currentFile only when activity happened after the last save;
     * called when downloads drain to zero and on destroy.
     */
    private void saveCurrent() {
        if(hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves the active map under the given name whether or not it changed, still subject to
     * startSaver's checks.
     */
    final void startSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Hands the name to AudioCacheLoader unless it is null, empty or already loading; the result
     * comes back through AudioCacheLoaderReceiver. loadingFile is set before startService so
     * duplicates are blocked until the loader reports back, and a load that reaches pendingFile
     * clears it so the saver receiver does not start it a second time.
     */
    final void startLoad(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.SoundsNature.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            if(filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver as a foreground service, so
     * the map can be looked up by that name during the save. Skips null or empty names, a null map
     * and a name already being saved.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.example.SoundsNature.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Tells listeners a requested URI already has its file on disk, so no download was started.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.SoundsNature.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.SoundsNature.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.SoundsNature.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download finishes or the updater saves a downloaded entry; carries the source
     * URI and the local path.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.SoundsNature.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.SoundsNature.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.SoundsNature.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the named cache file was loaded or merged into the active map.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.SoundsNature.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.SoundsNature.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; listeners get only the file name, not which
     * operation stopped.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.SoundsNature.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.SoundsNature.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no specific text is
     * available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.SoundsNature.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.SoundsNature.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message; FILE holds the source URI for download and delete failures.
     */
    final void broadcastErrorMessage(final String fromUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.example.SoundsNature.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.SoundsNature.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.SoundsNature.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the cached file for a URI was removed from disk.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.SoundsNature.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.SoundsNature.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.SoundsNature.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when a status change or load was stamped after the last successful save; activity at
     * 5000 ms and a save at 4000 ms gives true. Both start at zero, so a fresh service reports no
     * changes.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Null-safe test on pendingUrls; download uses it to answer a request already in flight with
     * true.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Builds the ongoing, silent download notification on the audio_cache channel created in
     * onCreate; callers change only its content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URI that is already pending leaves the set unchanged.
     */
    private void addPendingUrl(String fromUri) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Hands clients a binder wrapping this service, through which they call the AudioCacheControl
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, notification channel, active map and four receivers; each
     * registration is guarded by a null check, so a receiver already set is not registered again.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are required from Android O; low importance with no badge, lights
        // or vibration keeps progress updates quiet, and the notification is hidden on the lock
        // screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Repairs a missing or NULL_CACHE map before itemListener is attached to it.
        if(cacheMap == null || cacheMap == AudioCacheMap.NULL_CACHE) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        this.cacheMap.statusListener = itemListener;

        // Listens for all five FileDownloader outcomes handled by FileDownloaderReceiver.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SoundsNature.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.SoundsNature.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.SoundsNature.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.SoundsNature.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.SoundsNature.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SoundsNature.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.SoundsNature.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.SoundsNature.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Resets savingFile to empty once the saver receiver is in place; startSaver compares
            // each new name against it.
            savingFile = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SoundsNature.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.SoundsNature.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.SoundsNature.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.SoundsNature.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Resets loadingFile to empty once the loader receiver is in place; startLoad compares
            // each new name against it.
            loadingFile = "";
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.SoundsNature.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.SoundsNature.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.SoundsNature.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters receivers and clears the in-flight names first, then saves pending changes, and
     * only after that detaches the listeners and drops the map; saveCurrent needs cacheMap, so the
     * save must come before the map is set to null.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Detaching the listeners keeps a map that stays in the static registry from calling back
        // into this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the service.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given. START_NOT_STICKY
     * means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.example.SoundsNature.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.example.SoundsNature.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");
            if(((filename == null) || (filename.length() == 0)) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // Example: ONLY_IF_CHANGED true with lastActivityTime and lastSaveTime both 0 skips
            // the save; without the flag the save runs even with no changes.
            boolean ifChanged = intent.getBooleanExtra("com.example.SoundsNature.extra.ONLY_IF_CHANGED", false);
            if(!ifChanged || hasUnsavedChanges()) {
                startSave(filename);
            }
        } else if(action.equals("com.example.SoundsNature.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");
            if(((filename == null) || (filename.length() == 0)) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoad(filename);
        } else if(action.equals("com.example.SoundsNature.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.example.SoundsNature.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.SoundsNature.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.SoundsNature.extra.AUTOPLAY", false);
            // The optional PendingIntent travels with the download and is sent by the receivers
            // once the file arrives, if AUTOPLAY is true.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.SoundsNature.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if(action.equals("com.example.SoundsNature.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.FROM_URI");
            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Download with no overwrite and no autoplay; returns whatever download returns.
     */
    @Override
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Makes filename's map the active one. With nothing registered under the name, a fresh empty
     * map is registered and an asynchronous load is started; when the loader reports LOADED for
     * the still-current name, the receiver calls this again and takes the registered map.
     * Otherwise the registered map adopts this service's listeners and, if shouldMerge, has merge
     * called with the previous map. currentFile changes at once, so later downloads are tagged
     * with the new name.
     */
    final void switchCache(String filename, boolean shouldMerge) {
        AudioCacheMap cache = getCache(filename);

        if(cache == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = itemListener;
            registerCache(filename, cacheMap);
            startLoad(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = itemListener;
            // The identity check keeps a map from being merged with itself when the same name is
            // switched to twice.
            if(shouldMerge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }

        currentFile = filename;
    }

    /**
     * Returns true when the URI is already pending, its file is already cached, or a new download
     * was started; false with no active map, for an empty URI, or with no network. The checks run
     * in that order.
     */
    @Override
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay,
            PendingIntent autoPlayIntent) {
        if(isPending(fromUri)) {
            return true;
        }

        if(this.cacheMap == null) {
            return false;
        }

        if((fromUri == null) || (fromUri.length() == 0)) {
            return false;
        }

        // Without overwrite, an entry whose file still exists is only marked READY and announced
        // as already cached; an entry whose file is gone falls through to a fresh download.
        if(!overwrite) {
            if(cacheMap.isItemInCache(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                final File file = new File(toPath);
                if(file.exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }

        // Checked after the cache lookup, so items already on disk are answered without a network.
        if(!NetworkUtil.isNetworkAvailable()) {
            return false;
        }

        // Foreground mode starts before the downloader and raises activeDownloads; the end of each
        // pending download lowers it again.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

        // prepare cache directory for downloading
        final File cacheDirectory = new File(cacheMap.getCacheDirectory());
        // mkdirs returns false when the directory already exists, and the result is ignored. The
        // path from newCachePath is stored on the entry so getFilePath then yields the target the
        // downloader writes to.
        cacheDirectory.mkdirs();
        String toDirectory = cacheMap.newCachePath(fromUri);
        cacheMap.setFileDirectory(fromUri, toDirectory);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.SoundsNature.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.SoundsNature.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.example.SoundsNature.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.SoundsNature.extra.AUTOPLAY", autoPlay);
        // The downloader receiver compares this tag with currentFile to tell this cache's
        // downloads from those made for another cache file.
        intent.putExtra("com.example.SoundsNature.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.example.SoundsNature.extra.TIMESTAMP", System.currentTimeMillis());

        if(autoPlayIntent != null) {
            intent.putExtra("com.example.SoundsNature.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        intent.putExtra("com.example.SoundsNature.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.SoundsNature.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);

        // The URI is marked pending once the downloader is started, so a repeat call before any
        // broadcast returns true through isPending.
        startService(intent);
        addPendingUrl(fromUri);
        return true;
    }

    /**
     * Returns false without an active map, for an empty URI or for an item not in the cache, and
     * true otherwise, even though the removal runs asynchronously and may still fail. When the
     * file exists, FileDeleter removes it and the callback clears the persistent flag, marks READY
     * and broadcasts DELETED, or broadcasts an error; when it is already gone the entry is reset
     * at once with no broadcast.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        if(this.cacheMap == null || fromUri == null || (fromUri.length() == 0)) {
            return false;
        }

        if(!cacheMap.isItemInCache(fromUri)) {
            return false;
        }

        String toPath = cacheMap.getFilePath(fromUri);
        if(toPath != null && toPath.length() > 0) {
            final File file = new File(toPath);
            if(file.exists()) {
                FileDeleter deleter = new FileDeleter((success) -> {
                    if(success) {
                        cacheMap.setItemPersistent(fromUri, false);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                });
                deleter.execute(toPath);
            } else {
                cacheMap.setItemPersistent(fromUri, false);
                cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * The accessors below delegate to the active map and fall back to empty values or do nothing
     * once onDestroy has set it to null.
     */
    @Override
    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final boolean isItemInCache(String fromUri) {
        return cacheMap != null ? cacheMap.isItemInCache(fromUri) : false;
    }

    @Override
    public final boolean isItemAvailable(String fromUri) {
        return cacheMap != null ? cacheMap.isItemAvailable(fromUri) : false;
    }

    @Override
    public final String getCachePath() {
        String path = "";

        if(cacheMap != null) {
            path = cacheMap.getCacheDirectory();
        }

        return path;
    }

    @Override
    public final String getKeyFor(String filename) {
        return cacheMap != null ? cacheMap.getKeyFor(filename) : "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if(cacheMap != null) {
            cacheMap.setItemSize(fromUri, size);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    /**
     * Sets size and status in a single call on the map.
     */
    @Override
    public final void setItemState(String fromUri, int size, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setItemPersistent(String fromUri, boolean persistent) {
        if(cacheMap != null) {
            cacheMap.setItemPersistent(fromUri, persistent);
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. A merge result
     * folds a side cache file into the active map, deletes that file and marks it not found; a
     * normal result activates the loaded map only when its name is still currentFile, so a load
     * overtaken by a later switch changes nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if("com.example.SoundsNature.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");
                if(filename == null || filename.length() == 0) {
                    return;
                }

                boolean merge = intent.getBooleanExtra("com.example.SoundsNature.extra.MERGE_AND_DELETE", false);

                if(merge) {
                    // A merge of the current file itself is skipped, since that map is already
                    // active.
                    if(!filename.equals(currentFile)) {
                        AudioCacheMap cache = getCache(filename);
                        if(cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = itemListener;
                            // The side map is merged with the active one and then replaces it,
                            // re-registered under currentFile, so the current name now points at
                            // the merged map.
                            if(cache != cacheMap && cacheMap != null) {
                                cache.merge(cacheMap);
                            }
                            cacheMap = cache;
                            registerCache(currentFile, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; deletion errors are ignored and the not-found flag is
                            // written regardless.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if(file.exists()) {
                                FileDeleter deleter = new FileDeleter((success) -> {
                                    // ignore errors
                                });
                                deleter.execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);

                            // caches is non-null here because getCache just found an entry in it.
                            caches.remove(filename);

                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else if(filename.equals(currentFile)) {
                    // Adopts the registered map and calls merge on it with the previous active map
                    // when the two differ.
                    switchCache(filename, true);

                    if(filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            } else if("com.example.SoundsNature.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.example.SoundsNature.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.SoundsNature.extra.MERGE_AND_DELETE", false);

                // A missing merge file is only recorded in preferences; for a normal load an error
                // is broadcast when the name matches the load in flight.
                if(merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("com.example.SoundsNature.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.example.SoundsNature.extra.MERGE_AND_DELETE", false);
                // Merge errors produce no broadcast; normal errors follow the same name-matching
                // rule as FILE_NOT_FOUND.
                if(!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    };

    /**
     * Matches each saver result against savingFile and ignores results for other names. Each
     * matching outcome frees savingFile and then starts any load waiting in pendingFile, so that
     * load begins after the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if("com.example.SoundsNature.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");
                if(filename == null) {
                    return;
                }

                if(filename.equals(savingFile)) {
                    // Only a confirmed save advances lastSaveTime; after a cancel or an error
                    // hasUnsavedChanges stays true and the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.SoundsNature.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.SoundsNature.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.example.SoundsNature.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");
                if(filename == null) {
                    return;
                }

                if(filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.example.SoundsNature.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.SoundsNature.extra.FILENAME");
                if(filename == null) {
                    return;
                }

                if(filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    };

    /**
     * Tracks FileDownloader progress. Downloads tagged with currentFile count as own requests;
     * others are handled only when the active map reports the URI as available, and a finished
     * download for another cache file is forwarded to AudioCacheUpdater so that file gets the
     * entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.example.SoundsNature.extra.AUDIO_CACHE_FILENAME");
            // Example: currentFile "a" with tag "a" gives true; tag "b" or no tag gives false.
            boolean ownRequest = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if("com.example.SoundsNature.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0) && (ownRequest || cacheMap.isItemAvailable(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.SoundsNature.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending even for a download started elsewhere, so download
                    // here returns true instead of starting a second one.
                    addPendingUrl(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.SoundsNature.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.SoundsNature.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.SoundsNature.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if("com.example.SoundsNature.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.FROM_URI");
                if((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }

                if(ownRequest || cacheMap.isItemAvailable(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.SoundsNature.extra.TO_PATH");
                    // The persistent flag plus DOWNLOADED status record that the file is on disk;
                    // deleteCached clears the flag again.
                    cacheMap.setItemPersistent(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.example.SoundsNature.extra.AUTOPLAY", false);
                    if(autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.SoundsNature.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            // A cancelled PendingIntent is ignored and the download still counts
                            // as finished.
                            try {
                                autoPlayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the removal below, since isPending is false afterwards.
                    boolean shouldUpdatePending = ownRequest || isPending(fromUri);
                    if(pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Only downloads that were own or pending lower the counter; at zero the cache
                    // is saved if changed and the notification removed. Clamping keeps a surplus
                    // completion from driving the count negative.
                    if(shouldUpdatePending) {
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // Own downloads end here; the rest of this branch handles downloads made for
                // another cache file.
                if(ownRequest) {
                    return;
                }

                // With both that file's name and a path known, the download is passed to
                // AudioCacheUpdater with all original extras plus KEY and PATH; its result comes
                // back to AudioCacheUpdaterReceiver.
                String toPath = intent.getStringExtra("com.example.SoundsNature.extra.TO_PATH");
                if(audioCacheFilename != null && audioCacheFilename.length() > 0
                    && toPath != null && toPath.length() > 0) {

                    Intent updaterIntent = new Intent(
                        "com.example.SoundsNature.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        getApplicationContext(), AudioCacheUpdater.class);
                    updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.example.SoundsNature.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    updaterIntent.putExtra("com.example.SoundsNature.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.example.SoundsNature.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            } else if("com.example.SoundsNature.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.FROM_URI");
                if(fromUri == null || fromUri.length() == 0 ||
                    (!ownRequest && !cacheMap.isItemAvailable(fromUri))) {
                    return;
                }

                // Missing extras read as 0. Both values are cast to int for setProgress, so byte
                // counts above 2147483647 lose their high bits.
                long progress = intent.getLongExtra("com.example.SoundsNature.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.example.SoundsNature.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.example.SoundsNature.extra.TO_PATH");
                String filename = "";

                // Shows only the last path segment: "/data/x/rain.mp3" becomes "rain.mp3"; a
                // backslash is tried when there is no slash, and a path with neither is shown
                // whole.
                if(toPath != null) {
                    int index = toPath.lastIndexOf('/');
                    if(index < 0) {
                        index = toPath.lastIndexOf('\\');
                    }
                    if(index >= 0) {
                        filename = toPath.substring(index + 1);
                    } else {
                        filename = toPath;
                    }
                }

                final Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int) total, (int) progress, false)
                    .build();
                // Posting under the foreground notification's id updates that notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if("com.example.SoundsNature.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.FROM_URI");
                if(fromUri == null || fromUri.length() == 0 ||
                    (!ownRequest && !cacheMap.isItemAvailable(fromUri))) {
                    return;
                }

                // The status changes before the pending check, so an available download started
                // elsewhere also shows as CANCELLED in the active map.
                cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                if(ownRequest || isPending(fromUri)) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if("com.example.SoundsNature.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.FROM_URI");
                if(fromUri == null || fromUri.length() == 0 ||
                    (!ownRequest && !cacheMap.isItemAvailable(fromUri))) {
                    return;
                }

                cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);

                // The downloader's message is passed on when present; otherwise a generic error is
                // broadcast.
                String message = intent.getStringExtra("com.example.SoundsNature.extra.ERROR_MESSAGE");

                if(message != null && message.length() > 0) {
                    broadcastErrorMessage(fromUri, message);
                } else {
                    broadcastError();
                }

                if(ownRequest || isPending(fromUri)) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    };

    /**
     * Handles AudioCacheUpdater results for downloads made for other cache files, keyed by KEY and
     * PATH. A SAVED result sends the autoplay intent and broadcasts DOWNLOADED whether or not the
     * URI was pending; each of the three outcomes releases a pending URI and its share of
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if("com.example.SoundsNature.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.SoundsNature.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.example.SoundsNature.extra.AUTOPLAY", false);
                    if(autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.SoundsNature.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // isPending has already shown pendingUrls is non-null, so it is used here
                    // without a further check.
                    if(isPending(fromUri)) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if("com.example.SoundsNature.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.KEY");
                // Cancel and error send no broadcast of their own; they only end the pending state
                // and possibly foreground mode.
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if("com.example.SoundsNature.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.SoundsNature.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    };
}
