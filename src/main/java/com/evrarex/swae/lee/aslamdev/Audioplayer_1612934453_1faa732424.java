package com.evrarex.swae.lee.aslamdev;

import android.app.Dialog;
import android.view.View;

/**
 * The older version of the screen. Only its track-info flow differs: it runs through
 * Audioplayer_1612934453_1faa732424$16 to $19, and its dialog 2 shows the track's location where
 * the newer screen shows the description.
 */
public class Audioplayer_1612934453_1faa732424 extends Audioplayer_1612934787_7111bca3ed {
    String trackFetchError;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackLocation = "";
    boolean trackInfoLoaded;
    private View tagView;

    @Override
    void showTrackInfo(AudioItem item) {
        trackFetchError = null;
        startTrackFetch(item, new Audioplayer_1612934453_1faa732424$16(this, item));
    }

    @Override
    void onTrackInfoTimeout() {
        stopTrackFetch();
        new Audioplayer_1612934453_1faa732424$19(this).run();
    }

    /**
     * Called on the fetch thread with the fetch's one result.
     */
    final void handleTrackResult(final AudioItem item, final TrackResult result) {
        if (result.failed) {
            stopTrackFetch();
            runOnUiThread(new Audioplayer_1612934453_1faa732424$19(this));
        } else if (result.trackInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Audioplayer_1612934453_1faa732424$17(Audioplayer_1612934453_1faa732424.this, item)
                            .onTrackInfo(result.trackInfo);
                }
            });
        } else {
            runOnUiThread(new Audioplayer_1612934453_1faa732424$18(this, item));
        }
    }

    final void stopTrackFetch() {
        cancelTrackInfoTimeout(this);
        releaseTrackFetcher(this);
    }

    final void updateTrackFields() {
        if (tagView != null) {
            setInfoTexts(tagView, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                    getString(R.string.info_location, trackLocation));
        }
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) builds it anew from the track fields.
     */
    final void resetTagDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) return super.onCreateDialog(id);
        tagView = getLayoutInflater().inflate(R.layout.track_info, null);
        updateTrackFields();
        return createInfoDialog(tagView);
    }
}
