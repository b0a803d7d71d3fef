package com.mivorio.dev137436.app217442;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: a live stream, a playlist link, a bundled asset or a downloadable file.
 */
public class AudioItem implements Parcelable {

    /** The kind of an entry; the names in lower case are the values of the track-type arrays. */
    public enum TrackType {
        STREAM, PLAYLIST, ASSET, FILE;

        /** A live stream plays as it comes: it has no tags, no end and is never downloaded. */
        public boolean isLiveStream() {
            // STREAM and PLAYLIST both count as live; only ASSET and FILE have tags and an end.
            return this == STREAM || this == PLAYLIST;
        }
    }

    /**
     * A FILE with a null uri: isSameAs is false for it, even against itself, so it matches no real
     * item.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.FILE, null, null, null);

    public final TrackType type;
    /** The stream's or file's URL, or the asset's path inside the playlist's folder. */
    public final String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The shared item that stands for no item: it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and any item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Only type, uri and title count: entries differing in description or tags are still the
        // same.
        return other != null && uri != null && type == other.type && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    /** True when the uri is a web link, which can be shared. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a file on the web, which the audio cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match CREATOR's read order; a field added to one needs the same
        // place in the other.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so they read type, uri, title and
            // description in the order written.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
