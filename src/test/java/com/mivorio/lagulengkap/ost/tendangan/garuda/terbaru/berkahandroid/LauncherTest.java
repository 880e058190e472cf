/*
 * Launches each listed screen the way the home launcher would: it resolves the package's
 * MAIN/LAUNCHER activities and starts the one whose class matches the parameter. After setup it
 * drains the services the screen asked to start, serving their .m3u locally. It then checks that
 * the action bar title equals the entry's label and that at least one track row is laid out. The
 * printed lines are for a person reading the run.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Starts each screen from its launcher entry, as the launcher would, and prints what it shows:
 * its title, its track rows and the now-playing text. `-Dscreen=AudioNNNNNN` starts only that screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The test sits in the app's package, so this is also the package queried for launcher entries
     * and holding the screens.
     */
    private static final String PACKAGE = LauncherTest.class.getPackage().getName();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // A -Dscreen value that matches no name leaves the collection empty, so nothing runs
        // rather than anything failing.
        String only = System.getProperty("screen", "");
        for (String name : new String[]{"Audio303729", "Audio304489", "Audio309315", "Audio313913",
                "Audio314243", "Audio316485", "Audio316555"}) {
            if (only.isEmpty() || only.equals(name)) {
                screens.add(new Object[]{name});
            }
        }
        return screens;
    }

    private final String screen;

    public LauncherTest(String screen) {
        this.screen = screen;
    }

    /** Runs the services the screen started, as Android would; its .m3u entry is served from this machine. */
    private static void runStartedServices(Application app, AudioService audioService) throws Exception {
        HttpServer server = ScreenFixture.serve("/", exchange -> ScreenFixture.answer(exchange, ScreenFixture.M3U));
        try {
            Intent started;
            // A running service may start further services, so the queue is drained. The cap of 20
            // ends the loop if they keep starting each other. Idling after each run lets their
            // main-thread work finish before the next one.
            for (int i = 0; i < 20 && (started = shadowOf(app).getNextStartedService()) != null; i++) {
                ScreenFixture.run(started, audioService);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Done in finally, so the server and any default ProxySelector never outlive this
            // call, even when a service throws.
            ProxySelector.setDefault(null);
            server.stop(0);
        }
    }

    @Test
    public void startsFromLauncherEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host binds the screens to the real AudioService.
        AudioService service = ScreenFixture.bindAudioService(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        ActivityInfo entry = null;
        // If two entries had the same name, the last one would win. No match leaves entry null and
        // fails the assertion below.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(PACKAGE + "." + screen)) {
                entry = info.activityInfo;
            }
        }
        assertTrue("no launcher entry for " + screen, entry != null);
        // The copy keeps ACTION_MAIN and the launcher category but names the class explicitly and
        // drops the package restriction.
        Intent start = new Intent(launcher).setClassName(app, entry.name).setPackage(null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.name);
        // visible() attaches the window so the RecyclerView lays out. getChildCount then counts
        // only the rows laid out, not every adapter item.
        Activity activity = Robolectric.buildActivity(type, start).setup().visible().get();
        // Services run after the activity is visible, so rows or now-playing text that depend on
        // them are read once the services finish.
        runStartedServices(app, service);

        String title = String.valueOf(activity.getActionBar().getTitle());
        System.out.println("== " + screen + ": " + title);
        // Printing before asserting keeps the title in the output even when it does not match.
        assertEquals(app.getString(entry.labelRes), title);
        RecyclerView recycler = ScreenFixture.list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView row = recycler.getChildAt(i).findViewById(R.id.track_row_title);
            rows.add(String.valueOf(row.getText()));
            System.out.println("  " + (i + 1) + ". " + row.getText());
        }
        TextView nowPlaying = activity.findViewById(R.id.track_title);
        // Not every screen has a now-playing view, so a missing one is skipped rather than failed.
        if (nowPlaying != null) {
            System.out.println("  now playing: " + nowPlaying.getText());
        }
        assertFalse("no track rows on " + screen, rows.isEmpty());
    }
}
