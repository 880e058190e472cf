/*
 * Tests SetRingtoneService end to end. setSound starts a fresh service with an AudioItem, a folder
 * and a ringtone type, then waits for its first broadcast and returns that broadcast's action. The
 * first test adds an asset package holding the track, then checks the copied MediaStore row and
 * the new default alarm. The second asks for a track that does not exist and expects an error
 * broadcast with no default set.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The package prefix that the service's extra keys and broadcast actions are built on.
     */
    private static final String P = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    /**
     * Arbitrary bytes, compared byte for byte with what the copied ringtone holds.
     */
    private static final byte[] TRACK = "ID3-alarm-track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service with the track and waits for its broadcast; returns the broadcast's action. */
    private String setSound(String uri, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + ".SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Wake up", "", AudioItem.Source.ASSET));
        intent.putExtra(P + ".SetRingtoneService.AUDIO_FOLDER", "Tracks");
        intent.putExtra(P + ".SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class).create().get().onStartCommand(intent, 0, 1);
        // Polls up to 500 times with a 10 ms sleep, about 5 s, idling the main looper each time so
        // posted broadcasts get sent.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Only the first broadcast's action is returned.
            if (!sent.isEmpty())
                return sent.get(0).getAction();
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast");
    }

    @Test
    public void copiesTheTrackAsAlarmAndMakesItTheDefault() throws Exception {
        // The app ships no tracks here: an asset package holding Tracks/wake.mp3 is added to the app's assets.
        File apk = File.createTempFile("assets", ".apk");
        // The entry sits under assets/, so once the package is added, AssetManager serves it as
        // Tracks/wake.mp3, which matches the folder extra and the item's uri.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/Tracks/wake.mp3"));
            zip.write(TRACK);
        }
        // addAssetPath is not public API, so it is reached through reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());

        assertEquals(P + ".SetRingtoneService.RINGTONE_SET", setSound("wake.mp3", RingtoneManager.TYPE_ALARM));

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The default alarm URI must open to exactly the bytes that were packaged.
        assertArrayEquals(TRACK, app.getContentResolver().openInputStream(uri).readAllBytes());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            // The copy is filed under Alarms, flagged as an alarm and not as a ringtone, and
            // titled with the item's title.
            assertEquals("Alarms", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
            assertEquals("Wake up", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
        // Only the requested type becomes the default. The ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingTrackBroadcastsErrorAndSetsNothing() throws Exception {
        // The track is not in the assets, so the broadcast is ERROR and the notification default
        // stays null.
        assertEquals(P + ".SetRingtoneService.ERROR", setSound("missing.mp3", RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
