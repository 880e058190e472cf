/*
 * Queries a stream server's status page and turns the reply into a TrackMetadata. doInBackground
 * derives the status URL from the stream URL, fetches the body, and parses the six counts and the
 * title. On any problem it returns null after recording an error code. onPostExecute reads the url
 * and errorCode fields that doInBackground sets, so both must run on the same instance with
 * doInBackground first. It then reports either the metadata, or the error followed by an empty
 * result or the error runnable.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, /7.html on the stream's
 * host and port. Its body is one line, "current,status,peak,max,unique,bitrate,song title".
 */
final class RemoteInfoTask extends InfoTask<String, TrackMetadata> {

    /**
     * Both called on the main thread. onError gets the stream's url and one of the error codes.
     */
    interface ResultListener {
        void onResult(TrackMetadata metadata);

        void onError(String url, int errorCode);
    }

    /** The server answered, but not with a status page (for example an HTML page of its own). */
    static final int ERROR_NOT_STATUS = -1;
    /** The server could not be reached. */
    static final int ERROR_UNREACHABLE = -2;
    /** The status line has too few fields, or a count that is not a number. */
    static final int ERROR_BAD_STATUS = -3;

    private final ResultListener listener;
    /**
     * Run only for ERROR_UNREACHABLE, after onError.
     */
    private final Runnable errorRunnable;
    private String url;
    /**
     * Stays 0 on success; each failure path sets it just before returning null.
     */
    private int errorCode;

    RemoteInfoTask(ResultListener listener, Runnable errorRunnable) {
        this.listener = listener;
        this.errorRunnable = errorRunnable;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // Keeps the protocol, host and port but replaces the path, so a stream at /live is
            // queried at /7.html on the same port. getPort() is -1 when the URL names no port,
            // which makes the status URL use the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are in milliseconds. A silent server fails after 15 seconds in either
            // phase and is reported as unreachable, since the timeout is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any answer other than 200 counts as reachable but not a status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NOT_STATUS;
                    return null;
                }
                body = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        // Both tags must appear, in order, and the match is case-sensitive.
        int start = body.indexOf("<body>");
        int end = body.indexOf("</body>");
        if (start < 0 || end < start) {
            errorCode = ERROR_NOT_STATUS;
            return null;
        }
        // The song title is last and may itself contain commas.
        String[] fields = body.substring(start + "<body>".length(), end).split(",", 7);
        // Example: "5,1,9,100,4,128,A, B" splits into 5, 1, 9, 100, 4, 128 and "A, B". A line with
        // six fields or fewer is rejected.
        if (fields.length < 7) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
        // The title is passed as it stands, not trimmed, unlike the counts.
        TrackMetadata metadata = new TrackMetadata(fields[6]);
        try {
            // trim tolerates spaces around each count. Any count that is not an integer rejects
            // the whole status.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
        return metadata;
    }

    /**
     * A status is passed on. Otherwise the error is reported; a server that answered is then
     * shown as having no status, while one that could not be reached runs the error runnable.
     */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onResult(metadata);
            return;
        }
        // onError always comes first; then exactly one of the error runnable or an empty onResult
        // follows.
        listener.onError(url, errorCode);
        if (errorCode == ERROR_UNREACHABLE) {
            errorRunnable.run();
        } else {
            listener.onResult(TrackMetadata.empty());
        }
    }

    /**
     * Reads to the end of the stream and closes it even on failure. ISO-8859-1 maps every byte to
     * one char, so decoding never fails.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString("ISO-8859-1");
    }
}
