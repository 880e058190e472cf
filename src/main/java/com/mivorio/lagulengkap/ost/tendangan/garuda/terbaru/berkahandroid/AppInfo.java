/*
 * Supplies the app's name for share text. getFallbackTitleRes reads the string resource id of the
 * application label. getAppName resolves a non-zero id with getString, and for 0 loads the label
 * through the PackageManager.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.content.Context;

/**
 * The app's title, used in the share text when no track is playing.
 */
public final class AppInfo {

    /**
     * The string resource of the app's label, 0 when the label is not a resource.
     */
    public static int getFallbackTitleRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of titleRes, or the app's label when titleRes is 0.
     */
    public static String getAppName(Context context, int titleRes) {
        if (titleRes != 0) {
            return context.getString(titleRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
