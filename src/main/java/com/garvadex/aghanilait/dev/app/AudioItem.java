package com.garvadex.aghanilait.dev.app;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an address (http or https), an absolute path or content uri,
 * or a path inside the app's assets below the playlist's folder.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track; each is parsed from its string in the track-type resource arrays.
     */
    public enum Type {
        AUDIO("audio"),
        LIVE_STREAM("stream"),
        M3U_PLAYLIST("m3u");

        private final String resourceName;

        Type(String resourceName) {
            this.resourceName = resourceName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing name is a plain audio file.
         */
        public static Type parse(String resourceName) {
            for (Type type : values()) {
                if (type.resourceName.equalsIgnoreCase(resourceName)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String scheme = getScheme(uri);
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * A relative path with no scheme lies inside the app's assets.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && getScheme(uri) == null && !uri.startsWith("/");
    }

    /**
     * Only a remote address can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * Two spellings of one address give the same form, compared ignoring case: escapes are
     * decoded, and surrounding blanks and a trailing slash dropped.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = Uri.decode(uri.trim());
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Whether both items are the same track: one object, or one address.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    private static String getScheme(String uri) {
        if (uri == null) {
            return null;
        }
        int colon = uri.indexOf(':');
        int slash = uri.indexOf('/');
        if (colon <= 0 || (slash >= 0 && slash < colon)) {
            return null;
        }
        return uri.substring(0, colon).toLowerCase();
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
        return ObjectUtils.equals(uri, other.uri) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(year, other.year)
                && ObjectUtils.equals(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), null, Type.AUDIO);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.description = source.readString();
            item.type = Type.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
