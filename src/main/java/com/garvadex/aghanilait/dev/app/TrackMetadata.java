package com.garvadex.aghanilait.dev.app;

/**
 * The statistics of a live stream, as its server's 7.html page gives them.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String text = "";

    /**
     * The one shared marker for "no metadata", compared by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song title.
     */
    public String getText() {
        return text;
    }

    /**
     * Parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
     * inside the page's body when it has one; the song title may hold commas. A malformed page gives
     * empty().
     */
    static TrackMetadata parse(String page) {
        String body = page;
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            body = page.substring(start + "<body>".length(), (end >= 0) ? end : page.length());
        }
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.text = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
