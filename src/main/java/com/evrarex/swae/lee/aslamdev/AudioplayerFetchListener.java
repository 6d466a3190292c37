package com.evrarex.swae.lee.aslamdev;

/**
 * Forwards fetch results to the owner and records the error message for selected error codes.
 */
final class AudioplayerFetchListener implements TrackFetcher.FetchListener {

    final Audioplayer_1612934787_7111bca3ed owner;
    final AudioItem item;

    AudioplayerFetchListener(Audioplayer_1612934787_7111bca3ed owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        Audioplayer_1612934787_7111bca3ed.handleTrackResult(this.owner, item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Only ERROR_NOT_AUDIO and ERROR_UNREADABLE store the message; other errors are dropped.
        if (code == TrackFetcher.ERROR_NOT_AUDIO || code == TrackFetcher.ERROR_UNREADABLE) {
            owner.fetchErrorMessage = error;
        }
    }
}
