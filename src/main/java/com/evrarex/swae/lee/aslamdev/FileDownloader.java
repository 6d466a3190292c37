/*
 * Fetches one URL per queued request with HttpURLConnection on the IntentService's single worker
 * thread, streaming the body into a temporary file that is renamed to TO_PATH only once the whole
 * body has arrived. A request reports through local broadcasts: DOWNLOADING, then PROGRESS per
 * buffer, then one of DOWNLOADED, CANCELLED or ERROR. A request cancelled before it starts reports
 * only CANCELLED. CANCEL requests share cancelledUris between onStartCommand on the main thread
 * and onHandleIntent on the worker, which is why that set is synchronized.
 */
package com.evrarex.swae.lee.aslamdev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URL per queued intent on the IntentService worker thread, first into the item's
 * temporary file, which becomes TO_PATH once it is complete. Results go out as local broadcasts
 * that carry FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME back.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action, broadcast and extra name is built from this prefix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.evrarex.swae.lee.sampleapp.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * URLs whose downloads are cancelled. A CANCEL adds its URL on the main thread at once, and
     * takes it out again when it reaches the worker itself, so it stops only the downloads of that
     * URL queued before it, running or waiting.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, ahead of the queue, so a CANCEL marks
     * its URL while an earlier download is still running; super still queues it so the worker can
     * clear the mark later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // When a CANCEL reaches the worker, every earlier request for this URL has been handled,
        // so the mark is dropped and later requests download normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        if (cancelledUris.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Writing goes here first, so a failed or cancelled download never leaves a partial file
        // at toPath.
        File tempFile = new File(AudioCacheMap.tempPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so list entries must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }

            // This is -1 when the server sends no length; the completeness check below is then
            // skipped.
            long total = connection.getContentLength();
            long progress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked once per buffer of up to 8192 bytes, so a cancel stops the copy
                    // after the current read returns.
                    if (cancelledUris.contains(fromUri)) break;
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = result("PROGRESS", intent);
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the loop, so a cancel that arrives after the last read still
            // discards the file instead of publishing it.
            if (cancelledUris.contains(fromUri)) {
                tempFile.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // A body cut short is an error: with total 1000 and progress 600 this throws, and the
            // catch deletes the temp file and sends ERROR.
            if (total >= 0 && progress < total) {
                throw new IOException("Connection closed after " + progress + " of " + total + " bytes");
            }
            File file = new File(toPath);
            // The old file is removed first because what renameTo does when the target exists
            // depends on the platform.
            if (file.exists()) file.delete();
            if (!tempFile.renameTo(file)) throw new IOException("Unable to move " + tempFile + " to " + toPath);

            Intent downloaded = result("DOWNLOADED", intent);
            // The autoplay flag and the caller's PendingIntent are passed on only with DOWNLOADED.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            tempFile.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The action is BROADCAST_PREFIX plus name, e.g. the ERROR broadcast; CATEGORY_DEFAULT is
     * added, so a receiver's IntentFilter must list that category to match.
     */
    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcastManager.sendBroadcast(result(name, request));
    }

    private void sendError(Intent request, String message) {
        Intent intent = result("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
