/*
 * Describes one track: its URI, display texts and type. The URI's form decides whether the track
 * is remote, a bundled asset or a local file. Items compare by value across all fields, and they
 * pass between components as Parcelables, written and read field by field in the same order.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a file in the APK's assets, a local file or a remote URL.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track entry is; the track_types array names them "audio", "live_stream" and
     * "podcast_feed".
     */
    public enum TrackType {
        AUDIO, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPodcastFeed() {
            return this == PODCAST_FEED;
        }

        /** The type named s, ignoring case; AUDIO when s is null, empty or unknown. */
        public static TrackType fromName(String s) {
            // The name is trimmed before matching. For example, " Live_Stream " gives LIVE_STREAM,
            // and "radio" gives AUDIO.
            if (s != null) {
                String name = s.trim();
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    /**
     * One shared instance with public fields, returned by empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    /**
     * Items made with the no-argument constructor are AUDIO until set otherwise.
     */
    public TrackType trackType = TrackType.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = type;
    }

    /** True when the uri is an http:// or https:// URL. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True when the uri names a file in the APK's assets: no scheme and no absolute path. */
    public boolean isAsset() {
        if (uri == null || isRemote()) {
            return false;
        }
        String path = uri.trim();
        return !path.startsWith("/") && Uri.parse(path).getScheme() == null;
    }

    /** Remote tracks can be downloaded into the cache. */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** The one shared empty item: all strings "", type AUDIO. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe equals. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null and a non-null item are not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /** The uri trimmed; null gives "". */
    public static String normalizeUri(String uri) {
        return (uri == null) ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field counts, so two items with the same uri but different titles are not equal.
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items have equal hashes.
        return Objects.hash(uri, title, description, artist, album, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in CREATOR.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null type is written as a null string, and CREATOR turns it back into null.
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf needs the exact constant name and throws for any other, unlike fromName.
            item.trackType = (type == null) ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
