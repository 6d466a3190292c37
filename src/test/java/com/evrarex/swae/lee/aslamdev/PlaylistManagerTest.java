/*
 * Tests three playlist manager classes through the SAVE, LOAD, EXPAND and CANCEL intents they
 * handle as started services. Results are read from local broadcasts and from readStatus. use()
 * picks the class, the action prefix and the extra prefix, and registers a receiver for five
 * broadcast actions. run() starts the intents, lets the host run them and turns the broadcasts
 * into short strings. sample() fills every field in FIELDS by reflection, so round trips compare
 * all of them. The newest manager gets separate tests, and the two older ones share roundTrip.
 */
package com.evrarex.swae.lee.aslamdev;

import static com.evrarex.swae.lee.aslamdev.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Public String fields, set and compared by name through reflection; a field checked in round
     * trips must be listed here.
     */
    private static final String[] FIELDS = {"id", "title", "author", "description", "genre", "coverImage",
            "version", "filesRoot", "fileExtension", "artwork", "sortOrder"};
    /**
     * Extra prefix passed for the newest manager and the 070 one; the 453 manager's test passes
     * its own.
     */
    private static final String X = "com.evrarex.swae.lee.aslamdev.PlaylistManager.extra.";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private ServiceHost host;
    private Class<?> c;
    private String a, x;

    @Before
    public void setUp() {
        // Each manager keeps its own static current playlist, so all three are cleared.
        Audioplayer_1612934787_7111bca3ed_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1612934070_a42287837c_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1612934453_1faa732424_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost();
        use(Audioplayer_1612934787_7111bca3ed_PlaylistManager.class,
                Audioplayer_1612934787_7111bca3ed_PlaylistManager.getActionPrefix(), X);
    }

    /**
     * Every call registers another receiver that writes into the same got list; the one from setUp
     * stays registered.
     */
    private void use(Class<?> c, String a, String x) {
        this.c = c;
        this.a = a;
        this.x = x;
        IntentFilter f = new IntentFilter();
        for (String s : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            f.addAction(a + "broadcast." + s);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                got.add(i);
            }
        }, f);
    }

    /**
     * Explicit intent with action a + "action." + name; the FILENAME may be null, as for CANCEL.
     */
    private Intent in(String action, String file) {
        return new Intent(a + "action." + action, null, ctx, c).putExtra(x + "FILENAME", file);
    }

    /**
     * Passes the four bundled array ids; SAVE_AFTER_EXPANDING is true only when a file name is
     * given, so expand(null) expands without saving.
     */
    private Intent expand(String saveTo) {
        return in("EXPAND", saveTo).putExtra(x + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(x + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(x + "SAVE_AFTER_EXPANDING", saveTo != null);
    }

    /** Starts the intents as the app does; gives each broadcast as "NAME" or "NAME:STATUS". */
    private List<String> run(Intent... intents) {
        got.clear();
        for (Intent i : intents) ctx.startService(i);
        host.runAll();
        // The 10 characters after the prefix are "broadcast.", so a +
        // "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND becomes
        // "PLAYLIST_NOT_LOADED:NOT_FOUND".
        return got.stream().map(i -> i.getAction().substring(a.length() + 10)
                + (i.hasExtra(x + "STATUS") ? ":" + i.getStringExtra(x + "STATUS") : "")).collect(Collectors.toList());
    }

    private static Playlist sample() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null, null);
        // Each field gets its own name plus "-v", for example title becomes "title-v". Setting
        // Playlist's fields on the builder needs the builder to be a Playlist, or Field.set
        // throws.
        for (String f : FIELDS) Playlist.class.getField(f).set(b, f + "-v");
        return b.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"music"}).build();
    }

    /**
     * Flattens each track to "title|description|location|trackType" so that whole lists compare
     * with equals.
     */
    private static List<String> tracks(Playlist p) {
        return p.tracks.stream().map(t -> t.title + "|" + t.description + "|" + t.location + "|" + t.trackType)
                .collect(Collectors.toList());
    }

    private static void assertSamePlaylist(Playlist want, Playlist got) throws Exception {
        for (String f : FIELDS) assertEquals(f, Playlist.class.getField(f).get(want), Playlist.class.getField(f).get(got));
        assertEquals(tracks(want), tracks(got));
    }

    /** The playlist AudioService was last handed. */
    private static Playlist played() throws Exception {
        java.lang.reflect.Field f = AudioService.class.getDeclaredField("playlist");
        f.setAccessible(true);
        return (Playlist) f.get(null);
    }

    private PlaylistStatus status() {
        return Audioplayer_1612934787_7111bca3ed_PlaylistManager.readStatus(ctx);
    }

    private void current(Playlist p) {
        Audioplayer_1612934787_7111bca3ed_PlaylistManager.setCurrentPlaylist(p);
    }

    private Playlist current() {
        return Audioplayer_1612934787_7111bca3ed_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The current playlist is cleared before LOAD, so the loaded one is compared field by field,
     * not by identity.
     */
    @Test
    public void saveWritesAFileThatLoadMakesCurrent() throws Exception {
        Playlist p = sample();
        current(p);
        assertEquals(asList("PLAYLIST_SAVED"), run(in("SAVE", "p.json")));
        assertEquals(SAVED, status());
        current(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(in("LOAD", "p.json")));
        assertEquals(FRESH, status());
        assertSamePlaylist(p, current());
    }

    @Test
    public void missingStaleAndDamagedFilesAreNotLoaded() throws Exception {
        current(sample());
        run(in("SAVE", "old.json"));
        assertTrue(ctx.getFileStreamPath("old.json").setLastModified(1000L));
        try (OutputStream o = ctx.openFileOutput("bad.json", 0)) {
            o.write("{\"id\":".getBytes());
        }
        current(null);
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(in("LOAD", "none.json")));
        assertEquals(NOT_FOUND, status());
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"),
                run(in("LOAD", "old.json").putExtra(x + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals(STALE, status());
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(in("LOAD", "bad.json")));
        assertEquals(ERROR_LOADING, status());
        assertNull(current());
    }

    /**
     * EXPAND with no current playlist reports ERROR_EXPANDING. With the sample playlist, the
     * header fields are kept and the array tracks are added at the end, with location filesRoot +
     * file + fileExtension, for example "filesRoot-v" + files[i] + "fileExtension-v". Only the
     * last files.length tracks are compared, so the sample's own track may stay in front of them.
     */
    @Test
    public void expandAddsTheArrayTracksAndSaves() throws Exception {
        assertEquals(asList("ERROR:ERROR_EXPANDING"), run(expand(null)));
        assertEquals(ERROR_EXPANDING, status());
        Playlist p = sample();
        current(p);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("e.json")));
        assertEquals(SAVED, status());
        assertTrue(ctx.getFileStreamPath("e.json").isFile());
        Playlist e = current();
        assertSame(e, played());
        assertEquals(asList(p.id, p.title, p.filesRoot, p.fileExtension), asList(e.id, e.title, e.filesRoot, e.fileExtension));
        List<String> want = new ArrayList<>();
        String[] files = ctx.getResources().getStringArray(R.array.playlist_files);
        for (int i = 0; i < files.length; i++) {
            want.add(ctx.getResources().getStringArray(R.array.playlist_titles)[i] + "|"
                    + ctx.getResources().getStringArray(R.array.playlist_descriptions)[i] + "|"
                    + p.filesRoot + files[i] + p.fileExtension + "|"
                    + ctx.getResources().getStringArray(R.array.playlist_track_types)[i]);
        }
        List<String> t = tracks(e);
        assertEquals(want, t.subList(t.size() - files.length, t.size()));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpandAfterIt() throws Exception {
        Playlist p = sample();
        current(p);
        run(in("SAVE", "c.json"));
        // CANCEL is started before LOAD in the same run, and the load reports CANCELLED_LOADING.
        // The EXPAND in the next run is cancelled too, and the current playlist is still p itself.
        assertEquals(asList("ERROR:CANCELLED_LOADING"), run(in("CANCEL", null), in("LOAD", "c.json")));
        assertEquals(CANCELLED_LOADING, status());
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), run(expand(null)));
        assertEquals(CANCELLED_EXPANDING, status());
        assertSame(p, current());
    }

    /**
     * Round trip through one manager: save, clear, load, expand, save again, with status read from
     * that manager. After EXPAND the titles must equal the bundled titles exactly, so these
     * managers keep none of the sample's own track.
     */
    private void roundTrip(Consumer<Playlist> set, Supplier<Playlist> cur, Function<ContextWrapper, PlaylistStatus> st)
            throws Exception {
        Playlist p = sample();
        set.accept(p);
        assertEquals(asList("PLAYLIST_SAVED"), run(in("SAVE", "r.json")));
        set.accept(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(in("LOAD", "r.json")));
        assertEquals(FRESH, st.apply(ctx));
        assertSamePlaylist(p, cur.get());
        assertEquals(asList("PLAYLIST_EXPANDED"), run(expand(null)));
        assertSame(cur.get(), played());
        assertEquals(p.title, cur.get().title);
        assertEquals(asList(ctx.getResources().getStringArray(R.array.playlist_titles)),
                cur.get().tracks.stream().map(t -> t.title).collect(Collectors.toList()));
        assertEquals(asList("PLAYLIST_SAVED"), run(in("SAVE", "r.json")));
        assertEquals(SAVED, st.apply(ctx));
    }

    @Test
    public void olderManager070LoadsExpandsAndSaves() throws Exception {
        use(Audioplayer_1612934070_a42287837c_PlaylistManager.class,
                Audioplayer_1612934070_a42287837c_PlaylistManager.getActionPrefix(), X);
        roundTrip(Audioplayer_1612934070_a42287837c_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1612934070_a42287837c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1612934070_a42287837c_PlaylistManager::readStatus);
    }

    @Test
    public void olderManager453LoadsExpandsAndSaves() throws Exception {
        // This manager takes its action prefix from getNamePrefix and uses another extra prefix.
        use(Audioplayer_1612934453_1faa732424_PlaylistManager.class,
                Audioplayer_1612934453_1faa732424_PlaylistManager.getNamePrefix(),
                "com.evrarex.swae.lee.sample.PlaylistManager.extra.");
        roundTrip(Audioplayer_1612934453_1faa732424_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1612934453_1faa732424_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1612934453_1faa732424_PlaylistManager::readStatus);
    }
}
