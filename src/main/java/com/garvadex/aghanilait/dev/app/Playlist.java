/*
 * Holds the tracks of a playlist, the index of the current track, and the shuffle and repeat
 * modes. next and previous move the current index through getOrder, which is either the tracks in
 * order or a stored shuffle permutation that is drawn again when its size no longer matches.
 * toJson and the PlaylistFile constructor form a round trip through JSON. PlaylistFile reads and
 * writes that JSON with a timestamp, and another thread can cancel it through its volatile state.
 * Builder makes a playlist from resource arrays. PlaylistExpander also replaces remote M3U entries
 * with the tracks they list, fetched over HTTP, and cancel disconnects the fetch.
 */
package com.garvadex.aghanilait.dev.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one audio screen, with the current track and the shuffle and repeat modes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a user's previous or next; AUTOMATIC is the player moving on when a track ends.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum UpdateMode { AUTOMATIC }

    /**
     * The folder inside the app's assets that holds the asset tracks.
     */
    static final String ASSET_FOLDER = "audio";

    public String name;
    public String id;
    public String className;
    public String folder = ASSET_FOLDER;
    public Builder.Source source;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the track indexes; it stays null until shuffle runs or a file supplies one.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public Map<String, String> settings;
    public Map<String, String> properties;
    public Map<String, String> metadata;
    public Map<String, String> extras;
    /**
     * -1 means no track is current.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that a loaded file holds.
     */
    Playlist(PlaylistFile playlistFile, Context context) throws IOException {
        // shuffleMode, repeatMode, playerState, currentIndex, items and each item's type must be
        // present, or a JSONException is thrown. An unknown enum name throws
        // IllegalArgumentException. Both are wrapped in the IOException below.
        try {
            JSONObject json = playlistFile.json;
            name = optString(json, "name");
            id = optString(json, "id");
            className = optString(json, "className");
            // When the key is absent, folder becomes null rather than keeping ASSET_FOLDER.
            folder = optString(json, "folder");
            source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
            updateMode = json.has("updateMode") ? UpdateMode.valueOf(json.getString("updateMode")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            // The index is not checked against the item count; an index out of range makes
            // getCurrentItem return null.
            currentIndex = json.getInt("currentIndex");
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem item = new AudioItem(optString(jsonItem, "uri"), optString(jsonItem, "title"),
                        optString(jsonItem, "description"), AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.artist = optString(jsonItem, "artist");
                item.album = optString(jsonItem, "album");
                item.year = optString(jsonItem, "year");
                items.add(item);
            }
            // When the file holds no order, shuffleOrder stays null, and getOrder draws one on
            // first use while shuffling.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            settings = readMap(json, "settings");
            properties = readMap(json, "properties");
            metadata = readMap(json, "metadata");
            extras = readMap(json, "extras");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid playlist file", e);
        }
    }

    public int size() {
        // A null items list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Returns null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Whether the other playlist is this one (the same id), whatever its tracks or current track.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even another playlist whose id is null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track, in shuffle order while shuffling. Returns false, leaving the
     * current track, at the end of the list with repeat off.
     */
    public boolean next(AdvanceMode mode) {
        if (size() == 0) {
            return false;
        }
        // An automatic advance with ONE_TRACK keeps the same index and returns true, so the track
        // plays again. A manual next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = getOrder();
        // This is the current index's position within the order, or -1 when no track is current.
        // For example, with order [2,0,1] and current 0, the position is 1 and next moves to 1.
        int position = order.indexOf(currentIndex);
        if (position < 0) {
            // With no current track, next starts at the first entry of the order.
            currentIndex = order.get(0);
        } else if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track, in shuffle order while shuffling. Returns false, leaving the
     * current track, at the start of the list with repeat off.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = getOrder();
        int position = order.indexOf(currentIndex);
        if (position < 0) {
            // With no current track, previous also starts at the first entry of the order, not the
            // last.
            currentIndex = order.get(0);
        } else if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode != RepeatMode.OFF) {
            // Wraps from the first entry of the order to the last.
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Draws a new order of all the tracks.
     */
    public void shuffle() {
        List<Integer> order = sequentialOrder();
        // Uses Collections.shuffle's default source of randomness.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is drawn again when it is missing or its size differs from the track
            // count. currentIndex is kept and is then found at a new position in the new order.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        return sequentialOrder();
    }

    private List<Integer> sequentialOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Whether the playlist can be expanded now: expansion fetches remote playlists, so it needs
     * the network.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Called before two playlists are compared; a playlist holds nothing that needs checking first.
     */
    public static void validate() {
    }

    /**
     * putOpt skips null values, so null fields are left out of the JSON and optString reads them
     * back as null. The required keys are always written.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("name", name);
        json.putOpt("id", id);
        json.putOpt("className", className);
        json.putOpt("folder", folder);
        json.putOpt("source", source != null ? source.name() : null);
        json.putOpt("updateMode", updateMode != null ? updateMode.name() : null);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.putOpt("uri", item.uri);
            jsonItem.putOpt("title", item.title);
            jsonItem.putOpt("artist", item.artist);
            jsonItem.putOpt("album", item.album);
            jsonItem.putOpt("year", item.year);
            jsonItem.putOpt("description", item.description);
            jsonItem.put("type", item.type.name());
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        if (shuffleOrder != null) {
            // Written only while an order exists; its absence reads back as null.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        json.putOpt("settings", settings != null ? new JSONObject(settings) : null);
        json.putOpt("properties", properties != null ? new JSONObject(properties) : null);
        json.putOpt("metadata", metadata != null ? new JSONObject(metadata) : null);
        json.putOpt("extras", extras != null ? new JSONObject(extras) : null);
        return json;
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }

    private static Map<String, String> readMap(JSONObject json, String key) throws JSONException {
        // optJSONObject gives null when the key is absent or is not an object, and the map is then
        // null.
        JSONObject object = json.optJSONObject(key);
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String mapKey = keys.next();
            map.put(mapKey, object.getString(mapKey));
        }
        return map;
    }

    /**
     * The files array sets the count. A missing title or description becomes "", and a missing
     * type passes null to AudioItem.Type.parse. For example, 3 files with 2 titles give the third
     * track the title "".
     */
    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i],
                    (titles != null && i < titles.length) ? titles[i] : "",
                    (descriptions != null && i < descriptions.length) ? descriptions[i] : "",
                    AudioItem.Type.parse((types != null && i < types.length) ? types[i] : null)));
        }
        return items;
    }

    /**
     * Builds a playlist from the screen's resource arrays; its id is its name.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        public String name;
        public Source source;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set before, unlike PlaylistExpander.addTracks, which appends.
            items = createItems(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            // The id is the name, so matches compares built playlists by name.
            playlist.id = name;
            playlist.className = activityClassName;
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            // The order is drawn now, so it exists before the first next.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * The saved form of a playlist: a JSON file in the app's private files.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can set CANCELLED while load polls isCancelled between
         * reads.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the file was written.
         */
        public long timestamp;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The read comes before the cancel check, so a chunk read just as a cancel arrives
                // is dropped.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    // Returns without an exception, leaving json unset and the state CANCELLED, so
                    // the caller must check isCancelled.
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp throws a JSONException, which becomes a FAILED state and an
                // IOException.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also sets FAILED and
                // is rethrown as it is.
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            }
            // A cancel that arrives after parsing still wins over COMPLETED.
            if (!isCancelled()) {
                state = FileState.COMPLETED;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                // Needs a PlaylistFile made with a playlist; the no-argument constructor leaves
                // playlist null.
                JSONObject data = playlist.toJson();
                timestamp = System.currentTimeMillis();
                // The same time goes into the JSON and into the field, and load reads it back from
                // the file.
                data.put("timestamp", timestamp);
                // Writes UTF-8 bytes without closing or flushing out; the caller owns the stream.
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays, replacing each remote M3U playlist entry by the
     * entries it lists. An entry that can't be fetched is kept as it is.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, COMPLETED, CANCELLED }

        /**
         * Five seconds, applied to the connect and to each read.
         */
        private static final int TIMEOUT_MILLISECS = 5000;

        public volatile ExpanderState state = ExpanderState.PENDING;
        public Map<String, String> settings;
        public Map<String, String> properties;
        public Map<String, String> metadata;
        public Map<String, String> extras;
        private final String id;
        private final String name;
        private List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so cancel on another thread sees the connection that a fetch is using.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            // The state is set before the disconnect, so when the disconnect makes a read fail or
            // end, the loops already see the cancel.
            state = ExpanderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Appends to earlier calls and returns this, so calls can be chained.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.addAll(createItems(files, titles, descriptions, types));
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            List<AudioItem> expanded = new ArrayList<>();
            for (AudioItem item : items) {
                if (isCancelled()) {
                    return null;
                }
                List<AudioItem> entries = null;
                // Only M3U playlist items that isRemote accepts are fetched; every other item is
                // copied as it is.
                if (item.type == AudioItem.Type.M3U_PLAYLIST && item.isRemote()) {
                    try {
                        entries = fetchEntries(item);
                    } catch (IOException | RuntimeException e) {
                        // A cancel's disconnect from another thread can make the JDK throw an NPE here.
                        e.printStackTrace();
                    }
                }
                // A failed or empty fetch keeps the playlist entry as a single track.
                if (entries != null && !entries.isEmpty()) {
                    expanded.addAll(entries);
                } else {
                    expanded.add(item);
                }
            }
            // A cancel during the last fetch gives null instead of a partial playlist.
            if (isCancelled()) {
                return null;
            }
            // The new playlist keeps the defaults: SEQUENTIAL, repeat OFF and no current track.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.items = expanded;
            playlist.settings = settings;
            playlist.properties = properties;
            playlist.metadata = metadata;
            playlist.extras = extras;
            state = ExpanderState.COMPLETED;
            return playlist;
        }

        private List<AudioItem> fetchEntries(AudioItem playlistItem) throws IOException {
            URL url = new URL(playlistItem.uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The connection is stored before connecting, so cancel can disconnect it in the
            // middle of a request.
            connection = conn;
            conn.setConnectTimeout(TIMEOUT_MILLISECS);
            conn.setReadTimeout(TIMEOUT_MILLISECS);
            List<AudioItem> entries = new ArrayList<>();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                String line;
                // Stops at the end of the stream or at a cancel. Entries gathered before a cancel
                // are returned, but build then discards them.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // In a line such as "#EXTINF:123,Song", the text after the first comma,
                    // "Song", becomes the title of the next address line. Without a comma the
                    // title is null, and the playlist item's title is used instead.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(new URL(url, line).toString(),
                                (title != null) ? title : playlistItem.title,
                                playlistItem.description, AudioItem.Type.AUDIO));
                        // Cleared so that a title applies to one entry only.
                        title = null;
                    }
                }
            } finally {
                // The field is cleared after the disconnect, so a later cancel does not reach a
                // finished connection.
                conn.disconnect();
                connection = null;
            }
            return entries;
        }
    }
}
