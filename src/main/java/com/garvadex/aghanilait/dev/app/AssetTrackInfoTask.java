/*
 * Reads a track's tags in the background from one asset descriptor, then forwards the result to
 * the listener when the task finishes.
 */
package com.garvadex.aghanilait.dev.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor's range.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        final AssetFileDescriptor afd = descriptors[0];
        try {
            return read(new MediaMetadataRetriever(), new DataSourceSetter() {
                @Override
                public void setDataSource(MediaMetadataRetriever retriever) {
                    // The offset and length limit reading to this asset's bytes within the file
                    // the descriptor opens.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            });
        } finally {
            // The descriptor is closed whether reading returns or throws, and a failed close is
            // only logged.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReceived(info);
    }
}
