/*
 * Holds a snapshot of what a MediaMetadataRetriever reports, taken once in the constructor. Each
 * tag getter returns null where the retriever has no value. The constructor must run while the
 * retriever's data source is set and before it is released, which is the order TrackInfoTask.read
 * keeps.
 */
package com.garvadex.aghanilait.dev.app;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track and a line about its file, as MediaMetadataRetriever reads them.
 */
public class TrackInfo {
    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String fileDescription;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // For example "audio/mpeg, 3:25, 128 kbps": each part only where the retriever knows it.
        StringBuilder description = new StringBuilder();
        append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration comes as milliseconds in text, so "205000" becomes "3:25"; text that isn't
        // a number throws NumberFormatException out of the constructor.
        append(description, (duration != null) ? TimeFormat.format(Long.parseLong(duration)) : null);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The bitrate comes in bits per second, and integer division truncates it, so "128500"
        // becomes "128 kbps".
        append(description, (bitrate != null) ? (Long.parseLong(bitrate) / 1000) + " kbps" : null);
        fileDescription = description.toString();
    }

    /**
     * Null and empty parts are skipped, and a comma goes only between two parts, so the
     * description never starts or ends with one.
     */
    private static void append(StringBuilder builder, String part) {
        if (part != null && part.length() > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(part);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getFileDescription() {
        return fileDescription;
    }
}
