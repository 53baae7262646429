/*
 * Reads the artist, album and year tags of a bundled audio file on a background thread and hands
 * the result to a callback on the main thread. The caller passes an AssetFileDescriptor to
 * execute. doInBackground opens it with MediaMetadataRetriever and calls readTags. onPostExecute
 * forwards the TrackInfo, or null, to the callback.
 */
package com.mivorio.dev587431.app639036;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/** Reads artist, album and year of a bundled track in the background. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    /**
     * Receives the result in onPostExecute, which AsyncTask runs on the main thread.
     */
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor may cover only a slice of a larger file, so the start offset and
            // length limit what the retriever reads.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives null, the same value as a file with no
            // tags.
            return null;
        } finally {
            // Both cleanups sit in finally, so the retriever is released and the descriptor closed
            // on success and on failure alike.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** The artist, album and year of the retriever's source, or null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all three tags are missing; with just an artist, for example, the result
        // is TrackInfo(artist, null, null).
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
