/*
 * Takes SoundboardService through PLAY, a repeated PLAY, an audio-becoming-noisy broadcast, SKIP,
 * REWIND and STOP in one sequence. Along the way it checks position, playing state, the foreground
 * notification, the audio focus request and the playlist's current index. The playlist is added
 * through AudioService.addPlaylist before the service starts, because PLAY names it by id, and it
 * is removed again at the end.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String A = "com.daltavik.sholawatnabifulloffline.soundboard.action.";

    @Test
    public void playsByItsActionsRestartsOnPlayAndPausesWhenNoisy() {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports a 1000 ms duration with no preparation delay, so the playback
        // position can be advanced by idling the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Broadcasts out = new Broadcasts(app, AudioService.BROADCAST_STATE_CHANGED);
        Playlist sounds = AudioServiceTest.playlist("board", "tone_a.wav", "tone_b.wav");
        AudioService.addPlaylist(sounds);
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        Intent play = new Intent(A + "PLAY").putExtra(AudioService.EXTRA_PLAYLIST_ID, "board")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        service.onStartCommand(play, 0, 1);
        // Advancing 400 ms of looper time moves the shadow player's position to 400, which is read
        // back below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, out.await(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertEquals(400, service.getPosition());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        // A second PLAY for the same track restarts it from 0 instead of continuing from 400.
        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        // The noisy intent pauses playback rather than stopping it, so the track is still held.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());

        // Skipping from index 1, the last of the two tracks, moves to tone_a, and REWIND then
        // returns the index to 1.
        service.onStartCommand(new Intent(A + "SKIP"), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tone_a", service.getNowPlayingText());
        service.onStartCommand(new Intent(A + "REWIND"), 0, 4);
        assertEquals(1, sounds.getCurrentIndex());
        service.onStartCommand(new Intent(A + "STOP"), 0, 5);
        assertFalse(service.hasTrack());
        // Removing the playlist undoes the addPlaylist call made at the start.
        AudioService.removePlaylist(sounds);
    }
}
