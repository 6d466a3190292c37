package com.evrarex.swae.lee.aslamdev;

/**
 * Passes fetch results for one AudioItem back to the owning player.
 */
final class Audioplayer_1612934453_1faa732424$16 implements TrackFetcher.FetchListener
{
	Audioplayer_1612934453_1faa732424$16( Audioplayer_1612934453_1faa732424 this$0, AudioItem audioItem )
	{
		this.this$0	= this$0;
		this.audioItem	= audioItem;
	}

	final Audioplayer_1612934453_1faa732424	this$0;
	final AudioItem				audioItem;

	@Override
	public final void onResult( TrackResult result )
	{
		this$0.handleTrackResult( audioItem, result );
	}

	@Override
	public final void onError( String error, int code )
	{
		// Only codes -3 and -1 record the error text. Other codes are ignored.
		if (code == -3 || code == -1)
			this$0.trackFetchError = error;
	}

}
