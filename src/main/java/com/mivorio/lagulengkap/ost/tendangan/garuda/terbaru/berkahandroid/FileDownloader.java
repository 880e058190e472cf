/*
 * Fetches one remote file per request on the IntentService worker thread and reports each step
 * through broadcasts limited to this app. Requests run in arrival order. A cancel is marked on the
 * main thread as soon as it arrives, checked by the running download after each read, and cleared
 * when its own turn comes. Options in the request set the Accept header, refuse content types,
 * allow overwriting, and pass an auto-play flag back with DOWNLOADED.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The file is written beside
 * TO_PATH with ".part" appended and gets its final name only when complete. Each download
 * broadcasts DOWNLOADING when it starts and then one of DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    private static final String PACKAGE = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = PACKAGE + ".extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /**
     * Uris whose cancel has arrived. A download of such a uri requested before the cancel stops;
     * the cancel's own turn on the worker thread clears the mark.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        // The name labels the worker thread that IntentService starts.
        super("FileDownloader");
    }

    /**
     * Runs on the main thread while a download may be running on the worker thread, so a cancel is
     * marked here before it queues behind that download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only this main-thread side adds to the set. The set is synchronized because the worker
        // thread reads it and removes from it at the same time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        // The superclass queues every intent, cancels included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Because the mark is cleared on the cancel's own turn, a request for the same uri
            // sent after the cancel downloads normally.
            cancelled.remove(uri);
            return;
        }
        // OVERWRITE and AUTOPLAY default to false; the Accept header and the refused types are
        // null when absent.
        download(uri, intent.getStringExtra(EXTRA_TO_PATH), intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
    }

    private void download(String uri, String toPath, String accept, ArrayList<String> refusedTypes,
                          boolean overwrite, boolean autoPlay) {
        // When the download is cancelled while still queued, nothing is fetched and no DOWNLOADING
        // is sent.
        if (cancelled.contains(uri)) {
            broadcast(BROADCAST_CANCELLED, uri, null, false, null);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
        if (file.exists() && !overwrite) {
            broadcast(BROADCAST_DOWNLOADED, uri, toPath, autoPlay, null);
            return;
        }
        // DOWNLOADING goes out before the connection opens, so it precedes any HTTP error as well.
        broadcast(BROADCAST_DOWNLOADING, uri, toPath, false, null);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // An unusable uri makes new URL throw MalformedURLException, an IOException, which
            // ends in the catch below.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Anything but 200, other 2xx codes included, is an
            // error, for example "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(BROADCAST_ERROR, uri, null, false, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null && refusedTypes != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". The refused list is
                // compared as given, so only lower-case entries in it can match.
                String mimeType = type.split(";")[0].trim().toLowerCase();
                if (refusedTypes.contains(mimeType)) {
                    broadcast(BROADCAST_ERROR, uri, null, false, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // Set when a cancel shows up mid-transfer, so the partial file is deleted instead of
            // renamed.
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes, so a cancel takes effect once
                    // the current read returns.
                    if (cancelled.contains(uri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed before the rename or delete below, even when a read or
                // write throws.
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, uri, null, false, null);
            } else if (part.renameTo(file)) {
                broadcast(BROADCAST_DOWNLOADED, uri, toPath, autoPlay, null);
            } else {
                part.delete();
                broadcast(BROADCAST_ERROR, uri, null, false, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Any partial file is removed, and the error message is the exception's text.
            part.delete();
            broadcast(BROADCAST_ERROR, uri, null, false, e.toString());
        } finally {
            // The connection is released on every path, early returns included.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Sent within the app only, so receivers registered RECEIVER_NOT_EXPORTED get it.
     */
    private void broadcast(String action, String uri, String toPath, boolean autoPlay, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FROM_URI, uri);
        if (toPath != null)
            intent.putExtra(EXTRA_TO_PATH, toPath);
        // AUTOPLAY is added only to DOWNLOADED, TO_PATH only where a path was given, and the
        // message only to errors.
        if (BROADCAST_DOWNLOADED.equals(action))
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        if (message != null)
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
