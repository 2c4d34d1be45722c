package com.galrara.ritmo957cubaton;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address, the texts shown for it and its kind. An address with no
 * scheme names a file in the app's assets.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, by the names that a station's track types array uses. */
    public enum Type {
        /**
         * The keys are compared ignoring case.
         */
        LIVE_STREAM("live"),
        FILE("file"),
        PLAYLIST("playlist");

        final String key;

        Type(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type of a track types entry; an unknown entry is a file. */
        static Type of(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            // A null key matches no type, so it gives FILE too.
            return FILE;
        }
    }

    /**
     * Shared by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public String title;
    public final String description;
    public final Type type;
    public String album = "";
    public String artist = "";
    public String year = "";
    /** The song title that the stream's server reports for a live stream. */
    public String shoutcast = "";

    public AudioItem(String uri, String title, String description, Type type) {
        // Null texts become empty strings, so the texts are never null after construction.
        this.uri = (uri != null) ? uri : "";
        this.title = (title != null) ? title : "";
        this.description = (description != null) ? description : "";
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or the same track with the same texts. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Album, artist, year and the reported song title play no part in the comparison.
        return a.isSameTrack(b) && a.title.equals(b.title) && a.description.equals(b.description);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return !uri.contains("://");
    }

    /** Only a remote file can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == Type.FILE && !isAsset();
    }

    /** A live stream's address is part of what is shown and shared for it. */
    public boolean isUriShown() {
        return type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel exactly, since a Parcel is read back field by
        // field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(shoutcast);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the written order:
            // address, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.shoutcast = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
