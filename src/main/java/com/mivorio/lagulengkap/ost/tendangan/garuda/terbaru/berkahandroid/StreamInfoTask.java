/*
 * Opens an HTTP connection to the first url and hands its input stream to the inherited readTags.
 * The result, or null on any IOException, goes to the listener on the main thread, so the listener
 * must accept null.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote file from the start of its bytes, fetched over HTTP.
 */
final class StreamInfoTask extends InfoTask<String, TrackInfo> {
    private final CompletionListener listener;

    StreamInfoTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                return readTags(connection.getInputStream());
            } finally {
                // disconnect runs in finally, so the connection is released whether readTags
                // returns or throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onComplete(trackInfo);
    }
}
