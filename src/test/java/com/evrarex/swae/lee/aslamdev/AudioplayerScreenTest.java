/*
 * Drives the track-list screens under Robolectric. It builds an activity and checks the titles it
 * lists, then taps rows to fetch track metadata through the shadowed MediaMetadataRetriever and
 * reads the info dialog or toast that follows. Dialog 3 is the progress dialog shown during a
 * fetch, and dialog 2 is the info dialog. Because the current playlist is static, @Before clears
 * it, so each start has to load or expand the playlist again. A separate test sizes a RecyclerView
 * under ColumnGridLayoutManager at multiples of the target width and reads the span count.
 */
package com.evrarex.swae.lee.aslamdev;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest {
    @Before
    public void reset() {
        Audioplayer_1612934787_7111bca3ed_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * setup() takes the activity through its lifecycle, and runAll then lets the playlist work the
     * screen started finish before the test reads the list.
     */
    private static <T extends Audioplayer_1612934787_7111bca3ed> T start(Class<T> c) {
        ServiceHost host = new ServiceHost();
        T a = Robolectric.buildActivity(c).setup().get();
        host.runAll();
        return a;
    }

    /**
     * Reads only the rows that are attached, so comparing against every bundled title assumes that
     * all of them are laid out.
     */
    private static List<String> shown(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    /**
     * Asserts that dialog 2 is showing before reading the view, so a tap that fails to reopen it
     * fails here.
     */
    private static String text(Activity a, int id) {
        Dialog info = shadowOf(a).getDialogById(2);
        assertTrue(info.isShowing());
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Taps track i: dialog 3 shows until the fetch ends; returns the track's location. */
    private static String tap(Audioplayer_1612934787_7111bca3ed a, int i) throws Exception {
        ((RecyclerView) a.findViewById(R.id.track_list)).getChildAt(i).performClick();
        // The progress dialog must already be there right after the click, before any idling.
        assertTrue(shadowOf(a).getDialogById(3) instanceof ProgressDialog);
        ServiceHost.idleUntil(() -> shadowOf(a).getDialogById(3) == null);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS); // past the timeout
        // The location is read from the current playlist so that the older screen's Location line
        // can be checked against it.
        return Audioplayer_1612934787_7111bca3ed_PlaylistManager.getCurrentPlaylist().tracks.get(i).location;
    }

    /**
     * On the first run there is no saved file, so the bundled arrays are expanded, listed, written
     * to playlist.json and marked SAVED. After the playlist is cleared, the second start must load
     * that file, which gives FRESH.
     */
    @Test
    public void firstRunExpandsAndSavesThenNextRunLoads() {
        Activity a = start(Audioplayer_1612934787_7111bca3ed.class);
        List<String> bundled = Arrays.asList(a.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(bundled, shown(a));
        assertTrue(new File(a.getFilesDir(), "playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1612934787_7111bca3ed_PlaylistManager.readStatus(a));

        Audioplayer_1612934787_7111bca3ed_PlaylistManager.setCurrentPlaylist(null);
        a = start(Audioplayer_1612934787_7111bca3ed.class);
        assertEquals(bundled, shown(a));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1612934787_7111bca3ed_PlaylistManager.readStatus(a));
    }

    /**
     * Track 0 gets artist, album and genre tags, track 1 gets none, and track 2 throws. The failed
     * tap must show a toast, open no info dialog and keep the exception's message. Untagged fields
     * show their label with an empty value, and the description comes from the playlist.
     */
    @Test
    public void tappedTrackShowsTagsOrTitleAndDescriptionOrToast() throws Exception {
        Audioplayer_1612934787_7111bca3ed a = start(Audioplayer_1612934787_7111bca3ed.class);
        List<AudioItem> tracks = Audioplayer_1612934787_7111bca3ed_PlaylistManager.getCurrentPlaylist().tracks;
        String tagged = tracks.get(0).location;
        addMetadata(tagged, METADATA_KEY_ARTIST, "Ann");
        addMetadata(tagged, METADATA_KEY_ALBUM, "Dawn");
        addMetadata(tagged, METADATA_KEY_GENRE, "Folk");
        // Exceptions are keyed by DataSource, while metadata is keyed by the path string.
        addException(DataSource.toDataSource(tracks.get(2).location), new IllegalArgumentException("bad"));

        tap(a, 2);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(2));
        assertEquals("bad", a.fetchErrorMessage);

        tap(a, 0);
        assertEquals("Morning Walk", text(a, R.id.info_title));
        assertEquals("Artist: Ann", text(a, R.id.info_artist));
        assertEquals("Album: Dawn", text(a, R.id.info_album));
        assertEquals("Genre: Folk", text(a, R.id.info_genre));
        assertEquals("Description: A slow guitar piece.", text(a, R.id.info_description));
        // Dismissed so that the next tap's isShowing check proves the dialog was opened again.
        shadowOf(a).getDialogById(2).dismiss();

        tap(a, 1);
        assertEquals("City Rain", text(a, R.id.info_title));
        assertEquals("Artist: ", text(a, R.id.info_artist));
        assertEquals("Genre: ", text(a, R.id.info_genre));
        assertEquals("Description: Rain on a busy street.", text(a, R.id.info_description));
        // One toast in all: only the failed fetch shows one.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void olderScreenShowsLocation() throws Exception {
        Audioplayer_1612934453_1faa732424 a = start(Audioplayer_1612934453_1faa732424.class);
        List<AudioItem> tracks = Audioplayer_1612934787_7111bca3ed_PlaylistManager.getCurrentPlaylist().tracks;
        addMetadata(tracks.get(0).location, METADATA_KEY_ARTIST, "Ann");
        addException(DataSource.toDataSource(tracks.get(2).location), new IllegalArgumentException("bad"));

        tap(a, 2);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(2));
        assertEquals("bad", a.trackFetchError);

        String location = tap(a, 0);
        assertEquals("Morning Walk", text(a, R.id.info_title));
        assertEquals("Artist: Ann", text(a, R.id.info_artist));
        assertEquals("Location: " + location, text(a, R.id.info_description));
        assertTrue(a.trackInfoLoaded);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Hosts a bare RecyclerView, with an initial span count of 1, at the given width in a plain
     * activity and reads the span count after layout. It then re-attaches the view at the same
     * width and checks that the count holds.
     */
    private static int spans(int width) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new ColumnGridLayoutManager(a, 1));
        FrameLayout root = new FrameLayout(a);
        root.addView(list, new FrameLayout.LayoutParams(width, 100));
        a.setContentView(root);
        ServiceHost.idle();
        int count = ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
        root.removeView(list); // a re-attach at the same width keeps the count
        root.addView(list, new FrameLayout.LayoutParams(width, 100));
        ServiceHost.idle();
        assertEquals(count, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
        return count;
    }

    @Test
    public void spanCountGrowsWithWidth() {
        // The expected counts equal the width divided by the target at exact multiples, for
        // example target * 3 gives 3.
        int target = DisplayUtils.getTargetWidth(RuntimeEnvironment.getApplication());
        assertEquals(1, spans(target));
        assertEquals(2, spans(target * 2));
        RuntimeEnvironment.setQualifiers("+land"); // the target stays the portrait width
        assertEquals(3, spans(target * 3));
    }
}
