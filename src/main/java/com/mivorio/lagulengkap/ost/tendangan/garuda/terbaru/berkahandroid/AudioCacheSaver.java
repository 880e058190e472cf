/*
 * Handles each save request on the IntentService worker thread. It parcels the map, marshals the
 * parcel to bytes, writes them to the private app file and then sends one broadcast naming the
 * file. The result suffix starts as SAVED, and only an IOException from opening or writing the
 * file switches it to ERROR.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME in its parcelled form, then broadcasts SAVED
 * or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PACKAGE = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    private static final String EXTRA_AUDIO_CACHE = PACKAGE + ".extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = ".AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier content, so the file holds only this map's bytes.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = ".AudioCacheSaver.broadcast.ERROR";
        } finally {
            // The parcel is recycled whether or not the write succeeded.
            parcel.recycle();
        }
        // Sent within the app only, so the receiver registered RECEIVER_NOT_EXPORTED gets it.
        Intent reply = new Intent(PACKAGE + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra(EXTRA_FILENAME, filename);
        // Sent on both outcomes, with the filename for matching.
        sendBroadcast(reply);
    }
}
