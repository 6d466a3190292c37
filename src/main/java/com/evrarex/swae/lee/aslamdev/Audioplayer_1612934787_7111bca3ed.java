/*
 * Drives the playlist screen and the per-track info dialog. onCreate listens for the playlist
 * manager's local broadcasts and asks it to load PLAYLIST_FILENAME. A NOT_LOADED reply triggers
 * expandBundledTracks, and the other registered replies refresh the adapter from the manager's
 * current playlist. Tapping a row calls showTrackInfo, which shows progress dialog 3, starts a
 * TrackFetcher and arms a timeout on the main-thread handler. handleTrackResult, called from the
 * fetch thread, hands the outcome to the UI thread. The fetcher and the pending timeout are shared
 * state that each path cancels or releases before reuse.
 */
package com.evrarex.swae.lee.aslamdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the current playlist's tracks, and a tapped track's info in dialog 2, with
 * progress dialog 3 while its tags are read. On first run the playlist is expanded from the bundled
 * arrays and saved.
 */
public class Audioplayer_1612934787_7111bca3ed extends Activity {
    private static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * 15000 ms: if nothing cancels the timeout within 15 seconds of startTrackFetch,
     * onTrackInfoTimeout runs.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;
    /**
     * The FILENAME and SAVE_AFTER_EXPANDING keys are built from this prefix by hand, while the
     * resource-id extras use the manager's constants.
     */
    private static final String EXTRA_PREFIX = "com.evrarex.swae.lee.aslamdev.PlaylistManager.";
    private static final String BROADCAST_PREFIX =
            Audioplayer_1612934787_7111bca3ed_PlaylistManager.getActionPrefix() + "broadcast.";

    String fetchErrorMessage;
    /**
     * The info strings start empty, so dialog 2 never formats null before a fetch fills them.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    boolean showingTrackInfo;

    /**
     * The no-argument Handler binds to the looper of the thread building the Activity, so the
     * timeout runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Volatile because the UI thread sets it and handleTrackResult's failure branch clears it from
     * the fetch thread.
     */
    private volatile TrackFetcher trackFetcher;
    private View trackInfoView;
    private final TrackAdapter adapter = new TrackAdapter(this);

    /**
     * A single instance, so removeCallbacks can cancel exactly this posting.
     */
    private final Runnable trackInfoTimeout = new Runnable() {
        @Override
        public void run() {
            onTrackInfoTimeout();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED leads to expansion; LOADED and EXPANDED both just reload the list.
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledTracks();
            } else {
                adapter.setTracks(Audioplayer_1612934787_7111bca3ed_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        // A one-column grid, so the tracks form a single list.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        // The receiver is registered before the load service starts, so it is already listening
        // when the service replies.
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Each creation of the activity sends a fresh load request.
        startService(Audioplayer_1612934787_7111bca3ed_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling first keep playlist broadcasts and the timeout from
        // reaching the activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelTrackInfoTimeout(this);
        releaseTrackFetcher(this);
        super.onDestroy();
    }

    /**
     * No playlist is saved yet: the bundled arrays become the current playlist's tracks, saved
     * after expanding.
     */
    private void expandBundledTracks() {
        // The current playlist is replaced by this empty sample before the EXPAND request is sent.
        Playlist.PlaylistBuilder source = new Playlist.PlaylistBuilder("sample", getString(R.string.playlist_title));
        source.filesRoot = getFilesDir().getAbsolutePath() + "/";
        source.fileExtension = ".mp3";
        Audioplayer_1612934787_7111bca3ed_PlaylistManager.setCurrentPlaylist(source.build());

        Intent intent = new Intent(Audioplayer_1612934787_7111bca3ed_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1612934787_7111bca3ed_PlaylistManager.class);
        // The four arrays are passed as resource ids, not as their contents.
        intent.putExtra(Audioplayer_1612934787_7111bca3ed_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1612934787_7111bca3ed_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1612934787_7111bca3ed_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1612934787_7111bca3ed_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", PLAYLIST_FILENAME);
        // Saving uses the same PLAYLIST_FILENAME that onCreate asks to load.
        intent.putExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A track was tapped.
     */
    void showTrackInfo(AudioItem item) {
        // Cleared so that an error text from an earlier fetch does not carry over to this track.
        fetchErrorMessage = null;
        startTrackFetch(item, new AudioplayerFetchListener(this, item));
    }

    final void startTrackFetch(AudioItem item, TrackFetcher.FetchListener listener) {
        // Cancelling and releasing first means a second tap replaces the running fetch, and the
        // old timeout cannot fire during the new one.
        cancelTrackInfoTimeout(this);
        releaseTrackFetcher(this);
        showDialog(3);
        trackFetcher = new TrackFetcher(item, listener);
        // The timeout is armed before start, so even an immediate result finds a timeout posting
        // to cancel.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        trackFetcher.start();
    }

    void onTrackInfoTimeout() {
        // This already runs on the UI thread through the handler, so the fetcher is dropped and
        // the toast task runs directly.
        releaseTrackFetcher(this);
        new AudioplayerUnableToastTask(this).run();
    }

    /**
     * Called on the fetch thread with the fetch's one result.
     */
    static void handleTrackResult(final Audioplayer_1612934787_7111bca3ed owner, final AudioItem item,
                                  final TrackResult result) {
        // On failure, the timeout and fetcher are cleared here on the fetch thread and only the
        // toast goes to the UI thread. The other two branches do all their work on the UI thread.
        if (result.failed) {
            cancelTrackInfoTimeout(owner);
            releaseTrackFetcher(owner);
            owner.runOnUiThread(new AudioplayerUnableToastTask(owner));
        } else if (result.trackInfo != null) {
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AudioplayerTrackInfoListener(owner, item).onTrackInfo(result.trackInfo);
                }
            });
        } else {
            owner.runOnUiThread(new AudioplayerResetTask(owner, item));
        }
    }

    static void cancelTrackInfoTimeout(Audioplayer_1612934787_7111bca3ed owner) {
        // Has no effect when nothing is pending, so callers may call it unconditionally.
        owner.handler.removeCallbacks(owner.trackInfoTimeout);
    }

    static void releaseTrackFetcher(Audioplayer_1612934787_7111bca3ed owner) {
        TrackFetcher fetcher = owner.trackFetcher;
        // The field is cleared before release, so a later call, such as from onDestroy, finds null
        // and releases nothing twice.
        owner.trackFetcher = null;
        if (fetcher != null) fetcher.release();
    }

    static void updateTrackInfoViews(Audioplayer_1612934787_7111bca3ed owner) {
        // The view exists only once dialog 2 has been built. Before that only the fields change,
        // and onCreateDialog applies them.
        if (owner.trackInfoView != null) {
            owner.setInfoTexts(owner.trackInfoView, owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre,
                    owner.infoComment, owner.getString(R.string.info_description, owner.infoDescription));
        }
    }

    /**
     * The caller formats the last line: this class passes the description, and the older subclass
     * passes the location.
     */
    final void setInfoTexts(View view, String title, String artist, String album, String genre, String comment,
                            String lastLine) {
        ((TextView) view.findViewById(R.id.info_title)).setText(title);
        ((TextView) view.findViewById(R.id.info_artist)).setText(getString(R.string.info_artist, artist));
        ((TextView) view.findViewById(R.id.info_album)).setText(getString(R.string.info_album, album));
        ((TextView) view.findViewById(R.id.info_genre)).setText(getString(R.string.info_genre, genre));
        ((TextView) view.findViewById(R.id.info_comment)).setText(getString(R.string.info_comment, comment));
        ((TextView) view.findViewById(R.id.info_description)).setText(lastLine);
    }

    final Dialog createInfoDialog(View view) {
        // The OK button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // onCreateDialog runs once per id until removeDialog, so later showDialog(3) calls
            // reuse this indeterminate dialog.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // A new view each time dialog 2 is built, and it replaces the reference that
            // updateTrackInfoViews writes to.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            updateTrackInfoViews(this);
            return createInfoDialog(trackInfoView);
        }
        return super.onCreateDialog(id);
    }

    static final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final Audioplayer_1612934787_7111bca3ed owner;
        private final List<AudioItem> tracks = new ArrayList<>();

        TrackAdapter(Audioplayer_1612934787_7111bca3ed owner) {
            this.owner = owner;
        }

        void setTracks(Playlist playlist) {
            tracks.clear();
            // A null playlist empties the list.
            if (playlist != null) tracks.addAll(playlist.tracks);
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(owner, LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps the bound item for its click handler.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Audioplayer_1612934787_7111bca3ed owner;
        final TextView title;
        AudioItem item;

        TrackHolder(Audioplayer_1612934787_7111bca3ed owner, View view) {
            super(view);
            this.owner = owner;
            title = (TextView) view.findViewById(R.id.track_title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the item last bound to this row. showTrackInfo is overridable, so the older
            // subclass gets its own fetch flow.
            owner.showTrackInfo(item);
        }
    }
}
