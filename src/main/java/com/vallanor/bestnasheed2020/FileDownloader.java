/*
 * Each request runs on the IntentService worker thread. It announces DOWNLOADING, opens the
 * connection, and ends with ERROR on a non-2xx code or a listed MIME type; otherwise it streams
 * the body into the target file with PROGRESS broadcasts and ends with DOWNLOADED, CANCELLED or
 * ERROR. onDestroy sets the flag that the copy loop checks between reads, so destroying the
 * service cuts a running download short. The static broadcast is reused by the cache services for
 * their own replies.
 */
package com.vallanor.bestnasheed2020;

import android.app.IntentService;
import android.content.Context;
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
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time. Each broadcast carries the
 * request's extras back, so the receivers can match it to their download.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.vallanor.bestnasheed2020.FileDownloader.broadcast.";
    private static final String EXTRA = "com.vallanor.bestnasheed2020.extra.";

    /**
     * Written on the main thread by onDestroy and read on the worker thread by the copy loop, so
     * it is volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        // TO_PATH must be present, because new File throws NullPointerException for a null path.
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        broadcast(this, BROADCAST + "DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code outside 200–299, for example 404, ends the request as ERROR with a message
            // such as "HTTP 404 Not Found".
            if (code < 200 || code > 299) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters are stripped before the lookup, so "text/html; charset=utf-8" is matched
            // as "text/html"; the comparison is exact and case-sensitive.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                broadcastError(request, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // stopped is checked before each read, so a stop request takes effect after the
                // current chunk at the latest.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // Progress is sent at most twice a second.
                    long now = System.currentTimeMillis();
                    // Because lastProgressTime starts at 0, the first chunk always sends a
                    // PROGRESS broadcast.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        broadcast(this, BROADCAST + "PROGRESS", new Intent(request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes).putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (stopped) {
                // A cancelled download leaves no partial file behind.
                target.delete();
                broadcast(this, BROADCAST + "CANCELLED", request);
            } else {
                broadcast(this, BROADCAST + "DOWNLOADED", request);
            }
        } catch (IOException e) {
            // The target is also removed when the failure comes from creating the output file or
            // from the connection, so no truncated file is left.
            target.delete();
            broadcastError(request, e.toString());
        } finally {
            // The finally block runs on the early returns for HTTP and content-type errors too.
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        broadcast(this, BROADCAST + "ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * Sends a local broadcast of the action that carries the request's extras back.
     */
    static void broadcast(Context context, String action, Intent request) {
        // putExtras copies every request extra, so receivers get back FROM_URI, TO_PATH and any
        // keys of their own; CATEGORY_DEFAULT is added to the action.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
