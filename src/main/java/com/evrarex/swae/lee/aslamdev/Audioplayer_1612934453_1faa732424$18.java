package com.evrarex.swae.lee.aslamdev;

/**
 * Fallback when no track info is used. It fills the fields from the AudioItem alone and shows
 * dialog 2.
 */
final class Audioplayer_1612934453_1faa732424$18 implements Runnable
{
	Audioplayer_1612934453_1faa732424$18( Audioplayer_1612934453_1faa732424 this$0, AudioItem audioItem )
	{
		this.this$0	= this$0;
		this.audioItem	= audioItem;
	}

	final Audioplayer_1612934453_1faa732424	this$0;
	final AudioItem				audioItem;

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		this$0.stopTrackFetch();
		// Reset happens before the fields are set, unlike the info listener, which resets after
		// updateTrackFields.
		this$0.resetTagDialog();

		this$0.trackTitle = audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackLocation = audioItem.location;
		this$0.updateTrackFields();
		this$0.trackInfoLoaded = true;

		this$0.showDialog( 2 );
	}

}
