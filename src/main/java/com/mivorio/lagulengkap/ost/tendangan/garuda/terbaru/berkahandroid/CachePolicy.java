/*
 * Answers the cache's two questions: whether external storage can be written now, and whether
 * queued downloads resume by themselves.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.os.Environment;

/**
 * When the cache may write files and start downloads on its own.
 */
public final class CachePolicy {

    /**
     * The cache lives on external storage, so it can be written only while that is mounted.
     */
    public static boolean isStorageWritable() {
        // Any other state, such as MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are resumed on their own; the app has no setting that turns this off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
