/*
 * Drives AudioCacheService from a plain text script instead of asserting anything. It reads one
 * step per line and turns each step into a direct call, a MERGE_AND_DELETE load or a started
 * action through ServiceHost. After every step it prints the broadcasts that have arrived since
 * the last print. It remembers each FROM_URI it saw and ends by printing, through the bound
 * AudioCacheControl, the status, cache membership, path and size on disk of each one.
 */
package com.gardara.SoundsNature;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Runs AudioCacheService as the app would, under Robolectric in place of Android: starts it
 * (START), binds it, then runs the steps of the file named by -Dsteps, one a line, and prints the
 * local broadcasts that the service sends and, at the end, the items of the URIs the steps name.
 * A step is an action of the service with its extras by their short names
 * (DOWNLOAD FROM_URI=http://127.0.0.1:8000/rain.mp3, SAVE_CACHE ONLY_IF_CHANGED=true), or
 * "switch NAME" for switchCache(NAME, true), or "merge NAME" for a MERGE_AND_DELETE load of NAME.
 * Not a test: mvn test leaves it out, -Dtest=RunService runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunService {
    private ServiceHost host;
    /**
     * Index of the first broadcast not yet printed. Broadcasts are only appended, so each step
     * prints just its own.
     */
    private int printed;

    private void printBroadcasts() {
        for(; printed < host.broadcasts.size(); printed++) {
            Intent intent = host.broadcasts.get(printed);
            // Strips the shared BROADCAST prefix, so DOWNLOADED prints rather than the full
            // action.
            StringBuilder line = new StringBuilder(intent.getAction().substring(ServiceHost.BROADCAST.length()));
            // Keys are sorted so the output of a given run is stable, whatever order the Bundle
            // stores them in.
            for(String key : new TreeSet<>(intent.getExtras().keySet())) {
                line.append(' ').append(key.substring(ServiceHost.EXTRA.length()))
                    .append('=').append(intent.getExtras().get(key));
            }
            System.out.println("  " + line);
        }
    }

    @Test
    public void run() throws Exception {
        host = new ServiceHost();
        AudioCacheControl control = host.bind();
        // Keeps each URI once, in the order first named, so the final listing follows the script.
        Set<String> uris = new LinkedHashSet<>();

        for(String step : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            String[] words = step.trim().split("\\s+");
            // Splitting a blank line gives a single empty word, so blank lines and lines starting
            // with # are skipped.
            if(words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + step.trim());
            if(words[0].equals("switch")) {
                host.service.switchCache(words[1], true);
                host.settle();
            } else if(words[0].equals("merge")) {
                host.merge(words[1]);
            } else {
                // Each word after the action becomes a name and a value. For example, SAVE_CACHE
                // ONLY_IF_CHANGED=true gives {"ONLY_IF_CHANGED", Boolean.TRUE}, the form
                // ServiceHost.start expects.
                Object[] extras = new Object[2 * (words.length - 1)];
                for(int i = 1; i < words.length; i++) {
                    // The limit of 2 splits only at the first '=', so a URI value may itself
                    // contain '='. A word without '=' has no pair[1] and stops the run.
                    String[] pair = words[i].split("=", 2);
                    extras[2 * i - 2] = pair[0];
                    extras[2 * i - 1] = pair[1].equals("true") || pair[1].equals("false")
                        ? (Object) Boolean.valueOf(pair[1]) : pair[1];
                    if(pair[0].equals("FROM_URI")) {
                        uris.add(pair[1]);
                    }
                }
                host.start(words[0], extras);
            }
            printBroadcasts();
        }

        System.out.println("items:");
        for(String uri : uris) {
            String path = control.getFilePath(uri);
            System.out.println("  " + uri + " status=" + control.getItem(uri).status
                + " inCache=" + control.isItemInCache(uri) + " path=" + path
                + " bytes=" + (path.isEmpty() ? 0 : new File(path).length()));
        }
    }
}
