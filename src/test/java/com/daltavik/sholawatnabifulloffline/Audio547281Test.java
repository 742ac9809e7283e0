/*
 * Drives Audio547281 end to end in Robolectric. Each test creates one AudioService and one
 * AudioCacheService and wires them to the screen's bind intents, so the screen talks to these
 * instances. settle() does the system's part: it drains the main looper and sends every
 * started-service intent to those instances or to a freshly built service, until forty polls in a
 * row find nothing. Tests act through clicks, menus and context items. They check views, service
 * state, saved files, toasts and started activities, and a local HttpServer supplies pages and
 * audio where the network is needed.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The audio screen as a user runs it: the services it starts run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio547281Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio547281> controller;
    private Audio547281 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        // Clears Playlist's static cache, so a list loaded by an earlier test does not leak into
        // this one.
        Playlist.resetCache();
        // Every data source reports 5000 ms, which is why the total time reads "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The services exist before any screen, so its binds get these instances through the
        // mappings below.
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // The AudioService bind intent carries the START action and the cache bind has none.
        // settle() relies on exactly these shapes to skip the binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.daltavik.sholawatnabifulloffline.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    // The broadcast manager outlives a test: what registered with it goes, so no later test hears it.
    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Tests that already destroyed the screen skip this. tearDown reads screen, so every test
        // must have started one.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
    }

    /** Runs the services that were started, as the system would, until nothing more happens. */
    private void settle() throws Exception {
        // A poll that finds nothing counts as quiet. Forty quiet polls with 5 ms sleeps, about 200
        // ms of silence, end the loop, and any started intent resets the count.
        for (int quiet = 0; quiet < 40; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Consumes one started intent per round, so each start is dispatched exactly once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                // The sleep gives background threads such as downloads and fetches time to post
                // work to the main looper.
                Thread.sleep(5);
                continue;
            }
            // The && binds tighter than ||, so the next condition skips either an action-less
            // cache intent or any START intent.
            quiet = 0;
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || "com.daltavik.sholawatnabifulloffline.audio.action.START".equals(intent.getAction())) {
                continue; // Robolectric lists the screen's binds with the started services
            }
            if (name.equals(AudioService.class.getName())) {
                // Started intents go to the shared instances, so the screen's bound service sees
                // their effects. The start id is always 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other service is built fresh with the intent. onHandleIntent is protected
                // and declared on the concrete class, so it is found with getDeclaredMethod, made
                // accessible and run synchronously on the test thread. Its local broadcast is
                // therefore sent before settle continues.
                Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                if (service instanceof IntentService) {
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            }
        }
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Gives the condition 10 seconds of wall time and fails with "timed out" after that. Each
        // round settles, so service work keeps moving while it waits.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
        }
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A missing view gives "", so waitFor predicates don't throw while a different dialog is
        // the latest.
        return view == null ? "" : view.getText().toString();
    }

    private void start() throws Exception {
        // setup() takes the screen through create to resume, and settle then runs whatever
        // services the launch started.
        controller = Robolectric.buildActivity(Audio547281.class).setup();
        screen = controller.get();
        settle();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480x800 makes the RecyclerView bind its visible rows.
        // findViewByPosition returns null for rows it did not lay out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(index);
    }

    private void contextItem(int group, int index) throws Exception {
        // The item id is the row index and the group id selects the action. onContextItemSelected
        // is called directly, so no context menu is opened.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        settle();
    }

    private String shared() {
        // Takes the next started activity, which must be an ACTION_SEND chooser-less send.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private File savedPlaylist() {
        // The screen saves its playlist to this file in internal storage, and start() loads it
        // when present.
        return new File(app.getFilesDir(), "Audio547281_playlist.json");
    }

    /** Serves the path's body from 127.0.0.1 and returns the server's address. */
    private String serve(String path, String type, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port. The field holds one server for tearDown to
        // stop, so a test calls serve at most once.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sending the exact length makes the server write a Content-Length header instead of
            // chunking.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves a playlist file that the screen loads, with an asset track and the given track. */
    private void savePlaylist(String type, String url) throws Exception {
        // A current timestamp keeps the file from being treated as stale. folderPath "audio" makes
        // the asset track open as audio/tone_a.wav, and the second item, titled "Live", gets the
        // given type and url.
        String json = "{\"name\":\"Audio547281/playlist_0\",\"ownerClassName\":\"" + Audio547281.class.getName()
                + "\",\"folderPath\":\"audio\",\"expandMode\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"timestamp\":" + System.currentTimeMillis() + ",\"items\":["
                + "{\"url\":\"tone_a.wav\",\"title\":\"Tone A\",\"description\":\"Desc A\",\"type\":\"ASSET\"},"
                + "{\"url\":\"" + url + "\",\"title\":\"Live\",\"description\":\"\",\"type\":\"" + type + "\"}]}";
        Files.write(savedPlaylist().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstRunBuildsFromTheArraysAndLaterRunsLoadTheSavedFile() throws Exception {
        start();
        // Four rows come from the resource arrays when no saved file exists.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        // A fresh launch plays the first track.
        assertEquals("Tone A", text(R.id.track_title));
        // Stopping the screen writes the playlist file that the next lines read.
        controller.pause().stop();
        settle();
        String saved = new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8);

        // Renaming the first track in the file proves that the second start read the file rather
        // than the arrays.
        Files.write(savedPlaylist().toPath(), saved.replace("Tone A", "Saved tone").getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("Saved tone", ((TextView) row(0).findViewById(R.id.title)).getText().toString());

        // A stale file is expanded from the arrays again and saved.
        controller.pause().stop().destroy();
        settle();
        // A timestamp of 1 makes the file stale, so it is rebuilt from the arrays and saved with a
        // new timestamp.
        Files.write(savedPlaylist().toPath(), saved.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1").getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertFalse(new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8).contains("\"timestamp\":1,"));
    }

    @Test
    public void aTappedRowPlaysAndTheTransportFollowsTheService() throws Exception {
        start();
        // Row 1 is Tone B. Its 5000 ms duration gives the "0:05" total below.
        row(1).performClick();
        settle();
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // An activated state icon marks the playing row, and selected marks a paused one.
        assertTrue(row(1).findViewById(R.id.state_icon).isActivated());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).findViewById(R.id.state_icon).isSelected());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        click(R.id.next);
        assertEquals("Tone C (download)", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone B", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user change (fromUser true) to 2000 seeks the service to 2000 ms, and the current time
        // reads "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop resets the seek bar to 0 and shows the play button again.
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void aRotationKeepsThePlayingRowAndNextGoesOnFromIt() throws Exception {
        // The second track is an asset titled "Live", so next from row 0 plays it.
        savePlaylist("ASSET", "tone_b.wav");
        start();
        // A fresh launch plays the loaded list while the service is idle.
        assertTrue(audio.isPlaying());
        row(0).performClick();
        settle();
        // recreate() rebuilds the activity as a rotation would. The row playing before must stay
        // marked.
        controller.recreate();
        screen = controller.get();
        settle();
        assertTrue(row(0).findViewById(R.id.state_icon).isActivated());
        click(R.id.next);
        assertEquals("Live", text(R.id.track_title));
        // A relaunch while the service plays this list goes on with its track.
        controller.pause().stop().destroy();
        // A relaunch is checked below: it keeps the service's current track instead of restarting
        // the list.
        settle();
        start();
        assertEquals("Live", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveTheListsOwnSelectionWhenTheServicePlaysAnother() throws Exception {
        start();
        Playlist other = AudioServiceTest.playlist("other", "tone_b.wav");
        // The service now plays a list that is not the screen's. Next and previous then move only
        // the screen's selection: 0 to 1 to 2, then back to 1. Play therefore starts Tone B, the
        // row-1 track.
        audio.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(other, audio.getPlaylist());
        click(R.id.play);
        assertEquals("Tone B", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreSavedAndShown() throws Exception {
        start();
        // The shuffle indicator's colour filter is recorded before the click, so the tint change
        // can be checked.
        android.graphics.ColorFilter shuffleOff = ((android.widget.ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(shuffleOff, ((android.widget.ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu's repeat mode reaches the service's playlist as ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        controller.pause().stop().destroy();
        start();
        // A fresh menu is inflated and prepared to read the check states the relaunched screen
        // restores from its saved playlist.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() throws Exception {
        start();
        shadowOf(screen).clickMenuItem(R.id.share);
        // After a fresh launch the current track is Tone A.
        assertEquals("Listening to Tone A", shared());
        // A later run in a new process, opened from the notification, plays nothing and has no current track.
        controller.pause().stop().destroy();
        settle();
        // tearDown and setUp rebuild both services and clear the Playlist cache, as a new process
        // would.
        tearDown();
        setUp();
        // The fromNotification extra marks a launch from the notification. Sharing then falls back
        // to the app name.
        controller = Robolectric.buildActivity(Audio547281.class, new Intent(app, Audio547281.class).putExtra("fromNotification", true)).setup();
        screen = controller.get();
        settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Sholawat Nabi Full Offline", shared());
        // Group 4 shares a row. Row 2 is a remote track, so its url is appended.
        contextItem(4, 2);
        assertEquals("Listening to Tone C (download) http://audio.example.com/tone_c.wav", shared());
    }

    @Test
    public void trackInfoForAnAssetAndALiveStreamSurvivesRotation() throws Exception {
        // The page body lists the stream's status fields: 12 current listeners, 7 unique and
        // bitrate 128, with "Song" on air. These show up as "Listeners: 12 (7 unique)" and
        // "Bitrate: 128 kbps".
        String address = serve("/live/7.html", "text/html", "<html><body>12,1,30,100,7,128,Song</body></html>".getBytes());
        // The second track is a live stream rooted at the local server.
        savePlaylist("LIVE_STREAM", address + "/live");
        start();

        // Track info for the asset row needs no fetch and shows the item's own title and
        // description, with no stream section.
        contextItem(6, 0);
        waitFor(() -> dialogText(R.id.title_text).equals("Tone A"));
        assertEquals("Desc A", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // Robolectric prepares a managed dialog only when it creates it, so the next one is new.
        screen.removeDialog(2);

        // The live row triggers a fetch from the local server. waitFor keeps settling until the
        // dialog title ends with the song name.
        contextItem(6, 1);
        waitFor(() -> dialogText(R.id.title_text).endsWith("Song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (7 unique)"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        // After recreate, the dialog must be showing again with the same fetched title.
        controller.recreate();
        screen = controller.get();
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(R.id.title_text).endsWith("Song"));
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid. The flow below sees the permission
        // refused first and allowed after returning from settings.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsASoundThroughThePermissionFlowAndNotWhenRefused() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // External storage reads as mounted, so SetRingtoneService can use the public directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        // Group 3 on row 1 starts the flow that ends in the alarm check below. The dialog's
        // positive button then opens settings for a result.
        contextItem(3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the app-op allowed makes the screen ask for the storage
        // permission with request code 3.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denied storage permission stops the flow, so no alarm default is written.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, group 2 on row 0 runs SetRingtoneService during settle. The
        // notification default gets set, and the type echoed in its broadcast picks the toast
        // text.
        contextItem(2, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsWithItsSpinnerAndGoToCurrentTrackTells() throws Exception {
        start();
        controller.pause().stop().destroy();
        settle();
        start();
        // The refresh item comes from the options menu of a screen that loaded its saved file.
        android.view.MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view, its spinner, is expanded while the refresh runs and
        // collapses after settle.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio547281_PlaylistManager.getStatus(screen));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing is playing after the relaunch, so "go to current track" only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aColdStartReconcilesTheSavedCacheOnceItAndThePlaylistAreLoaded() throws Exception {
        String gone = "http://audio.example.com/gone.wav";
        savePlaylist("REMOTE", gone);
        // The cache file has two DOWNLOADED entries. Only present.wav is created on disk below,
        // and gone.wav has no file.
        Files.write(new File(app.getFilesDir(), "audio_cache.dat").toPath(), ("[{\"key\":\"tone_a.wav\",\"state\":\"DOWNLOADED\",\"kept\":false,"
                + "\"markedForDelete\":false,\"fileName\":\"present.wav\",\"progress\":100},{\"key\":\"" + gone + "\",\"state\":\"DOWNLOADED\","
                + "\"kept\":false,\"markedForDelete\":false,\"fileName\":\"gone.wav\",\"progress\":100}]").getBytes(StandardCharsets.UTF_8));
        File present = new File(app.getExternalFilesDir(null), "audio_cache/present.wav");
        present.getParentFile().mkdirs();
        assertTrue(present.createNewFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the registered map makes the cache load the file from disk, as a new process
        // would.
        AudioCacheService.registerCache("audio_cache.dat", null); // a new process has no map yet

        start();
        // Waits until the entry whose file is missing is READY again and the asset track's entry
        // is kept.
        waitFor(() -> cache.getItem(gone).state == CacheItem.Status.READY && cache.getItem("tone_a.wav").kept);
    }

    @Test
    public void theBoundCacheDownloadsAndDeletesFromTheContextMenu() throws Exception {
        // Serves the bundled tone_a.wav as a remote track on the local server.
        String url = serve("/tone.wav", "audio/wav", Files.readAllBytes(new File("src/main/assets/audio/tone_a.wav").toPath())) + "/tone.wav";
        savePlaylist("REMOTE", url);
        start();
        // The bound cache uses the shared cache file, and the per-screen cache file must not
        // exist.
        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(AudioCacheService.isNotFound(app, "Audio547281_cache.dat"));

        // Group 12 on row 1 downloads the remote track. The loop settles up to 200 times until the
        // cache reports it.
        contextItem(12, 1);
        for (int i = 0; i < 200 && !cache.isCached(url); i++) {
            settle();
        }
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        // Deleting the file needs no network.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Group 19 on row 1 deletes the cached file, with the network turned off above.
        contextItem(19, 1);
        assertFalse(file.exists());
    }

    @Test
    public void theCachesPlayKeepsTheRemoteTrackAndLaterPlaysItOfflineFromTheFile() throws Exception {
        java.util.List<DataSource> opened = new java.util.ArrayList<>();
        // Records every data source the media player opens, so the test can tell streaming from
        // file playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        String url = serve("/tone.wav", "audio/wav", Files.readAllBytes(new File("src/main/assets/audio/tone_a.wav").toPath())) + "/tone.wav";
        savePlaylist("REMOTE", url);
        start();
        row(1).performClick();
        settle();
        // The first play opens the url itself, and the service reports streaming.
        assertEquals(DataSource.toDataSource(url), opened.get(opened.size() - 1));
        assertTrue(audio.isStreaming());
        shadowOf(screen).clickMenuItem(R.id.stop);

        int openedBefore = opened.size();
        // Group 11 on row 1 plays through the cache. The next source opened must be the cached
        // file path.
        contextItem(11, 1);
        waitFor(() -> opened.size() == openedBefore + 1 && audio.isPlaying());
        String file = cache.getFilePath(url);
        assertEquals(DataSource.toDataSource(file), opened.get(opened.size() - 1));
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();

        // With no active network, tapping the row still plays, from the cached file and not as a
        // stream.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(NetworkStatus.isOnline());
        row(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(file), opened.get(opened.size() - 1));
        assertFalse(audio.isStreaming());
    }
}
