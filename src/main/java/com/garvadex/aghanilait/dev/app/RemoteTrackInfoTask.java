/*
 * Reads a remote track's tags on TrackInfoTask's background thread through read, which releases
 * the retriever and returns null on any failure. The listener then gets the result on the main
 * thread.
 */
package com.garvadex.aghanilait.dev.app;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its address.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        return read(new MediaMetadataRetriever(), new DataSourceSetter() {
            @Override
            public void setDataSource(MediaMetadataRetriever retriever) {
                // Only the first address is used, and an empty header map is sent with the
                // request.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReceived(info);
    }
}
