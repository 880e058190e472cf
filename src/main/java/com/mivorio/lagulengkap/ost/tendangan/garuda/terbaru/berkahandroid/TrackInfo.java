/*
 * Fields start as empty strings, not null, so an untagged file yields blanks.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Tags read from an asset or a remote file by AssetInfoTask or StreamInfoTask.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
