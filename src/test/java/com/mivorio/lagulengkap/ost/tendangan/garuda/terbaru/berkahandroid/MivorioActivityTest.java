/*
 * Drives MivorioActivity through a minimal subclass whose hooks fix the layout, toolbar and
 * analytics values and take the parent list from a static field. Each test sets that field, builds
 * the activity through setup, and then checks three things: the up button, what pressing home
 * starts, and the swatch colours the base class hands to onToolbarSwatchReady.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Up navigation goes to a parent listed in the parent class names (none listed: no up button),
 * and the toolbar swatch comes from the theme's toolbar_theme.
 */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    public static class Screen extends MivorioActivity {
        /**
         * Static because Robolectric, not the test, creates the activity. It must be assigned
         * before buildActivity, since setup reads it, and it keeps its value between tests.
         */
        static String[] parents;
        int swatchColor;
        int swatchTitleColor;

        @Override protected void setContentView() { setContentView(new LinearLayout(this)); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() {
            return new MivorioActivity.NavigationHelper().isReachable(this, "material");
        }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        /**
         * Records the colours the base class passes, so the tests can compare them with the
         * theme's values.
         */
        @Override protected void onToolbarSwatchReady(int color, int titleColor) {
            swatchColor = color;
            swatchTitleColor = titleColor;
        }
    }

    private static boolean hasUpButton(Screen screen) {
        ActionBar actionBar = screen.getActionBar();
        // The up arrow is shown only when DISPLAY_HOME_AS_UP is among the action bar's display
        // options.
        return (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void noParentListed_noUpButton_andSwatchFromToolbarTheme() {
        Screen.parents = new String[0];
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(!hasUpButton(screen));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Pressing home with no parent listed must start nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0xFF1565C0, screen.swatchColor);
        assertEquals(0xDFFFFFFF, screen.swatchTitleColor);
    }

    @Test
    public void listedParent_upStartsIt() {
        String parent = MivorioActivity.class.getPackage().getName() + ".Audio304489";
        // The first name has no class behind it, so it must be skipped and the second, existing
        // screen used instead.
        Screen.parents = new String[]{"no.such.Activity", parent};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(hasUpButton(screen));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(parent, up.getComponent().getClassName());
        // Up reaches the parent with CLEAR_TOP set, and this screen is finishing afterwards.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
