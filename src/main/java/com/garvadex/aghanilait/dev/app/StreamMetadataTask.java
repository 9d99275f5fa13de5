/*
 * Fetches the page /7.html from the same protocol, host and port as the stream, with 5 second
 * connect and read timeouts. It reads the whole body as UTF-8 and lets TrackMetadata.parse turn it
 * into the statistics. Any answer other than 200, and any IOException, gives
 * TrackMetadata.empty(). The result reaches the Listener on the main thread.
 */
package com.garvadex.aghanilait.dev.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from the page 7.html on the stream's host and port.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    public interface Listener {
        void onMetadataReceived(TrackMetadata metadata);
    }

    private static final int TIMEOUT_MILLISECS = 5000;
    /**
     * Such servers answer a browser, and not every client.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // The request is sent here, so the timeouts above must already be set.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // A cancel stops the reading, and AsyncTask then skips onPostExecute, so the
                // partial page reaches no listener.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            return TrackMetadata.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            // Runs on every path, including the early return for a non-200 answer.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataReceived(metadata);
    }
}
