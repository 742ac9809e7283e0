/*
 * Drives Audio547281_PlaylistManager directly through onStartCommand with LOAD, EXPAND, SAVE and
 * CANCEL intents, and checks what it broadcasts and keeps. setUp registers a Broadcasts recorder
 * for the manager's five result broadcasts before the service is created. run fills every extra
 * the manager reads, and status waits for one broadcast and returns its STATUS extra. The current
 * playlist and its status are read through static methods, so the steps depend on state shared
 * between calls. The same file name in app storage carries a saved playlist from one call to the
 * next.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes actions and broadcasts, and X prefixes extras; their middle parts differ, so the
     * two are not interchangeable.
     */
    private static final String P = "com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.";
    private static final String X = "com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.";
    private static final String FILE = "Audio547281_playlist.json";
    private static final String OWNER = "com.daltavik.sholawatnabifulloffline.Audio547281";
    /**
     * Milliseconds in one day, passed as MAX_AGE_MILLISECS.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts out;
    private Audio547281_PlaylistManager manager;

    @Before
    public void setUp() {
        out = new Broadcasts(app, P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
                P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");
        manager = Robolectric.buildService(Audio547281_PlaylistManager.class).create().get();
    }

    private Intent run(String action, long maxAge) {
        Intent intent = new Intent(P + "action." + action, null, app, Audio547281_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", FILE);
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(X + "FILES_RES_ID", R.array.Audio547281_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Audio547281_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio547281_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio547281_track_types);
        // With this set, EXPAND is followed by a PLAYLIST_SAVED broadcast, which the first test
        // awaits.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        manager.onStartCommand(intent, 0, 1);
        return intent;
    }

    private String status(String broadcast) {
        return out.await(P + "broadcast." + broadcast).getStringExtra(X + "STATUS");
    }

    /**
     * OWNER comes back as the PLAYLIST_ID extra of PLAYLIST_EXPANDED.
     */
    private static Playlist.Builder screenBuilder(Application app) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio547281/playlist_0";
        builder.ownerClassName = OWNER;
        return builder;
    }

    @Test
    public void expandsSavesAndLoadsBackAsTheScreenAsks() {
        // No file has been saved yet, so the first load reports NOT_FOUND.
        run("LOAD", DAY);
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // EXPAND fills the playlist set here from the four resource arrays; the result has four
        // items, the second being tone_b.wav and the fourth a live stream.
        Audio547281_PlaylistManager.setCurrentPlaylist(screenBuilder(app).build());
        run("EXPAND", DAY);
        assertEquals(OWNER, out.await(P + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        out.await(P + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio547281_PlaylistManager.getStatus(app));
        Playlist expanded = Audio547281_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("tone_b.wav", expanded.getUrl(1));
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(3).type);

        // Changing repeatMode before SAVE shows that settings, and not only items, are written and
        // read back.
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        run("SAVE", DAY);
        out.await(P + "broadcast.PLAYLIST_SAVED");
        run("LOAD", DAY);
        out.await(P + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audio547281_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio547281_PlaylistManager.getStatus(app));
        // loaded != expanded proves LOAD built a new object from the file instead of keeping the
        // current one; isSameAs and the equal items and timestamp show nothing was lost.
        assertTrue(loaded != expanded && loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("audio", loaded.folderPath);
    }

    @Test
    public void staleBrokenOrUnnamedFilesAreNotLoaded() throws Exception {
        Playlist.Builder old = screenBuilder(app);
        // Two days old against a one-day limit gives STALE, while the same file loads once the
        // limit is 0.
        old.timestamp = System.currentTimeMillis() - 2 * DAY;
        new Playlist.PlaylistFile(old.build()).save(app, FILE);
        run("LOAD", DAY);
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        // a maximum age of 0 never makes it stale
        run("LOAD", 0L);
        out.await(P + "broadcast.PLAYLIST_LOADED");

        // Mode 0 overwrites the saved file with truncated JSON, which the manager reports as
        // LOADING under PLAYLIST_NOT_LOADED.
        try (FileOutputStream file = app.openFileOutput(FILE, 0)) {
            file.write("{\"name\": 1".getBytes("UTF-8"));
        }
        run("LOAD", 0L);
        assertEquals("LOADING", status("PLAYLIST_NOT_LOADED"));

        // An intent without any of run's extras, including the file name, ends with ERROR_LOADING
        // on the ERROR broadcast instead.
        manager.onStartCommand(new Intent(P + "action.LOAD"), 0, 1);
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Audio547281_PlaylistManager.setCurrentPlaylist(screenBuilder(app).build());
        // CANCEL is sent before LOAD and EXPAND, so both end cancelled, and the status stays
        // CANCELLED_EXPANDING afterwards.
        run("CANCEL", 0L);
        run("LOAD", 0L);
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        run("EXPAND", 0L);
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio547281_PlaylistManager.getStatus(app));

        // cancelled while running: what the workers see
        Playlist.Expander expander = new Playlist.Expander(OWNER, "n");
        // The expander is cancelled before it starts, so expand on one-element arrays returns a
        // builder whose loadState is CANCELLED.
        expander.cancel();
        String[] one = {"ASSET"};
        assertEquals(Playlist.Builder.LoadState.CANCELLED, expander.expand(one, one, one, one).loadState);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // State is set to CANCELLED before loading a file name that does not exist, which checks
        // that the reader still reports the cancel afterwards.
        file.state = Playlist.PlaylistFile.State.CANCELLED;
        file.load(app, "none.json");
        assertTrue(file.isCancelled());
    }
}
