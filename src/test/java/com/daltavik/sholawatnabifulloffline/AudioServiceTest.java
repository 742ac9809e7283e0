/*
 * Tests AudioService under Robolectric with ShadowMediaPlayer giving every source a 1000 ms
 * duration, so a track ends once the main looper advances just past that. Commands go straight to
 * onStartCommand, followed by idling the main looper. A Broadcasts helper collects the state,
 * position, text, track and error broadcasts for take() and await() checks. The service comes
 * through its LocalBinder and gets a two-track playlist in setUp.
 */
package com.daltavik.sholawatnabifulloffline;

import static com.daltavik.sholawatnabifulloffline.AudioService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts out;
    private AudioService service;
    private Playlist playlist;

    /**
     * Builds an unnamed-source playlist for the given owner class name; each title drops the .wav
     * suffix, so tone_b.wav shows as tone_b.
     */
    static Playlist playlist(String owner, String... files) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "list";
        builder.ownerClassName = owner;
        builder.items = new java.util.ArrayList<>();
        for (String file : files) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.url = file;
            item.title = file.replace(".wav", "");
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        out = new Broadcasts(app, BROADCAST_STATE_CHANGED, BROADCAST_POSITION_CHANGED,
                BROADCAST_NOW_PLAYING_TEXT_CHANGED, BROADCAST_TRACK_CHANGED, BROADCAST_ERROR);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        service = ((LocalBinder<AudioService>) created.onBind(new Intent())).serviceReference.get();
        playlist = playlist("screen", "tone_a.wav", "tone_b.wav");
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves EXTRA_TRACK_INDEX off, so the intent names no track.
        if (index >= 0) {
            intent.putExtra(EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling lets posted preparation work and broadcasts finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String states() {
        // As the successive checks show, each call lists only the states broadcast since the
        // previous call.
        return out.take(BROADCAST_STATE_CHANGED, EXTRA_STATE).toString();
    }

    private void playToEnd() {
        // 1050 ms passes the 1000 ms duration, so the current track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
    }

    @Test
    public void playsTheChosenTrackAndFollowsTransportIntents() {
        send(ACTION_PLAY, 1);
        assertEquals("tone_b", out.await(BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(EXTRA_NOW_PLAYING_TEXT));
        assertEquals("[Preparing, Playing]", states());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        service.seekTo(500);
        assertEquals(500, out.await(BROADCAST_POSITION_CHANGED).getIntExtra(EXTRA_SEEK_POSITION, 0));
        send(service.getPauseAction(), -1);
        assertEquals("[Paused]", states());
        send(ACTION_PLAY, -1);
        assertEquals("[Playing]", states());
        // Resuming keeps the 500 ms position set by seekTo before the pause.
        assertEquals(500, service.getPosition());

        // Skipping from track 1 wraps to track 0, tone_a.
        send(service.getSkipAction(), -1);
        assertEquals("tone_a", service.getNowPlayingText());
        send(service.getRewindAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getStopAction(), -1);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Skip and rewind each prepared a new track before stop ended playback.
        assertEquals("[Preparing, Playing, Preparing, Playing, Stopped]", states());
    }

    @Test
    public void repeatAndShuffleDecideWhatFollows() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(ACTION_PLAY, 0);
        playToEnd();
        // With ONE_TRACK the end of track 0 prepares and plays track 0 again.
        assertEquals("[Preparing, Playing, Preparing, Playing]", states());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps to index 0 and playback goes on.
        send(ACTION_PLAY, 1);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(ACTION_PLAY, 1);
        playToEnd();
        assertFalse(service.isActive());

        Playlist three = playlist("x", "a", "b", "c");
        three.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle order 2, 0, 1: the manual advances visit 2 then 0, and two previous steps go
        // back to 2 and wrap to 1.
        three.shuffleOrder = Arrays.asList(2, 0, 1);
        three.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(2, three.getCurrentIndex());
        three.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(0, three.getCurrentIndex());
        three.previous();
        three.previous();
        assertEquals(1, three.getCurrentIndex());
        // At the last shuffle position an automatic advance has nowhere to go and returns false.
        assertFalse(three.advance(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void conditionalActionsUrlsAndFailures() throws Exception {
        // With nothing playing, both conditional actions do nothing and no state is broadcast.
        send(ACTION_PAUSE_IF_PLAYING, -1);
        send(ACTION_PLAY_IF_PAUSED, 0);
        assertEquals("[]", states());
        send(ACTION_PLAY, 0);
        send(ACTION_PAUSE_IF_PLAYING, -1);
        send(ACTION_PLAY_IF_PAUSED, -1);
        assertEquals("[Preparing, Playing, Paused, Playing]", states());

        Intent url = new Intent(ACTION_URL).putExtra(EXTRA_URL, "http://127.0.0.1/live").putExtra(EXTRA_TITLE, "Radio");
        service.onStartCommand(url, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Radio", service.getNowPlayingText());
        // The stream also ends after the 1000 ms shadow duration, leaving the service inactive.
        playToEnd();
        assertFalse(service.isActive());

        // ShadowMediaPlayer throws IOException for this source, so the service broadcasts an error
        // and ends Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/gone.wav"), new IOException());
        service.onStartCommand(new Intent(ACTION_URL).putExtra(EXTRA_URL, "/gone.wav"), 0, 1);
        assertEquals("Unable to play /gone.wav", out.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void passingFocusLossPausesUntilFocusReturns() {
        send(ACTION_PLAY, 0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the following gain resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After a permanent loss, a later gain leaves the service paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playlistIdPlaysARegisteredListOrHasTheManagerLoadIt() throws Exception {
        Playlist other = playlist("other", "tone_a.wav");
        AudioService.addPlaylist(other);
        service.onStartCommand(new Intent(ACTION_PLAY).putExtra(EXTRA_PLAYLIST_ID, "other"), 0, 1);
        out.await(BROADCAST_TRACK_CHANGED);
        assertSame(other, service.getPlaylist());
        // The registry is static and would outlive this test, so the list is removed.
        AudioService.removePlaylist(other);

        new Playlist.PlaylistFile(playlist("saved", "tone_a.wav", "tone_b.wav")).save(app, "saved.json");
        Intent load = Audio547281_PlaylistManager.createLoadIntent(app, "saved.json");
        // No registered list has the id saved, so the service sends the load PendingIntent; the
        // test then builds and runs the manager it started.
        service.onStartCommand(new Intent(ACTION_PLAY).putExtra(EXTRA_PLAYLIST_ID, "saved").putExtra(EXTRA_TRACK_INDEX, 1)
                .putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio547281_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audio547281_PlaylistManager.class, started).create().startCommand(0, 1);
        out.await(BROADCAST_TRACK_CHANGED);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("tone_b", service.getNowPlayingText());
        // The manager was the only service started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
