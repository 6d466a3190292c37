/*
 * Holds a playlist's descriptive fields and its list of AudioItem tracks, with two helpers that
 * produce one. PlaylistBuilder fills its own inherited fields and tracks, then copies them into a
 * fresh Playlist on build. PlaylistLoader parses a JSON file from the app's private files into a
 * Playlist, or writes one back under the same keys. Both helpers expose volatile started, finished
 * and cancel flags, so another thread can poll or stop the work.
 */
package com.evrarex.swae.lee.aslamdev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistBuilder makes one from string arrays; PlaylistLoader reads
 * and writes one as a JSON file in the app's files folder.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String description;
    public String genre;
    public String coverImage;
    public String version;
    public String filesRoot;
    public String fileExtension;
    public String artwork;
    public String sortOrder;
    /**
     * The list is final but mutable: callers add to it rather than replace it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    Playlist() {
    }

    /**
     * Copies the track list into a new list but shares the AudioItem objects, so later addTracks
     * calls on a builder leave a Playlist that was already built unchanged.
     */
    private Playlist(Playlist source) {
        id = source.id;
        title = source.title;
        author = source.author;
        description = source.description;
        genre = source.genre;
        coverImage = source.coverImage;
        version = source.version;
        filesRoot = source.filesRoot;
        fileExtension = source.fileExtension;
        artwork = source.artwork;
        sortOrder = source.sortOrder;
        tracks.addAll(source.tracks);
    }

    /**
     * Takes the playlist's fields, adds tracks and builds a new Playlist from them. cancel may be
     * called from another thread; addTracks and build then stop, and build returns null.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * These are volatile so cancel and the is* queries work from a thread other than the one
         * building.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each track's location is filesRoot + file + fileExtension.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // A null root or extension counts as empty: filesRoot "music/", file "a" and extension
            // ".mp3" give "music/a.mp3", and with a null extension "music/a".
            String root = filesRoot != null ? filesRoot : "";
            String extension = fileExtension != null ? fileExtension : "";
            // titles, descriptions and trackTypes must be at least as long as files; cancel is
            // checked before each track, and tracks already added stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], root + files[i] + extension, trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            started = true;
            // finished is set even when cancelled, so isRunning turns false either way.
            Playlist playlist = cancelled ? null : new Playlist(this);
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isWaiting() {
            return !started;
        }
    }

    /**
     * Reads (load, then toPlaylist) or writes (save) one playlist file. cancelMode may be set from
     * another thread: ABORT stops a load at once, CANCEL at the next safe point, once the file is
     * read. A save runs to its end.
     */
    public static class PlaylistLoader {
        public enum CancelMode { CANCEL, ABORT }

        /**
         * This is null while not cancelled; either mode makes isCancelled true.
         */
        public volatile CancelMode cancelMode;
        public long lastModified;
        /**
         * Set by the constructor for a save, or replaced by a load that gets through parsing.
         */
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean error;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException, a damaged one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // started is set first, so isWaiting turns false even if the file is missing.
            started = true;
            try {
                File file = context.getFileStreamPath(filename);
                // A directory with that name also counts as missing.
                if (!file.isFile()) throw new FileNotFoundException(file.getPath());
                lastModified = file.lastModified();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        // ABORT returns mid-read: no error is flagged, playlist keeps its previous
                        // value, and the finally block still marks the load finished.
                        if (cancelMode == CancelMode.ABORT) return;
                        data.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Any mode set by now, CANCEL included, skips parsing; this is the safe point.
                if (cancelMode != null) return;
                playlist = fromJson(new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                error = true;
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                error = true;
                throw e;
            } finally {
                finished = true;
            }
        }

        /**
         * Returns null unless a playlist was given to the constructor or a load got through
         * parsing.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            started = true;
            try {
                // MODE_PRIVATE replaces any existing file with the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException(e);
            } catch (IOException e) {
                error = true;
                throw e;
            } finally {
                finished = true;
            }
        }

        /**
         * True for either mode; a save does not check it.
         */
        public boolean isCancelled() {
            return cancelMode != null;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isWaiting() {
            return !started;
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are left out of the
         * file and come back null from fromJson's optString defaults.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem track : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("location", track.location)
                        .put("trackType", track.trackType));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("author", playlist.author)
                    .put("description", playlist.description)
                    .put("genre", playlist.genre)
                    .put("coverImage", playlist.coverImage)
                    .put("version", playlist.version)
                    .put("filesRoot", playlist.filesRoot)
                    .put("fileExtension", playlist.fileExtension)
                    .put("artwork", playlist.artwork)
                    .put("sortOrder", playlist.sortOrder)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = object.optString("id", null);
            playlist.title = object.optString("title", null);
            playlist.author = object.optString("author", null);
            playlist.description = object.optString("description", null);
            playlist.genre = object.optString("genre", null);
            playlist.coverImage = object.optString("coverImage", null);
            playlist.version = object.optString("version", null);
            playlist.filesRoot = object.optString("filesRoot", null);
            playlist.fileExtension = object.optString("fileExtension", null);
            playlist.artwork = object.optString("artwork", null);
            playlist.sortOrder = object.optString("sortOrder", null);
            // tracks is the one required key; its absence throws JSONException, which load reports
            // as a damaged file.
            JSONArray tracks = object.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.optString("location", null), track.optString("trackType", null)));
            }
            return playlist;
        }
    }
}
