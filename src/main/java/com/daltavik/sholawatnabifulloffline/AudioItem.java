/*
 * Immutable track description built through a mutable Builder whose fields default to empty
 * strings and ASSET. Tracks travel between components as Parcelables, and writeToParcel and
 * CREATOR keep the same field order. There are two ways to compare: equals compares every field,
 * while sameTrack compares only the normalized addresses, ignoring case.
 */
package com.daltavik.sholawatnabifulloffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset name under the playlist's folder, a file path, or
 * a web address, as its type says.
 */
public final class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by every empty() call; its fields are final, so callers cannot change it.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String artist;
    public final String album;
    public final String year;

    public static final class Builder {
        public String url = "";
        public String title = "";
        public String description = "";
        public TrackType type = TrackType.ASSET;
        public String artist = "";
        public String album = "";
        public String year = "";

        /**
         * Fields are copied as they stand; a null set on the Builder stays null, which isPlayable
         * and sameTrack check for.
         */
        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        url = builder.url;
        title = builder.title;
        description = builder.description;
        type = builder.type;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the address and drops trailing slashes, so "http://a/b/" and " http://a/b" match.
     */
    public static String normalizeUrl(String url) {
        String result = url == null ? "" : url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Case is ignored across the whole address, path included. Null items or null urls never
        // match, not even each other.
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    public boolean isPlayable() {
        // type is checked too, because the Builder's public fields can be set to null.
        return url != null && url.length() > 0 && type != null;
    }

    public boolean isLocalAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A web address is worth passing on with the title, an asset name or a path is not.
     */
    public boolean hasExtraInfo() {
        return (type == TrackType.REMOTE || type == TrackType.LIVE_STREAM) && url != null && url.length() > 0;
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
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[] {url, title, description, type, artist, album, year});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // type must not be null here, since it is written by name; createFromParcel reads it back
        // with valueOf.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads the fields in exactly the order writeToParcel wrote them.
            Builder builder = new Builder();
            builder.url = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.type = TrackType.valueOf(in.readString());
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
