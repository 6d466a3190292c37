package com.evrarex.swae.lee.aslamdev;

import android.widget.Toast;

/**
 * Failure path: it only removes dialog 3 and shows a long toast. No track fields change.
 */
final class Audioplayer_1612934453_1faa732424$19 implements Runnable
{
	Audioplayer_1612934453_1faa732424$19( Audioplayer_1612934453_1faa732424 this$0 )
	{
		this.this$0	= this$0;
	}

	final Audioplayer_1612934453_1faa732424	this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
