package com.garvadex.aghanilait.dev.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of a track's information off the main thread. The result goes to the listener on the
 * main thread; a cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onTrackInfoReceived(TrackInfo info);
    }

    /**
     * Reads the tags of the retriever's data source, which setDataSource sets; null when it can't.
     */
    static TrackInfo read(MediaMetadataRetriever retriever, DataSourceSetter setter) {
        try {
            setter.setDataSource(retriever);
            return new TrackInfo(retriever);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    interface DataSourceSetter {
        void setDataSource(MediaMetadataRetriever retriever) throws Exception;
    }
}
