package com.evrarex.swae.lee.aslamdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents run one at a time on the IntentService worker thread, while onStartCommand and onDestroy
 * run on the main thread. That is why a cancel can reach a running load or expand, and why the
 * shared fields are volatile.
 */
public class Audioplayer_1612934787_7111bca3ed_PlaylistManager extends IntentService {
   
   
    /**
     * Static, so it outlives each service instance. Loads and expands replace it only on success,
     * so a failed operation keeps the previous playlist.
     */
    private static Playlist currentPlaylist; // The current playlist
   
   
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only in onStartCommand. Nothing here clears it, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled; // If the user has cancelled (stopped) the current load/expand operation.
    /**
     * Every change goes through updateStatus, which also writes it to shared preferences.
     * readStatus can therefore report it without a running instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The current status
   
    private LocalBroadcastManager broadcastManager;
   
    /*
     * These constants are for defining actions and extras in the
     * PlaylistManager's Intents.
     */
    private static final String ACTION_PREFIX =
            "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934787_7111bca3ed.PlaylistManager."; // The prefix for this class's actions
   
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // Load the playlist from storage
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // Expand the current playlist
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // Save the current playlist
   
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // Stop the load/expand operation
   
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast."; // The prefix for this class's broadcasts
   
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; // The playlist isn't loaded for some reason
   
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED"; // The playlist has been loaded
   
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED"; // The playlist has been saved
   
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; // The playlist has been expanded
   
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // An error occurred
   
    private static final String EXTRA_PREFIX = "com.evrarex.swae.lee.aslamdev.PlaylistManager."; // The prefix for this class's extras
   
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; // The status
   
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; // The name of a file
   
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; // The playlist's ID
   
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // The maximum age of a saved playlist
   
   
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; // True if the playlist will be saved after being expanded
   
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; // The file list resource ID
   
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID"; // The audio title list resource ID
   
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; // The audio description list resource ID
   
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; // The track type list resource ID
   
   
    public Audioplayer_1612934787_7111bca3ed_PlaylistManager() {
        super("Audioplayer_1612934787_7111bca3ed_PlaylistManager");
    }
   
   
    /*
     * This code searches through the shared preferences to get the previous status
     * saved for the given context.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
       
        // This preferences name and the "STATUS" key must match persistStatus and updateStatus, or
        // the status written there is never found.
        sharedPreferences = wrapper.getSharedPreferences(
                "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934787_7111bca3ed.PlaylistManager", Context.MODE_PRIVATE);
       
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant breaks values already stored under the old name.
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }//end if
       
        return result;
    }
   
   
    /*
     * Returns true if the persisted status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
   
   
    /*
     * Returns true if the persisted status says a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING);
    }
   
   
    /*
     * Returns true if the persisted status says a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING);
    }
   
   
    /*
     * This method returns the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
   
   
    /*
     * This method returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
   
   
    /*
     * This method sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
   
    /*
     * This method saves the status. The playlist's loading or expanding status is persisted in the
     * shared preferences, so we can tell if a playlist is loading or expanding when the user
     * requests that is is loaded or expanded.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
       
        sharedPreferences = getSharedPreferences(
                "com.evrarex.swae.lee.aslamdev.Audioplayer_1612934787_7111bca3ed.PlaylistManager", Context.MODE_PRIVATE);
       
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after updateStatus
                // returns sees the new value.
                editor.commit();
            }//end if
        }//end if
    }
   
   
    /*
     * This method broadcasts an Intent to indicate that a playlist has been saved. It is defined so
     * it can be called by savePlaylist().
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
       
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
       
        broadcastManager.sendBroadcast(intent);
    }
   
   
    /*
     * This method broadcasts an Intent to indicate that an error has occurred. It is defined so it
     * can be called by onHandleIntent() and savePlaylist().
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent;
       
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which phase failed from the current status. Callers must call
        // updateStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }//end if
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }//end if
       
        broadcastManager.sendBroadcast(intent);
    }
   
   
    /*
     * This method updates the status and persists it in the shared preferences.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", status);
    }
   
   
    /*
     * This method creates the Intent used to call the PlaylistManager to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
       
        intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612934787_7111bca3ed_PlaylistManager.class);
       
        intent.putExtra(EXTRA_FILENAME, filename);
       
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use its 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
       
        return intent;
    }
   
   
    /*
     * This method loads a playlist from the given file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist;
        long now, lastModified;
       
       
        playlist = null;
        /*
         * Start with a new playlist loader.
         */
        loader = new Playlist.PlaylistLoader();
       
        try {
            // The time is taken before the load, so the time spent reading does not add to the
            // file's age.
            now = System.currentTimeMillis();
           
            /*
             * Load the given file.
             */
            loader.load(this, filename);
           
            /*
             * If the load was cancelled or failed, don't continue.
             */
            if ((loader.isCancelled()) || (loader.hasError())) {
                // An error sets ERROR_LOADING; a cancel keeps LOADING until the cancel check in
                // onHandleIntent sets CANCELLED_LOADING.
                if (loader.hasError()) updateStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }//end if
           
            /*
             * Check if the saved playlist is too old.
             */
            lastModified = loader.lastModified;
            if (maxAgeMillisecs > 0L) {
                // A modification time in the future also counts as stale. For example, with
                // 86400000 ms (24 h) allowed, a file written 25 h ago gives 90000000 > 86400000,
                // so the status becomes STALE.
                if ((now-lastModified < 0L) || (now-lastModified > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
            }//end if
           
            /*
             * Create a playlist from the loaded data.
             */
            playlist = loader.toPlaylist(this);
           
            /*
             * We successfully loaded the playlist.
             */
            updateStatus(PlaylistStatus.FRESH);
           
            /*
             * Update the AudioService with the loaded playlist.
             */
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fileNotFound) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first or
            // it would never run.
            playlist = null;
            updateStatus(PlaylistStatus.NOT_FOUND);
           
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
       
        return playlist;
    }
   
   
    /*
     * This is where we allocate a broadcastManager to send Intents to any receivers registered to
     * receive them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
       
        // Broadcasts stay inside this app's process. Receivers must register with
        // LocalBroadcastManager, not with the Context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
   
   
    /*
     * Stops a running load (unless saving) or expand operation when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; only load and expand work is aborted here.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isWaiting())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT; // Kill it dead
            }//end if
        }//end if
       
        if ((builder != null) && (builder.isRunning() || builder.isWaiting())) {
            builder.cancel();
        }//end if
       
        super.onDestroy();
    }
   
   
    /*
     * This is where the playlist is loaded, expanded or saved.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }//end if
       
        final String action = intent.getAction();
       
       
        /*
         * If we should load the file with the given name.
         */
        if (ACTION_LOAD.equals(action)) {
           
            Playlist playlist;
            String filename;
            long maxAgeMillisecs;
           
            // LOADING is stored before anything else, so isLoadingOrExpanding reports true for the
            // whole operation.
            updateStatus(PlaylistStatus.LOADING);
           
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 h = 24 * 60 * 60 * 1000 = 86400000 ms. This applies only when the extra is
            // absent.
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default to 24 hours.
           
            // A null or empty name fails with ERROR_LOADING without creating a loader.
            if ((filename != null) && !"".equals(filename)) {
                /*
                 * Load the playlist from the given file.
                 */
                playlist = loadPlaylist(filename, maxAgeMillisecs);
               
               
                // Checked after the load, because a cancel arrives on the main thread while
                // loadPlaylist runs.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }//end if
               
               
                if (playlist != null) {
                    Intent broadcast;
                   
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers reading
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast;
                   
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }//end if
            } else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }//end if
           
        /*
         * If we should expand the current playlist.
         */
        } else if (ACTION_EXPAND.equals(action)) {
            int filesResID;
            int titlesResID;
            int descriptionsResID;
            int trackTypesResID;
           
            String[] audioFiles;
            String[] audioTitles;
            String[] audioDescriptions;
            String[] trackTypes;
           
            String filename;
           
            boolean saveAfter;
           
            Resources resources;
            Playlist source;
            Playlist playlist;
           
            updateStatus(PlaylistStatus.EXPANDING);
           
            /*
             * Retrieve the current playlist.
             */
            source = currentPlaylist;
           
            if (source == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }//end if
           
            // Captured before building, so the error broadcasts below still name the source
            // playlist.
            final String playlistID = source.id;
           
            /*
             * Retrieve the intent's extras.
             */
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
           
            saveAfter = false;
            // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfter = true;
            }//end if
           
            playlist = null;
           
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                resources = getResources();
                if (resources != null) {
                    // The builder takes the source's ID and title, and the fields copied below
                    // keep the source's root, extension, artwork and sort order.
                    builder = new Playlist.PlaylistBuilder(source.id, source.title);
                    if (builder != null) {
                        audioFiles = resources.getStringArray(filesResID);
                        audioTitles = resources.getStringArray(titlesResID);
                        audioDescriptions = resources.getStringArray(descriptionsResID);
                        trackTypes = resources.getStringArray(trackTypesResID);
                       
                        builder.filesRoot = source.filesRoot;
                        builder.fileExtension = source.fileExtension;
                        builder.artwork = source.artwork;
                        builder.sortOrder = source.sortOrder;
                       
                        playlist = builder.addTracks(audioFiles, audioTitles, audioDescriptions,
                                trackTypes).build();
                    }//end if
                }//end if
            }//end if
           
            // onStartCommand may call builder.cancel() while build runs on this thread, so
            // cancellation is checked after building.
            if ((builder != null) && (builder.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }//end if
           
            if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
               
                /*
                 * Update the AudioService with the playlist that was expanded.
                 */
                AudioService.onPlaylistExpanded(playlist);
               
                Intent broadcast;
               
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Like AudioService above, currentPlaylist takes the expanded playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                // The save runs on this same worker thread, so the status moves EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(playlist, filename);
                }//end if
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }//end if
           
        /*
         * If we should save the current playlist.
         */
        } else if (ACTION_SAVE.equals(action)) {
            String filename;
           
            updateStatus(PlaylistStatus.SAVING);
           
            /*
             * Save the playlist to the given file.
             */
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // currentPlaylist may be null here; savePlaylist reports that as ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
           
        /*
         * Cancelling is handled in onStartCommand().
         */
        } else if (ACTION_CANCEL.equals(action)) {
           
        }//end if
    }
   
   
    /*
     * This method saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails before any loader is created.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }//end if
       
        updateStatus(PlaylistStatus.SAVING);
       
        /*
         * Start with a new playlist loader.
         */
        loader = new Playlist.PlaylistLoader(playlist);
       
        try {
            /*
             * Write the playlist to the given file.
             */
            loader.save(this, filename);
            // The status is updated before the broadcast, so receivers calling readStatus see
            // SAVED.
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            // Nothing we can do.
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
   
   
    /*
     * Handles the cancel action as soon as it arrives. It sets a cancelled flag and stops the
     * running load/expand operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other intents are queued for onHandleIntent as usual. The cancel is also passed to super
        // and reaches onHandleIntent, where its branch does nothing.
        if ((intent == null) || !ACTION_CANCEL.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }//end if
       
        // Runs on the main thread, possibly while the worker is in the middle of a load or expand.
        cancelled = true;
       
        if (loader != null) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT; // Kill it dead
        }//end if
       
        if (builder != null) {
            builder.cancel();
        }//end if
       
        // stopSelf without a start ID stops the service even with intents still queued. onDestroy
        // then quits the worker's looper, so those intents are not handled.
        stopSelf();
       
        return super.onStartCommand(intent, flags, startId);
    }
}
