/*
 * Runs soundboard playback as a service driven by action strings. onStartCommand maps each action
 * to the play, pause, skip, stop, rewind, URL or conditional play and pause calls inherited from
 * AudioService, and the noisy-output receiver feeds a pause intent into that same dispatcher.
 * Audio focus is requested and abandoned through focusHelper, with focusState tracking the result.
 * On Android O and newer this uses one cached AudioFocusRequest; older versions use the
 * stream-based call. The progress, track-change and playback lifecycle hooks do nothing.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by getAudioFocusRequest and then reused, so a focus request and its later
     * abandon pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;
    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // onCreate registers the receiver only for this action, but the check still filters
            // any other intent that reaches it.
            if ( intent.getAction().equals( "android.media.AUDIO_BECOMING_NOISY" ) )
            {
                Intent pauseIntent = new Intent( "com.daltavik.sholawatnabifulloffline.soundboard.action.PAUSE", null, context, AudioService.class );

                pauseIntent.putExtra( "com.daltavik.sholawatnabifulloffline.extra.IGNORE_PAUSE_IF_STOPPED", true );

                // Calls onStartCommand directly rather than sending the intent, so the PAUSE
                // branch runs pause(true) at once on this service instance.
                onStartCommand( pauseIntent, 0, 0 );
            }
        }
    };

    @Override
    protected final void onTrackProgress(String track, long position) {}

    @Override
    protected final void onTrackChanged(String track) {}

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if ((this.playbackState == AudioService.PlaybackState.Playing) && (this.playerController != null)
                && (this.playerController.isCommandSupported(PlayerController.PlaybackCommand.SEEK_TO)))
            this.playerController.seekTo(0);
        // super.play still runs after the seek, so a repeated press starts the sound over. When
        // nothing is playing or seeking is unsupported, only the normal play path runs.
        super.play(intent);
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getPlayerMode() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.daltavik.sholawatnabifulloffline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.daltavik.sholawatnabifulloffline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.daltavik.sholawatnabifulloffline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.daltavik.sholawatnabifulloffline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.daltavik.sholawatnabifulloffline.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once, asking for transient focus that may duck, accepting a delayed gain and
        // pausing instead of lowering volume when ducked. focusHelper receives the focus changes.
        if ( audioFocusRequest == null )
            audioFocusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK ).setAudioAttributes(  getAudioAttributes() ).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener( focusHelper ).build();
        return audioFocusRequest;
    }

    @Override
    protected final void onPlaybackStarted() {}

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons only while focus is held, because && short-circuits before abandonFocus
            // otherwise. A failed abandon leaves focusState at FOCUSED.
            if ((this.focusState == AudioService.FocusState.FOCUSED) && (this.focusHelper != null) && (this.focusHelper.abandonFocus(getAudioFocusRequest()))) {
                this.focusState = AudioService.FocusState.NO_FOCUS;
            }
        }
        else if ((this.focusState == AudioService.FocusState.FOCUSED) && (this.focusHelper != null) && (this.focusHelper.abandonFocus())) {
            // Pre-O path abandons without a request object, under the same state rules.
            this.focusState = AudioService.FocusState.NO_FOCUS;
        }
    }

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackCompleted() {}

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context and paired with the unregister in onDestroy. A
            // failed registration is swallowed, and the service then runs without the noisy-output
            // pause.
            getApplicationContext().registerReceiver(this.becomingNoisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // so the catch also covers a failed registration in onCreate.
            getApplicationContext().unregisterReceiver(this.becomingNoisyReceiver);
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // For example, title "Track" and the label "Playing" give "Track (Playing)". The prepared
        // player is started after the state and text are set.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, an unlisted action and every handled action all return START_NOT_STICKY,
        // so the system does not restart the service with a null intent after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if ( "com.daltavik.sholawatnabifulloffline.soundboard.action.PLAY".equals( action ) ) {
                play(intent);
            }
            else if ( "com.daltavik.sholawatnabifulloffline.soundboard.action.PAUSE".equals( action ) ) {
                pause(true);
            }
            else if ( "com.daltavik.sholawatnabifulloffline.soundboard.action.SKIP".equals( action ) ) {
                skip();
            }
            else if ( "com.daltavik.sholawatnabifulloffline.soundboard.action.STOP".equals( action ) ) {
                stop();
            }
            else if ( "com.daltavik.sholawatnabifulloffline.soundboard.action.REWIND".equals( action ) ) {
                rewind();
            }
            else if ( "com.daltavik.sholawatnabifulloffline.soundboard.action.URL".equals( action ) ) {
                playUrl(intent);
            }
            else    if ( "com.daltavik.sholawatnabifulloffline.soundboard.action.PAUSE_IF_PLAYING".equals( action ) ) {
                pauseIfPlaying();
            }
            else if ( "com.daltavik.sholawatnabifulloffline.soundboard.action.PLAY_IF_PAUSED".equals( action ) ) {
                playIfPaused(intent);
            }
            else {
                return START_NOT_STICKY;
            }

        }
        return START_NOT_STICKY;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Requests only when not already focused. A refused request leaves focusState
            // unchanged, so the next call tries again.
            if ((this.focusState != AudioService.FocusState.FOCUSED) && (this.focusHelper != null) && (this.focusHelper.requestFocus(getAudioFocusRequest()))) {
                this.focusState = AudioService.FocusState.FOCUSED;
            }
        }
        else if ((this.focusState != AudioService.FocusState.FOCUSED) && (this.focusHelper != null) && (this.focusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            // Pre-O path requests focus for the music stream instead of passing an
            // AudioFocusRequest.
            this.focusState = AudioService.FocusState.FOCUSED;
        }
    }
}
