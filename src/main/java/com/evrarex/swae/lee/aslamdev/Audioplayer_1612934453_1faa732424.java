/*
 * Fetches a track's tags on a fetch thread and shows them in dialog 2. The fetch's single result
 * goes through handleTrackResult, which posts UI work with runOnUiThread. On tags or no tags, the
 * track fields are filled, dialog 2 is dropped and shown again, and onCreateDialog rebuilds it
 * from those fields. On failure or timeout, the fetch is stopped, dialog 3 is dropped and a toast
 * is shown. The track fields, tagView and trackInfoLoaded are shared between the listeners, the
 * tasks and the dialog code.
 */
package com.evrarex.swae.lee.aslamdev;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

/**
 * The older version of the screen. Only its track-info flow differs: it runs through
 * TrackFetchListener, TagInfoListener, ResetTask and UnableToastTask, and its dialog 2 shows the
 * track's location where the newer screen shows the description.
 */
public class Audioplayer_1612934453_1faa732424 extends Audioplayer_1612934787_7111bca3ed {
    /**
     * Set only by TrackFetchListener.onError, and cleared at the start of each showTrackInfo so an
     * earlier fetch's error does not carry over.
     */
    String trackFetchError;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackLocation = "";
    /**
     * Set true on both the tags path and the no-tags path, after the fields are filled.
     */
    boolean trackInfoLoaded;
    /**
     * The view of the latest dialog 2. It stays null until onCreateDialog first runs, so
     * updateTrackFields before then only leaves the fields stored.
     */
    private View tagView;

    @Override
    void showTrackInfo(AudioItem item) {
        trackFetchError = null;
        startTrackFetch(item, new TrackFetchListener(this, item));
    }

    @Override
    void onTrackInfoTimeout() {
        stopTrackFetch();
        new UnableToastTask(this).run();
    }

    /**
     * Called on the fetch thread with the fetch's one result.
     */
    final void handleTrackResult(final AudioItem item, final TrackResult result) {
        // A failure wins even if trackInfo is also set. Here the fetch is stopped on the fetch
        // thread, while the other two paths stop it inside their UI-thread work.
        if (result.failed) {
            stopTrackFetch();
            runOnUiThread(new UnableToastTask(this));
        } else if (result.trackInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TagInfoListener(Audioplayer_1612934453_1faa732424.this, item)
                            .onTrackInfo(result.trackInfo);
                }
            });
        } else {
            // A result with no tags still shows dialog 2, with the title and location and blank
            // tag fields.
            runOnUiThread(new ResetTask(this, item));
        }
    }

    final void stopTrackFetch() {
        cancelTrackInfoTimeout(this);
        releaseTrackFetcher(this);
    }

    final void updateTrackFields() {
        if (tagView != null) {
            // Only the location is formatted, through R.string.info_location. The other fields are
            // shown as stored.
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
        // A fresh view is inflated on each build, so tagView always refers to the view of the
        // dialog now being created.
        tagView = getLayoutInflater().inflate(R.layout.track_info, null);
        updateTrackFields();
        return createInfoDialog(tagView);
    }

    static final class TrackFetchListener implements TrackFetcher.FetchListener {
        TrackFetchListener(Audioplayer_1612934453_1faa732424 owner, AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        final Audioplayer_1612934453_1faa732424 owner;
        final AudioItem audioItem;

        @Override
        public final void onResult(TrackResult result) {
            owner.handleTrackResult(audioItem, result);
        }

        @Override
        public final void onError(String error, int code) {
            // Only codes ERROR_NOT_AUDIO and ERROR_UNREADABLE record the error text. Other codes are
            // ignored.
            if (code == TrackFetcher.ERROR_NOT_AUDIO || code == TrackFetcher.ERROR_UNREADABLE)
                owner.trackFetchError = error;
        }
    }

    static final class TagInfoListener implements TrackInfoListener {
        TagInfoListener(Audioplayer_1612934453_1faa732424 owner, AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        final Audioplayer_1612934453_1faa732424 owner;
        final AudioItem audioItem;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is dropped on every outcome: tags, no tags, failure and timeout.
            owner.removeDialog(3);
            owner.stopTrackFetch();

            // The title comes from the item, not from the tags, and the comment is always cleared
            // on this path.
            owner.trackTitle = audioItem.title;
            if (trackInfo != null) {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackGenre = trackInfo.genre;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            owner.trackComment = "";
            owner.trackLocation = audioItem.location;
            owner.updateTrackFields();
            owner.trackInfoLoaded = true;

            // This runs after the fields are set, so the showDialog(2) below makes onCreateDialog
            // build a new dialog from the new values.
            owner.resetTagDialog();
            owner.showDialog(2);
        }
    }

    static final class ResetTask implements Runnable {
        ResetTask(Audioplayer_1612934453_1faa732424 owner, AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        final Audioplayer_1612934453_1faa732424 owner;
        final AudioItem audioItem;

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.stopTrackFetch();
            // Here the dialog is dropped before the fields are set, unlike TagInfoListener. Either
            // order works, because the dialog is only rebuilt at showDialog(2).
            owner.resetTagDialog();

            owner.trackTitle = audioItem.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackLocation = audioItem.location;
            owner.updateTrackFields();
            owner.trackInfoLoaded = true;

            owner.showDialog(2);
        }
    }

    static final class UnableToastTask implements Runnable {
        UnableToastTask(Audioplayer_1612934453_1faa732424 owner) {
            this.owner = owner;
        }

        final Audioplayer_1612934453_1faa732424 owner;

        @Override
        public final void run() {
            owner.removeDialog(3);
            // No dialog 2 is shown on this path, and the track fields keep their earlier values.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
