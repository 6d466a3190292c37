/*
 * Runnable that resets the track-info display for one item without fetched metadata. It closes
 * dialog 3, cancels the pending info timeout and releases the owner's fetcher, then fills the
 * owner's info fields and shows dialog 2.
 */
package com.evrarex.swae.lee.aslamdev;

final class AudioplayerResetTask implements Runnable {
    final Audioplayer_1612934787_7111bca3ed owner;
    final AudioItem item;

    AudioplayerResetTask(Audioplayer_1612934787_7111bca3ed owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1612934787_7111bca3ed.cancelTrackInfoTimeout(owner);
        Audioplayer_1612934787_7111bca3ed.releaseTrackFetcher(owner);
        // Only the item's title and description are shown. Artist, album, genre and comment are
        // blanked so an earlier track's values cannot remain. The views are refreshed before
        // showingTrackInfo is set and the dialog opens.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1612934787_7111bca3ed.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
