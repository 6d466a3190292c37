package com.evrarex.swae.lee.aslamdev;

/**
 * Forwards fetch results to the owner and records the error message for selected attempt codes.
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
    public final void onError(String error, int attempt) {
        // Only attempts -3 and -1 store the message; other errors are dropped.
        if (attempt == -3 || attempt == -1) {
            owner.fetchErrorMessage = error;
        }
    }
}
