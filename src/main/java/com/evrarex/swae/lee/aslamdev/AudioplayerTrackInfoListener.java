/*
 * Receives fetched metadata for one item and copies it into the owner's info fields before showing
 * dialog 2. Its steps match the reset task, except that artist, album and genre come from the
 * result when one arrives.
 */
package com.evrarex.swae.lee.aslamdev;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1612934787_7111bca3ed owner;
    final AudioItem item;

    AudioplayerTrackInfoListener(Audioplayer_1612934787_7111bca3ed owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1612934787_7111bca3ed.cancelTrackInfoTimeout(owner);
        owner.infoTitle = item.title;
        // A null result gives empty strings, so the views show blanks instead of an earlier
        // track's metadata.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Comment is cleared even when metadata arrived, because TrackInfo supplies only artist,
        // album and genre here.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1612934787_7111bca3ed.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1612934787_7111bca3ed.releaseTrackFetcher(owner);
        owner.showDialog(2);
    }
}
