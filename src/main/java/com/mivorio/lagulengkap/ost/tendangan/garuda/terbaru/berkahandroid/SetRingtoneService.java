/*
 * Runs on the IntentService worker thread, one intent at a time, and ends every non-null intent
 * with exactly one broadcast. The ringtone type picks both the public folder and which of the
 * three media flags is true. The item picks the source stream: its URL when remote, otherwise an
 * asset under the playlist folder. The reply starts as ERROR and turns to RINGTONE_SET only after
 * the default has been written.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound: copies the asset,
 * or the remote file read from its URL over HTTP, to the external storage folder of that kind
 * (Ringtones, Notifications, Alarms), records it as audio media of that kind, sets it as the
 * default and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and broadcast actions are prefixed with the package name, so the screen that starts
     * this service and listens for its replies must build the same strings.
     */
    private static final String PACKAGE = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    private static final String EXTRA_AUDIO_ITEM = PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PACKAGE + ".SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = PACKAGE + ".SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends here without any broadcast, unlike every other outcome.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Asset uris are relative to the playlist folder, as when the screens open them.
        String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        String directory;
        // Only notification and alarm get their own folders; every other type, including one that
        // is none of the three, lands in Ringtones.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The file name is the last path segment of the item uri, for assets and URLs alike: a uri
        // ending in /track3.mp3 gives track3.mp3.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The flags compare against the exact type, so a type outside the three gets none of them
        // set.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Stays ERROR unless every step succeeds, so both an exception and a refused insert report
        // ERROR.
        String action = BROADCAST_ERROR;
        try {
            // The stream is opened before the version branch because both branches copy from it; a
            // failed remote read throws IOException here, before anything is written.
            InputStream in = item.isRemote() ? new URL(item.uri).openStream() : getAssets().open(asset);
            // From Android 10 the media store places the file in the folder and the copy is written
            // through it; before, the file is copied there and its path recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // FileOutputStream throws FileNotFoundException, an IOException caught below, when
                // the folder cannot be made or written.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                dir.mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // insert returns null when the provider refuses the record, which leaves the action at
            // ERROR and sets no default.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // On Android 10 and later the stream is still unread at this point; copy drains it
                // into the new record and then closes it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    copy(in, getContentResolver().openOutputStream(uri));
                // Writing the default needs the WRITE_SETTINGS permission; without it a
                // SecurityException lands in the catch below and ERROR is sent.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // The track could not be read or copied, or the settings could not be written
        }
        // The reply carries the default category and is limited to this app's package, so only its
        // own receivers see it.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes both streams in finally, output
     * first, so the stream opened in onHandleIntent is closed even when a write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
        }
    }
}
