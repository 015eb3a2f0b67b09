/*
 * Plays the part of Android for AudioCacheService under Robolectric, where startService is only
 * recorded. It builds the service with START and keeps a receiver that collects every AudioCache
 * broadcast in order. start(), merge() and direct calls on service queue work, and settle() then
 * runs each recorded service until it stops itself. settle() also waits for the AsyncTask executor
 * and the main looper to drain. Tests must call settle() before asserting on files, items or
 * broadcasts.
 */
package com.gardara.SoundsNature;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part under Robolectric, which records the services that code starts but does not
 * run them: starts AudioCacheService (START), runs every service started since as Android would,
 * and keeps the local broadcasts that AudioCacheService sends.
 */
final class ServiceHost {
    /**
     * Prefixes the service builds its actions, broadcasts and extras from. Callers pass short
     * names, and the prefix is added here or stripped when printing.
     */
    static final String ACTION = "com.example.SoundsNature.AudioCache.action.";
    static final String BROADCAST = "com.example.SoundsNature.AudioCache.broadcast.";
    static final String EXTRA = "com.example.SoundsNature.extra.";
    /**
     * Only these broadcast names reach the receiver; a broadcast with any other action is not
     * recorded.
     */
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
        "DOWNLOADED", "LOADED", "SAVED", "CANCELLED", "ERROR", "DELETED"};

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Services started through startService that have not yet stopped themselves; settle() keeps
     * running until it is empty.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    /**
     * START used id 1, and start() hands out 2, 3 and so on, so every command gets a new id.
     */
    private int startId = 1;

    ServiceHost() {
        // The manager is a static of the support library, which Robolectric does not reset: a new
        // one keeps the receivers of an earlier test from answering.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for(String name : BROADCASTS) {
            filter.addAction(BROADCAST + name);
        }
        // With a category in the filter, broadcasts that carry CATEGORY_DEFAULT still match.
        // Broadcasts with no category match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created and given START in the constructor, so every ServiceHost begins with the service
        // already started.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
            .create().startCommand(0, startId);
        service = controller.get();
    }

    /**
     * Binds the service as a caller would, and returns what the binder hands over.
     */
    @SuppressWarnings("unchecked")
    AudioCacheControl bind() {
        return ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent(app, AudioCacheService.class)))
            .getService();
    }

    /**
     * Starts AudioCacheService with ACTION + action and the extras given as name, value pairs
     * (names without their prefix), then settles.
     */
    void start(String action, Object... extras) {
        Intent intent = new Intent(ACTION + action);
        for(int i = 0; i < extras.length; i += 2) {
            String name = EXTRA + extras[i];
            if(extras[i + 1] instanceof Boolean) {
                intent.putExtra(name, (Boolean) extras[i + 1]);
            } else {
                // Values that are not Boolean must be Strings; any other type fails the cast.
                intent.putExtra(name, (String) extras[i + 1]);
            }
        }
        service.onStartCommand(intent, 0, ++startId);
        settle();
    }

    /**
     * Starts a MERGE_AND_DELETE load of the cache file, as the app does to fold an old file into the
     * current map, then settles.
     */
    void merge(String filename) {
        Intent intent = new Intent(app, AudioCacheLoader.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Robolectric only records this start; the settle() that follows builds the loader and
        // runs it.
        app.startService(intent);
        settle();
    }

    /**
     * Runs the services that were started until each has stopped itself, the file deletions are
     * done and the main looper has delivered every broadcast.
     */
    void settle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // This limit is checked only while started services are still running. The barrier wait
        // has its own 30-second timeout.
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while(true) {
                // Runs whatever is posted to the main looper, which delivers pending local
                // broadcasts and may start further services.
                mainLooper.idle();
                for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                    // Each recorded service is built fresh and given start id 1, as a first start
                    // would have.
                    running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
                }
                // destroy() returns its controller, so the test only adds the destroy step. A
                // service that has stopped itself is destroyed and dropped.
                running.removeIf(started -> shadowOf(started.get()).isStoppedBySelf() && started.destroy() != null);
                if(running.isEmpty()) {
                    // AsyncTasks run one after another: once this one has run, so have the
                    // deletions before it, and their results wait on the main looper.
                    FutureTask<Void> barrier = new FutureTask<>(() -> null);
                    AsyncTask.SERIAL_EXECUTOR.execute(barrier);
                    barrier.get(30, TimeUnit.SECONDS);
                    // The barrier's results may have posted new messages or started services; if
                    // so, the loop goes round again.
                    if(mainLooper.isIdle() && shadowOf(app).peekNextStartedService() == null) {
                        return;
                    }
                } else if(System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("services still running: " + running.size());
                } else {
                    Thread.sleep(10);
                }
            }
        } catch(Exception e) {
            // Every failure is rethrown unchecked, including the timeout above and an interrupted
            // sleep, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The broadcasts sent with that name (BROADCAST left out), oldest first.
     */
    List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for(Intent intent : broadcasts) {
            if(intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }
}
