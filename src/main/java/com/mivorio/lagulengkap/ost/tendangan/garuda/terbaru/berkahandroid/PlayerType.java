/*
 * Holds STREAM, the only value the player setting can take.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
