/*
 * Reads a track's MIME type and its artist, album and genre tags with MediaMetadataRetriever on a
 * dedicated thread, and hands a TrackResult to a FetchListener. start must be called only once,
 * because a Thread cannot be started twice. release can come from any thread, and run checks its
 * flag before every callback.
 */
package com.evrarex.swae.lee.aslamdev;

import android.media.MediaMetadataRetriever;

/**
 * Reads one track's tags on a thread of its own. Every fetch ends in one onResult, unless it was
 * released first; a failure is told through onError before it.
 */
final class TrackFetcher implements Runnable {
    interface FetchListener {
        void onResult(TrackResult result);
        void onError(String error, int code);
    }

    /** The source can't be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The source is read, but holds no audio. */
    static final int ERROR_NOT_AUDIO = -3;

    private final AudioItem item;
    private final FetchListener listener;
    private final Thread thread = new Thread(this, "TrackFetcher");
    private volatile boolean released;

    TrackFetcher(AudioItem item, FetchListener listener) {
        this.item = item;
        this.listener = listener;
    }

    void start() {
        thread.start();
    }

    /**
     * Stops the fetch: nothing more reaches the listener.
     */
    void release() {
        released = true;
        thread.interrupt();
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackResult result;
        try {
            retriever.setDataSource(item.location);
            String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // A null MIME type is let through; a non-audio type passes only if the source reports
            // an audio track, e.g. video/mp4 with HAS_AUDIO "yes".
            if (mimeType != null && !mimeType.startsWith("audio/")
                    && !"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                result = fail("Not audio: " + mimeType, ERROR_NOT_AUDIO);
            } else {
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Any one tag yields a TrackInfo with the missing tags as ""; no tags at all yield
                // a null trackInfo that is not a failure.
                boolean tagged = artist != null || album != null || genre != null;
                result = new TrackResult(tagged ? new TrackInfo(text(artist), text(album), text(genre)) : null, false);
            }
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a source it cannot open; a null
            // message becomes "null".
            result = fail(String.valueOf(e.getMessage()), ERROR_UNREADABLE);
        } finally {
            try {
                // release may throw itself, so it is guarded to keep the result delivery below
                // reachable.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (!released) listener.onResult(result);
    }

    private TrackResult fail(String error, int code) {
        // onError fires here, before run sends the failed result through onResult.
        if (!released) listener.onError(error, code);
        return new TrackResult(null, true);
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}
