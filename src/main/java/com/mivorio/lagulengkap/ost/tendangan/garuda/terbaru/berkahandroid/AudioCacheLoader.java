/*
 * Handles each request on the IntentService worker thread. It reads the FILENAME extra, turns the
 * file's bytes back into a parcel and then into an AudioCacheMap, and replies with one broadcast.
 * The reply always carries FILENAME, so a receiver can match it to its request whether the reply
 * is LOADED or ERROR.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app file FILENAME, as AudioCacheSaver wrote it, into an AudioCacheMap and broadcasts
 * LOADED with FILENAME and the map, or ERROR with FILENAME. A file not written yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PACKAGE = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    private static final String EXTRA_AUDIO_CACHE = PACKAGE + ".extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the request with no reply broadcast.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Sent within the app only, so the receiver registered RECEIVER_NOT_EXPORTED gets it.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra(EXTRA_FILENAME, filename);
        try {
            // The action is set only after read returns, so on any throw the catch is what sets
            // ERROR.
            reply.putExtra(EXTRA_AUDIO_CACHE, read(getFileStreamPath(filename)));
            reply.setAction(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            // A file that cannot be read, or whose content is not a map
            reply.setAction(PACKAGE + ".AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }

    private static AudioCacheMap read(File file) throws IOException {
        if (!file.exists())
            return new AudioCacheMap();
        // The buffer is sized to the whole file, and readFully must fill it exactly, throwing
        // EOFException if fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data; without this rewind,
            // createFromParcel would start reading past it.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
