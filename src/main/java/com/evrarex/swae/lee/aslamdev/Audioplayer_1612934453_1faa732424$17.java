package com.evrarex.swae.lee.aslamdev;

/**
 * Fills the tag fields from fetched track info and shows dialog 2.
 */
final class Audioplayer_1612934453_1faa732424$17 implements TrackInfoListener
{
	Audioplayer_1612934453_1faa732424$17( Audioplayer_1612934453_1faa732424 this$0, AudioItem audioItem )
	{
		this.this$0	= this$0;
		this.audioItem	= audioItem;
	}

	final Audioplayer_1612934453_1faa732424	this$0;
	final AudioItem				audioItem;

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// Dialog 3 is removed and the fetch stopped before any field is changed.
		this$0.removeDialog( 3 );
		this$0.stopTrackFetch();

		this$0.trackTitle = audioItem.title;
		// A null trackInfo leaves artist, album and genre as empty strings, never null. The title
		// and location always come from the AudioItem.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackLocation = audioItem.location;
		this$0.updateTrackFields();
		// Set only after updateTrackFields has applied the new values.
		this$0.trackInfoLoaded = true;

		this$0.resetTagDialog();
		this$0.showDialog( 2 );
	}
}
