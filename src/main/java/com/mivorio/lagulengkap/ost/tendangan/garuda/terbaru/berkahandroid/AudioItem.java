/*
 * Holds one playlist track with its source, optional tag fields and a value comparison, and
 * carries it between components as a Parcelable. matches and areSame decide whether two items are
 * the same track. writeToParcel and CREATOR must write and read the same seven strings in the same
 * order.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is relative to its playlist's folder; a remote file's
 * or live stream's uri is its URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from, named in the AudioNNNNNN_track_types arrays as "asset",
     * "remote" or "live".
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Trims and upper-cases the type, so " remote " becomes REMOTE. An unknown name makes
         * valueOf throw IllegalArgumentException, and a null type throws before that.
         */
        static Source fromType(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * The single shared instance that empty() returns: an asset with an empty uri, title and
     * description.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls count as the same track; a null and an item never do.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /**
     * Artist, album and year play no part, so an item whose tags were filled in later still
     * matches its plain copy.
     */
    public boolean matches(AudioItem other) {
        return other != null && source == other.source && equal(uri, other.uri)
                && equal(title, other.title) && equal(description, other.description);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        // True for LIVE as well as REMOTE, since anything that is not an asset is opened through
        // its URL.
        return source != Source.ASSET;
    }

    /** Only a remote file can be downloaded into the cache; a live stream has no end. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The source is written as its enum name and comes back through Source.valueOf, so this
        // order must stay the order that createFromParcel reads.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The constructor takes only four fields, so the three tag fields read above are set
            // after it.
            AudioItem item = new AudioItem(uri, title, description, Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
