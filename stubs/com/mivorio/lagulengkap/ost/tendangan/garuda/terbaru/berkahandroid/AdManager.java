/*
 * Stand-in for the ad network, which is not rebuilt: it shows nothing. The screens call it where
 * the app showed its content ads and reset its ad counter.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    /**
     * Would fill the layout with a content ad; leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would restart the count of screens between ads; there is nothing to count.
     */
    public static void resetAdCounter() {
    }
}
