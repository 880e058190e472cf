/*
 * Holds a stream's listener counts, bitrate and online status, all zero until assigned, plus a
 * fixed song title. Callers test for no status with == against empty(), since another instance
 * with an empty title is not the same object.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * A live stream's status as its server reports it. The instance returned by empty() stands for
 * "no status" and is compared by identity.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    int onlineStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
