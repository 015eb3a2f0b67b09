/*
 * Downloads one URL to a file in the background, driven by the extras of its start intent, and
 * reports each stage as a local broadcast that carries all of those extras. The caller can set an
 * Accept header and list MIME types to refuse. The HTTP status and content type are checked before
 * the file is opened.
 */
package com.gardara.SoundsNature;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, making its folder. Broadcasts DOWNLOADING, PROGRESS and
 * DOWNLOADED, or ERROR with ERROR_MESSAGE; each carries the extras of the start intent.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.example.SoundsNature.FileDownloader.broadcast.";
    /**
     * Progress is broadcast at least once every 64 KiB written.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra("com.example.SoundsNature.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = request.getStringExtra("com.example.SoundsNature.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.example.SoundsNature.extra.TO_PATH"));
        String accept = request.getStringExtra("com.example.SoundsNature.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
            request.getStringArrayListExtra("com.example.SoundsNature.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so receivers see DOWNLOADING even for a download that fails at
        // once.
        broadcastManager.sendBroadcast(broadcastIntent(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Non-2xx answers are errors that leave the file untouched; the return still runs the
            // finally block, which disconnects.
            if(code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" gives "audio/mpeg"; the list is compared exactly,
            // so its entries must be lowercase, and no header gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }

            // -1 when the length is unknown; done then never equals total, and progress is
            // reported only by the 64 KiB step.
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for(int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Example with total 100000 and full 8192-byte reads: a report at 65536, then
                    // one at 100000 because done reaches total.
                    if(done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        Intent progress = broadcastIntent(request, "PROGRESS");
                        progress.putExtra("com.example.SoundsNature.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.SoundsNature.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            broadcastManager.sendBroadcast(broadcastIntent(request, "DOWNLOADED"));
        } catch(IOException e) {
            // Any IOException deletes what is at TO_PATH, whether a partial download or a file
            // that was there before the request.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
