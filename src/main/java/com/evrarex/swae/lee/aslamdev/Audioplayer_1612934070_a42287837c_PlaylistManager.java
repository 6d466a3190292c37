/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each step as a
 * status persisted in private SharedPreferences and as local broadcasts. Load, expand and save
 * requests are handled in onHandleIntent, while onStartCommand, which runs on the main thread
 * before the request is queued, acts on cancel requests during running work. The loaded or
 * expanded playlist is kept in a static field that expand and save read, so a load or
 * setCurrentPlaylist must come before them. Static helpers read the persisted status so other
 * components can check progress.
 */
package com.evrarex.swae.lee.aslamdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612934070_a42287837c_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives a single service instance; written on the worker thread and by
	 * setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Set on the main thread and read on the worker thread, hence volatile; it is never reset, so
	 * later load and expand intents handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy reach this and the builder below from the main
	 * thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy reads it to leave a running save
	 * alone, and broadcastError copies it into its extra.
	 */
	private volatile PlaylistStatus status;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1612934070_a42287837c_PlaylistManager()
	{
		// The name given here names the IntentService worker thread.
		super( "Audioplayer_1612934070_a42287837c_PlaylistManager" );

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent lacking this extra
	 * gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent result = new Intent(
			"com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.action.LOAD",
			null, context, Audioplayer_1612934070_a42287837c_PlaylistManager.class );
		result.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILENAME", filename );
		result.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

		return result;
	}

	/**
	 * Returns null when the file is stale, missing, failing or the load was cancelled; the caller
	 * tells these apart through status and the loader's cancelled flag.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load( this, filename );

				// A cancel without an error sets no status here, leaving LOADING for the caller's
				// cancellation check to replace.
				if (!loader.isCancelled() && !loader.hasError())
				{
					long age = now - loader.lastModified;
					// For example, with maxAge 86400000 and a file last modified 90000000 ms ago,
					// age exceeds maxAge and the result is STALE; a negative age (timestamp after
					// now) is also stale.
					boolean tooOld = maxAge > 0L && (age < 0L || age > maxAge);
					if (tooOld)
						setStatus( PlaylistStatus.STALE );
					else
					{
						result = loader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService hears of the playlist before the caller stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded( result );
					}
				}
				else if (loader.hasError())
					setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch (FileNotFoundException e)
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}

	/**
	 * Reads the same preferences file putStatus writes, giving UNKNOWN when no status was stored;
	 * a stored name matching no enum constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
			"com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager", Context.MODE_PRIVATE );
		if (prefs != null)
		{
			if (prefs.contains( "STATUS" ))
			{
				String name = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
				result = PlaylistStatus.valueOf( name );
			}
		}

		return result;
	}

	/**
	 * Equals the leading part of every action and broadcast string used in this class.
	 */
	public static String getActionPrefix()
	{
		return "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Invalid arguments report ERROR_SAVING without touching storage; otherwise the loader field
	 * is replaced by a save loader, which onDestroy will not cancel while status is SAVING.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if (playlist == null || filename == null || "".equals( filename ))
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );

			loader = new Playlist.PlaylistLoader( playlist );
			if (loader != null)
			{
				try
				{
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	/**
	 * Updates the field and the preferences together; commit writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		putStatus( "STATUS", status );
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( broadcast );
	}

	private void putStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager", Context.MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString( key, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set status first; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.STATUS", status.name() );
		if (filename != null)
			broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILENAME", filename );
		if (playlistId != null)
			broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.PLAYLIST_ID", playlistId );

		broadcastManager.sendBroadcast( broadcast );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These three check the persisted status rather than the field, so they work from any
	 * component with a context.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context	);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context	);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
		// being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish; loads are stopped through cancelMode and
		// expansion through cancel.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isWaiting()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		if (expander != null && (expander.isRunning() || expander.isWaiting()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.action.LOAD".equals( action ))
			{
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILENAME" );
				// Defaults to one day in milliseconds when the extra is absent.
				long maxAge = intent.getLongExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				if (filename == null || "".equals( filename ))
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				Playlist playlist = loadPlaylist( filename, maxAge );
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else if (playlist != null)
				{
					// Broadcast that it has finished
					Intent broadcast = new Intent();
					broadcast.setAction( "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.broadcast.PLAYLIST_LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					// Stored before sending so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILENAME", filename );
					broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
					broadcastManager.sendBroadcast( broadcast );
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction( "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					// The status extra carries the reason set in loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.STATUS", status.name() );
					broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILENAME", filename );
					broadcastManager.sendBroadcast( broadcast );
				}
			}
			else if ("com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.action.EXPAND".equals( action ))
			{
				setStatus( PlaylistStatus.EXPANDING );

				boolean save = false;
				Playlist playlist = null;
				// Expansion builds on whatever playlist is current; with none it reports
				// ERROR_EXPANDING.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null)
				{
					String playlistId = srcPlaylist.id;
					int filesId = intent.getIntExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesId = intent.getIntExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descsId = intent.getIntExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int typesId = intent.getIntExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = intent.getStringExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILENAME" );
					// A null filename passes this test, so a requested save then ends in
					// savePlaylist with ERROR_SAVING.
					if (!"".equals( filename ))
						save = intent.getBooleanExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					if (cancelled)
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, srcPlaylist.id );
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Replacing the field points onStartCommand and onDestroy at this
							// builder.
							expander = new Playlist.PlaylistBuilder( srcPlaylist.id, srcPlaylist.title );
							if (expander != null)
							{
								String files[] = resources.getStringArray( filesId );
								String titles[] = resources.getStringArray( titlesId );
								String descriptions[] = resources.getStringArray( descsId );
								String trackTypes[] = resources.getStringArray( typesId );
								expander.title = srcPlaylist.title;
								expander.author = srcPlaylist.author;
								expander.description = srcPlaylist.description;
								expander.genre = srcPlaylist.genre;
								// The four resource arrays are passed side by side to addTracks.
								playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// A cancel during building is reported before the result is used, so a
					// cancelled expansion is never stored or broadcast.
					if (expander != null && expander.isCancelled())
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}

					if (playlist != null)
					{
						setStatus( PlaylistStatus.EXPANDED );

						// AudioService is notified first, then currentPlaylist is replaced and the
						// broadcast sent; the optional save runs afterwards on the same worker
						// thread.
						AudioService.onPlaylistExpanded( playlist );

						// Broadcast that it has finished expanding
						Intent broadcast = new Intent();
						broadcast.setAction( "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = playlist;
						broadcast.putExtra( "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						broadcastManager.sendBroadcast( broadcast );

						// Save expanded playlist
						if (save)
							savePlaylist( playlist, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ("com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.action.SAVE".equals( action ))
			{
				// Saves whatever playlist is current at the time this intent is handled.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra(
					"com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.FILENAME" ));
			}
			else if ("com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.action.CANCEL".equals( action ))
			{
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onHandleIntent would only see this request after the running
			// job ends; the intent still goes to super and later reaches onHandleIntent, where it
			// does nothing.
			if ("com.evrarex.swae.lee.aslamdev.Audioplayer_1612934070_a42287837c.PlaylistManager.action.CANCEL".equals( action ))
			{
				// Cancel loading and expanding
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop, which leads to onDestroy cancelling any remaining
				// loader or builder.
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

}
