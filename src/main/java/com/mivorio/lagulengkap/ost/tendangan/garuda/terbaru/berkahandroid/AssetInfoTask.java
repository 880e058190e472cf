/*
 * Reads an asset's tags on the task's worker side and hands the result to the listener given at
 * construction. The result is null whenever opening, reading or closing the stream fails.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset from its file descriptor.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final CompletionListener listener;

    AssetInfoTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            InputStream in = descriptors[0].createInputStream();
            try {
                return readTags(in);
            } finally {
                // The stream is closed even when readTags throws. An IOException from creating or
                // closing the stream, or one that readTags throws, is caught below and becomes a
                // null result.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onComplete(trackInfo);
    }
}
