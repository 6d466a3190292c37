/*
 * Runs an Android service that keeps a map of audio URLs to local files, starts downloads, and
 * saves, loads and merges that map through helper services, reporting outcomes as local
 * broadcasts. Work goes out as service intents to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and results come back to four receivers registered in
 * onCreate. Those receivers update currentCache and re-broadcast the results under the AudioCache
 * action names. Shared fields tie the steps together: currentFileName tags each download,
 * savingFileName and loadingFileName match results to requests, and activeDownloads with
 * pendingDownloads decide when to save and drop the foreground notification. A static registry
 * maps file names to cache maps so that a map being saved or loaded can be found by name.
 */
package com.evrarex.swae.lee.aslamdev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evrarex.swae.lee.aslamdev.AudioCacheMap.DeleteListener;
import com.evrarex.swae.lee.aslamdev.CacheItem.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a bound service, through AudioCacheApi and LocalServiceBinder, and as a started
 * service, through onStartCommand. Both paths act on the same currentCache, so item calls see the
 * same state whichever way they arrive.
 */
public class AudioCacheService extends Service implements AudioCacheApi  {
    /**
     * The map that every item call and download result acts on. switchCache or a merge-and-delete
     * load replace it, and onDestroy sets it to null, which is why the API methods at the end
     * check it first.
     */
    private AudioCacheMap currentCache;
    /**
     * Assigned in onCreate. Every send method and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the save in flight, or "". startSaver refuses a second save of the same name until a
     * saver broadcast for that name resets this to "".
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or "". loadFile skips a repeat request for it, and the
     * loader receiver only reports CANCELLED, FILE_NOT_FOUND and ERROR results whose name matches
     * it.
     */
    private String loadingFileName;
    /**
     * Name under which currentCache is saved; "" until switchFile runs. Downloads stamp this name
     * on their intents, so the downloader receiver can tell whether a result belongs to the
     * current cache.
     */
    private String currentFileName = "";
    /**
     * When non-empty, each saver outcome for the current save goes on to load this name and then
     * clears it.
     */
    private String pendingFileName = "";
    /**
     * Compared with lastSaveTime by hasChanges. It is stamped when the map reports a status change
     * and when a load succeeds. Example: a change at 5000 ms after a save at 4000 ms makes
     * hasChanges true.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of downloads still counted against the foreground notification. It is clamped so it
     * never goes below zero.
     */
    private int activeDownloads;
    /**
     * URLs started by download or reported as DOWNLOADING. The field is set back to null rather
     * than left as an empty set, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and reused, so progress updates refresh the same notification instead of building
     * a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Static, so it outlives a single service instance. It is created lazily on the first
     * registerCache and is a ConcurrentHashMap, so lookups from other components do not need extra
     * locking.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    private void showForegroundNotice(Notification notification) {
        // Every call counts one more active download. Only the terminal results (DOWNLOADED,
        // CANCELLED, ERROR and the updater results) take it down. When it reaches zero, the cache
        // is saved and the notification is removed. download calls this only for a download it
        // actually starts.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity given to each AudioCacheMap this service creates: in the constructor, in onCreate
     * and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry for that name, so passing
     * null unregisters it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();
        if (cache != null)
            cachesByName.put(fileName, cache);
        else
            cachesByName.remove(fileName);
    }

    /**
     * Returns null for an empty name, for a name with no entry, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cachesByName == null) return null;
        return cachesByName.get(fileName);
    }

    /**
     * Stores the boolean key "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. preloadFile reads the same key and skips merge loads for names marked this way.
     * apply writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Passed into each map this service creates. On success it broadcasts DELETED with the key and
     * path. On failure it broadcasts ERROR with the localized unable_to_delete_file message, which
     * includes the path.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if(success) {
                sendDeleted(key, path);
                return;
            }

            String errorMessage = getString(R.string.unable_to_delete_file, path);
            sendError(key, errorMessage);
        }
    };

    /**
     * When set, it is told of each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalStatusListener;

    /**
     * Stamping lastChangeTime here is what lets hasChanges, and therefore saveCurrentCache and
     * ONLY_IF_CHANGED saves, notice that the map changed after the last save.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, DownloadState status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatus(key, status);
            if(externalStatusListener != null) externalStatusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Handles FileDownloader broadcasts. A result acts on currentCache only when it was tagged
     * with currentFileName or its URL is already in the current map; other results are ignored,
     * except that DOWNLOADED is also forwarded to the cache file named in the broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as not current, so such a result is handled only if
            // the URL is already in the map.
            boolean isCurrent = (filename != null && filename.equals(currentFileName));

            // DOWNLOADING marks the item and records it as pending, so later terminal results for
            // it count against activeDownloads. It does not raise activeDownloads itself.
            if("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || currentCache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH");
                        currentCache.setStatus(fromUri, DownloadState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        sendDownloading(fromUri, path);
                    }
                }
            }

            if ("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || currentCache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH");
                        // The item is flagged as cached before its status becomes DOWNLOADED, so
                        // anything reacting to the status change already sees it cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, DownloadState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evrarex.swae.lee.sampleapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is swallowed, so the bookkeeping
                                    // below still runs when the autoplay target is gone.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) { }
                            }
                        }

                        // Worked out before the URL leaves pendingDownloads below, because
                        // removing it first would make isPending false for every result. A result
                        // tagged with another cache file that this service never tracked leaves
                        // activeDownloads alone.
                        boolean orphan = (!isCurrent && ! isPending(fromUri));

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        sendDownloaded(fromUri, path);

                        if(!orphan) {
                            activeDownloads--;
                            // When the last counted download ends, the map is saved if it changed
                            // and the foreground notification is removed. The clamp to zero
                            // absorbs extra terminal broadcasts.
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // If this wasn't from the active audio cache, add it to that cache
                    if (! isCurrent) {
                        // This forwarding runs even when the block above already updated the
                        // current map. It sends the original extras plus the file name, key and
                        // path to AudioCacheUpdater, and the updater's outcome returns to
                        // AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH");
                        if(filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.evrarex.swae.lee.sampleapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.PATH", path);

                            // On API 26 and later ContextCompat uses startForegroundService, which
                            // requires the started service to call startForeground promptly; on
                            // earlier versions it falls back to startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // PROGRESS only refreshes the notification; it changes nothing in the map.
            if("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || currentCache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.evrarex.swae.lee.sampleapp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.evrarex.swae.lee.sampleapp.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH");
                        // The notification shows just the file name. Example:
                        // "/data/audio/track.mp3" becomes "track.mp3". A path with no '/' is
                        // searched for '\\', a path with neither is shown whole, and a null path
                        // shows "".
                        String contentText = "";
                        if(path != null) {
                            contentText = path;
                            int slashNdx = contentText.lastIndexOf('/');
                            if(slashNdx < 0) slashNdx = contentText.lastIndexOf('\\');
                            if(slashNdx >= 0) {
                                contentText = contentText.substring(slashNdx + 1);
                            }
                        }

                        // A missing TOTAL_BYTES or PROGRESS_BYTES extra reads as 0. The final
                        // false asks for a determinate bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progress, false)
                                .build();
                        // Using the same id that startForeground used replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Unlike DOWNLOADED, a cancel sends no result broadcast of its own. Listeners learn of
            // it only through the CANCELLED status change.
            if ("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, DownloadState.CANCELLED);

                        // Here the URL leaves pendingDownloads only for non-orphans, and the
                        // counting works the same way as for DOWNLOADED.
                        boolean orphan = (!isCurrent && ! isPending(fromUri));

                        if(!orphan) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, DownloadState.ERROR);
                        String errorMessage = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.ERROR_MESSAGE");
                        // With a message, ERROR carries the URL and that text. Without one, the
                        // no-argument sendError sends an empty FILE extra and no message.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            sendError(fromUri, errorMessage);
                        }
                        else {
                            sendError();
                        }
                        boolean orphan = (!isCurrent && ! isPending(fromUri));

                        if(!orphan) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Only broadcasts whose FILENAME equals savingFileName are handled, so results of older or
     * other saves are dropped. Only SAVED moves lastSaveTime forward. After CANCELLED or ERROR,
     * hasChanges stays true, so the next saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evrarex.swae.lee.sampleapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // Stamped when the result arrives, so hasChanges reads false until the next
                    // status change or load.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        // The queued load starts only now that the save has finished.
                        // pendingFileName is cleared afterwards, although loadFile already clears
                        // it when the names match.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.evrarex.swae.lee.sampleapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    sendCancelled(filename);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.evrarex.swae.lee.sampleapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles two kinds of load: plain loads started by loadFile, which set loadingFileName, and
     * merge-and-delete preloads started by preloadFile, which carry MERGE_AND_DELETE and never set
     * it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evrarex.swae.lee.sampleapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean success = false;
                    // For a merge, the map registered under the loaded name is used. If no map is
                    // registered, or the name is the current one, nothing changes and no LOADED
                    // broadcast is sent.
                    if(intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.MERGE_AND_DELETE", false)) {
                        if(filename != null && filename.length() > 0) {
                            if(! filename.equals(currentFileName)) {
                                AudioCacheMap cache = AudioCacheService.getCache(filename);
                                if(cache != null) {
                                    // If the cache is already in memory, set up the listener to send deletion messages
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = internalStatusListener;
                                    // The loaded map absorbs the current entries and then becomes
                                    // currentCache under currentFileName. In effect the preloaded
                                    // file's items carry on under the current name.
                                    if(cache != currentCache && currentCache != null) cache.merge(currentCache);
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);

                                    // getFileStreamPath points into the app's private files
                                    // directory. The delete runs as a task and its result is
                                    // ignored.
                                    File loadedCache = getFileStreamPath(filename);
                                    String cachePath = loadedCache.getAbsolutePath();
                                    if(loadedCache.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                            }
                                        });
                                        task.execute(cachePath);
                                    }
                                    // Flagging the name stops preloadFile from trying it again,
                                    // and removing the registry entry leaves the merged map
                                    // reachable only under currentFileName.
                                    markNotFound(AudioCacheService.this, filename);
                                    if(cachesByName != null) {
                                        cachesByName.remove(filename);
                                    }
                                    success = true;
                                }
                            }
                        }
                    }
                    else {
                        // A plain load counts only while its name is still current, so a load that
                        // finishes after a switch to another file is ignored. switchCache makes
                        // the map registered under the name current. If nothing is registered, its
                        // loadFile call does nothing, because loadingFileName still equals the
                        // name at this point.
                        if(filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if(filename.equals(pendingFileName)) pendingFileName = "";
                            success = true;
                        }
                    }

                    if(success) {
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        // Merge loads never set loadingFileName, so it is left alone for them.
                        // Clearing it here would drop the record of a plain load still in flight.
                        if(! intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.MERGE_AND_DELETE", false)) {
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            // Only the tracked plain load is reported as cancelled; merge loads fall through
            // silently unless their name happens to match.
            if ("com.evrarex.swae.lee.sampleapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    sendCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if("com.evrarex.swae.lee.sampleapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
                // A missing file during a merge marks the name so that preloadFile skips it from
                // then on. For a plain load the tracked request is reported as a generic error.
                if(intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.evrarex.swae.lee.sampleapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
                // Errors in merge loads are not reported; only the tracked plain load produces an
                // ERROR broadcast.
                if(! intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives the outcome of the SET_DOWNLOADED updates that FileDownloaderReceiver forwards for
     * results tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evrarex.swae.lee.sampleapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.PATH");
                    if (intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evrarex.swae.lee.sampleapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) { }
                        }
                    }

                    // If FileDownloaderReceiver already handled the same URL through the current
                    // map, it removed the URL from pendingDownloads and lowered the count, so here
                    // the URL is an orphan and no second decrement happens. Example: a download
                    // starts under "a", the user switches to "b", and "b" lacks the URL; then only
                    // this branch lowers activeDownloads.
                    boolean orphan = (! isPending(key));

                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // DOWNLOADED is broadcast in both branches; only a tracked download also
                    // lowers the count and may trigger the save and the notification removal.
                    if(!orphan) {
                        sendDownloaded(key, path);

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloaded(key, path);
                    }
                }
                return;
            }

            // An updater cancel or error sends no broadcast. It only releases a tracked URL from
            // the count, with the same clamp and save-on-zero as elsewhere.
            if("com.evrarex.swae.lee.sampleapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.evrarex.swae.lee.sampleapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Field initializers run before the rest of the constructor body, so deleteListener is already
     * set when it is handed to the first map. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalServiceBinder wrapping this instance, which serves in-process
        // clients.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From API 26 on, notifications need a channel. The "audio_cache" id must match the one
        // used in getNotificationBuilder. The channel uses low importance and is hidden on the
        // lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the AudioCacheMap.EMPTY placeholder with a real one. The status
        // listener is attached here because the constructor only passed the delete listener.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = internalStatusListener;

        // Each receiver is created and registered only once per instance. LocalBroadcastManager
        // delivers only broadcasts sent inside this process. Adding the DEFAULT category lets
        // broadcasts that carry that category still match the filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evrarex.swae.lee.sampleapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrarex.swae.lee.sampleapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evrarex.swae.lee.sampleapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evrarex.swae.lee.sampleapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The save and load trackers are reset together with their receivers, so a fresh
            // registration starts with nothing in flight.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrarex.swae.lee.sampleapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evrarex.swae.lee.sampleapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evrarex.swae.lee.sampleapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evrarex.swae.lee.sampleapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrarex.swae.lee.sampleapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evrarex.swae.lee.sampleapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evrarex.swae.lee.sampleapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can act on the map while the service
        // tears it down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs before the map is detached. Its SAVED broadcast is no longer
        // received because the saver receiver is already gone.
        saveCurrentCache();
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // The caches that switchFile left registered under their old names are detached too.
        if(cachesByName != null) {
            for(AudioCacheMap cache : cachesByName.values()) {
                if(cache.statusListener == internalStatusListener) cache.statusListener = null;
                if(cache.deleteListener == deleteListener) cache.deleteListener = null;
            }
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action and calls intent.getAction() without a null check. Because
     * the method returns START_NOT_STICKY, the system does not restart the service after a kill
     * unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only ensures that the service is created and running; it does nothing more.
        if(action.equals("com.evrarex.swae.lee.sampleapp.AudioCache.action.START")) {
        }

        else if(action.equals("com.evrarex.swae.lee.sampleapp.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaver
            // ignores the empty name and nothing is saved.
            if((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped while hasChanges is false. Without it,
            // the save always goes ahead.
            if(! intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveFile(name);
            }
        }

        else if(action.equals("com.evrarex.swae.lee.sampleapp.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME");
            if((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            loadFile(name);
        }

        else if(action.equals("com.evrarex.swae.lee.sampleapp.AudioCache.action.SET_ITEM")) {
            // STATUS must be the exact name of a DownloadState constant. Enum.valueOf throws
            // IllegalArgumentException for any other text and NullPointerException when the extra
            // is missing.
            setItemStatus(intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI"),
                    DownloadState.valueOf(intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.STATUS")));
        }

        else if(action.equals("com.evrarex.swae.lee.sampleapp.AudioCache.action.DOWNLOAD")) {
            // Mirrors download's parameters. The boolean result is dropped because a started
            // command has no caller to receive it.
            download(intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.evrarex.swae.lee.sampleapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.evrarex.swae.lee.sampleapp.extra.AUTOPLAY_INTENT"));
        }

        else if(action.equals("com.evrarex.swae.lee.sampleapp.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    private void saveCurrentCache() {
        // Nothing is written when no change has happened since the last successful save. With an
        // empty currentFileName, startSaver ignores the request.
        if(hasChanges()) {
            saveFile(currentFileName);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    final void loadFile(String filename) {
        // A request for the name already loading is skipped. loadingFileName is set before the
        // loader starts, so its broadcasts are recognised. The loader is started with plain
        // startService, not as a foreground service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            // A direct load of the queued name satisfies the queue, so it is cleared to avoid
            // loading the same file twice.
            if(filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    @Override
    public final void preloadFile(String filename) {
        // filename must be non-null. An empty name, a name marked not-found, or the current name
        // starts nothing. Otherwise the loader runs with MERGE_AND_DELETE, and the receiver folds
        // that file into the current map and deletes the file.
        if(filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) notFound = prefs.getBoolean("notfound_" + filename, notFound);

            if(! notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME", filename);
                intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no map registered under the name, an empty map is registered, becomes current, and is
     * filled by a load. With a map already in memory, it gets this service's listeners and, when
     * mergeNewCache is true, absorbs the current entries before replacing them.
     */
    private void switchCache(String filename, boolean mergeNewCache) {
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = internalStatusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        }
        else {
            // If the cache is already in memory, set up the listener to send deletion messages
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;
            if(mergeNewCache && currentCache != null && cache != currentCache) cache.merge(currentCache);
            currentCache = cache;
        }
        // Set in both branches after the map is chosen, so downloads started from now on are
        // tagged with the new name.
        currentFileName = filename;
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // An empty name, a null map, or a save of the same name still in flight starts nothing.
        // The intent carries only the name, so the map is registered under it first, which makes
        // it reachable through getCache.
        if (filename != null && filename.length() > 0 && cache != null && ! filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME", filename);
            savingFileName = filename;
            // savingFileName is set before the saver starts, so the saver receiver can match the
            // result.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private boolean hasChanges() {
        // Changed means the last status change or load is newer than the last confirmed save. Both
        // times start at 0, so a fresh instance reports no changes.
        if(lastChangeTime > lastSaveTime) return true;
        return false;
    }

    /**
     * Every outgoing broadcast carries the DEFAULT category and is sent locally through
     * broadcastManager, so only receivers in this process get it.
     */
    void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void sendDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI", key);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI", key);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI", key);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key travels in the FILE extra, not FROM_URI, and the status travels as the enum
     * constant's name.
     */
    void sendStatus(String key, DownloadState status) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.STATUS", status.name());
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This variant carries no message and an empty FILE extra, for failures that have no
     * particular item.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Item errors carry the key in FILE, the same extra sendStatus uses, and the text in
     * ERROR_MESSAGE.
     */
    void sendError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String url) {
        // Returns false for a null URL and while no download is tracked.
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    private void addPendingDownload(String url) {
        // The set is created lazily; adding a URL that is already present leaves the set
        // unchanged.
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // setOnlyAlertOnce keeps frequent progress updates from alerting again, and setOngoing
            // stops the user from swiping the notification away while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final void setItemStatus(String key, DownloadState status) {
        // Item setters do nothing after onDestroy has cleared currentCache.
        if(currentCache != null) currentCache.setStatus(key, status);
    }

    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if(currentCache != null) currentCache.setCached(key, pinned);
    }

    @Override
    public final void setItemProgress(String key, int progress, DownloadState status) {
        if(currentCache != null) currentCache.setProgress(key, progress, status);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if(currentCache != null) currentCache.setProgress(key, progress);
    }

    @Override
    public final void switchFile(String filename) {
        // filename must be non-null, and the same name returns at once. From an unnamed cache, the
        // new file absorbs the unnamed entries. From a named cache, the old map stays registered
        // and is saved under its name, then the new file is switched in without merging.
        if(filename.length() > 0) {
            if(currentCache != null) {
                if(filename.equals(currentFileName)) return;

                if(currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                saveFile(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already being downloaded returns true before any other check, so repeat requests
        // neither restart the download nor count it twice.
        if(isPending(url)) return true;

        if(currentCache == null || url == null || url.length() <= 0) {
            return false;
        }

        // Without overwrite, a cached item whose file still exists is only reset to READY and
        // announced as ALREADY_IN_CACHE. If the file has gone, the method falls through and
        // downloads it again.
        if(! overwrite) {
            if(currentCache.isCached(url)) {
                String path = currentCache.getPath(url);
                File pathFile = new File(path);
                if(pathFile.exists()) {
                    currentCache.setStatus(url, DownloadState.READY);
                    sendAlreadyInCache(url, path);
                    return true;
                }
            }
        }

        // Returns false with nothing changed while offline, so a queued status is never left
        // behind for a download that did not start.
        if (!ConnectivityUtils.isAvailable()) {
            return false;
        }

        currentCache.setStatus(url, DownloadState.QUEUED);

        File directory = new File(currentCache.getDirectory());
        // The mkdirs result is ignored; a directory that already exists works just as well.
        directory.mkdirs();

        // The generated path is stored in the map first, and TO_PATH then reads it back with
        // getPath, so the downloader writes where the map expects the file.
        String tempPath = currentCache.generatePath(url);
        currentCache.setPath(url, tempPath);

        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI", url);
        downloadIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH", currentCache.getPath(url));
        downloadIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        // overwrite here only decides whether the cache check above is skipped; the downloader is
        // always sent OVERWRITE false.
        downloadIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.OVERWRITE", false);

        ArrayList<String> blockedMimeTypes = new ArrayList<>();
        // Responses typed text/html are listed as unacceptable, so the downloader can reject a web
        // page returned in place of audio.
        blockedMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.evrarex.swae.lee.sampleapp.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);

        // The count and notification come first and the URL joins pendingDownloads last, so a
        // repeat call made after this returns sees it as pending.
        showForegroundNotice(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);
        addPendingDownload(url);

        return true;
    }

    public final boolean queueDownload(String url) {
        // A plain background download: no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    private void sendAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evrarex.swae.lee.sampleapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI", key);
        intent.putExtra("com.evrarex.swae.lee.sampleapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void cancelDownload(String url) {
        // Returns quietly for a missing map or an empty URL.
        if(currentCache == null) return;
        if(url == null || url.length() <= 0) return;

        DownloadState status = currentCache.getStatus(url);
        // A cancel is sent only for QUEUED or DOWNLOADING items. No local state changes here; the
        // downloader's CANCELLED broadcast updates the map and the counts.
        if(status == DownloadState.QUEUED || status == DownloadState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.evrarex.swae.lee.sampleapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.FROM_URI", url);
            cancelIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.evrarex.swae.lee.sampleapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    @Override
    public final boolean deleteItem(final String key) {
        // Returns false with nothing done when there is no map, no key, no connectivity, or the
        // item is not cached.
        if(currentCache == null) return false;
        if(key == null || key.length() <= 0) return false;
        if(!ConnectivityUtils.isAvailable()) return false;

        if(!currentCache.isCached(key)) return false;

        final String path = currentCache.getPath(key);
        // A cached item with an empty path still returns true, although nothing is removed or
        // changed.
        if(path != null && path.length() > 0) {
            final File file = new File(path);
            if(file.exists()) {
                // The delete runs as a task. Its callback, not this method's return value, reports
                // the outcome: on success the item is uncached and reset to READY and DELETED is
                // broadcast; on failure ERROR carries the path.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if(success) {
                            currentCache.setCached(key, false);
                            currentCache.setStatus(key, DownloadState.READY);
                            sendDeleted(key, path);
                            return;
                        }
                        sendError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                });
                task.execute(path);
            }
            else {
                // The file is already gone, so the map is corrected at once and no DELETED
                // broadcast is sent.
                currentCache.setCached(key, false);
                currentCache.setStatus(key, DownloadState.READY);
            }
        }

        return true;
    }

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy the getters return neutral values: CacheItem.empty(), false or "".
        if(currentCache == null) return CacheItem.empty();
        return currentCache.getItem(key);
    }

    @Override
    public final boolean hasItem(String key) {
        if(currentCache == null) return false;
        return currentCache.hasItem(key);
    }

    @Override
    public final boolean isItemCached(String key) {
        if(currentCache == null) return false;
        return currentCache.isCached(key);
    }

    @Override
    public final String getItemPath(String key) {
        if(currentCache == null) return "";
        return currentCache.getPath(key);
    }

    @Override
    public final String getItemTempPath(String key) {
        if(currentCache == null) return "";
        return currentCache.getTempPath(key);
    }

    @Override
    public final String getCacheDirectory() {
        if(currentCache == null) return "";
        return currentCache.getDirectory();
    }
}
