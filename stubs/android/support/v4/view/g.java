/*
 * Stand-in for android.support.v4.view.g, an obfuscated support-library class (menu item helper)
 * that no package serves. The screens use it to start and stop the refresh spinner on a menu item;
 * it hands on to the framework MenuItem.setActionView. The spinner is the app's
 * layout/refresh_progress (a ProgressBar), inflated with the menu's own context.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.R;

public final class g {

    /**
     * Starts the spinner: it takes the item's place.
     */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }

    /**
     * Stops the spinner: the item shows again.
     */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
