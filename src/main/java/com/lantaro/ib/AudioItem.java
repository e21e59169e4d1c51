/*
 * Describes one playlist track, classifies it by kind and by web link, and carries it across
 * components as a Parcelable. Type.parse picks the kind from a token and falls back on the uri,
 * and the has and is checks combine that kind with isWebUrl. areSame is the identity used to
 * compare tracks, and it treats the shared EMPTY instance as no track.
 */
package com.lantaro.ib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a remote playlist
 * that the expander replaces by its entries.
 */
public class AudioItem implements Parcelable {

    /**
     * Track kind, parsed from the track-type strings of the resource arrays.
     */
    public enum Type {
        /** Bundled in the playlist's asset folder. */
        ASSET,
        /** A remote audio file that may be downloaded to the cache. */
        REMOTE_FILE,
        /** A live radio stream. */
        LIVE_STREAM,
        /** A remote M3U list, expanded into its entries. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a track-type token (trimmed, any case): asset, file, stream or playlist. An empty
         * or unknown token makes an http(s) uri a remote file and anything else an asset.
         */
        static Type parse(String token, String uri) {
            String t = token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
            switch (t) {
                case "asset":
                    return ASSET;
                case "file":
                    return REMOTE_FILE;
                case "stream":
                    return LIVE_STREAM;
                case "playlist":
                    return PLAYLIST;
                default:
                    return isWebUrl(uri) ? REMOTE_FILE : ASSET;
            }
        }
    }

    /**
     * Returned by empty(); every field is null, type included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * artist, album and year are not set here and stay null until assigned.
     */
    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static boolean isWebUrl(String uri) {
        if (uri == null) {
            return false;
        }
        String u = uri.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasLink() {
        // True for streams, playlists and a null type too, whenever the uri is a web url.
        return type != Type.ASSET && isWebUrl(uri);
    }

    public boolean isCacheable() {
        // Live streams and playlists are never cacheable, even with a web uri.
        return type == Type.REMOTE_FILE && isWebUrl(uri);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * Null-safe: the same object, or equal uri, type and title. The empty() sentinel counts as no
     * item, so it is the same as null and as itself only.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == EMPTY) {
            a = null;
        }
        if (b == EMPTY) {
            b = null;
        }
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // description, artist, album and year do not take part in the comparison.
        return a.type == b.type && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order has to match createFromParcel read for read.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // A parceled EMPTY comes back as a new object, not the sentinel, so areSame no longer
            // treats it as no item.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            // valueOf throws for an unknown name; the names read back are those writeToParcel
            // wrote.
            item.type = typeName == null ? null : Type.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
