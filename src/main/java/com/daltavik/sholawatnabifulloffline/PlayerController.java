/*
 * Sits between the service and the MediaPlayer: it catches the prepared callback to record
 * readiness, then forwards it, and passes play, pause, seek and volume straight through.
 */
package com.daltavik.sholawatnabifulloffline;

import android.media.MediaPlayer;

/**
 * Wraps the audio service's MediaPlayer for one track and says which commands it takes: nothing
 * before the track is prepared, and no seeking in a live stream.
 */
final class PlayerController implements MediaPlayer.OnPreparedListener {
    enum PlaybackCommand { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;
    private final MediaPlayer.OnPreparedListener listener;
    private boolean prepared;

    PlayerController(MediaPlayer player, boolean seekable, MediaPlayer.OnPreparedListener listener) {
        this.player = player;
        this.seekable = seekable;
        this.listener = listener;
        // Registering itself replaces any prepared listener already set on the player; the
        // caller's listener is reached only through onPrepared.
        player.setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The flag is set before forwarding, so the listener already sees isPrepared() return
        // true.
        prepared = true;
        listener.onPrepared(mp);
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isCommandSupported(PlaybackCommand command) {
        // Example: once prepared with seekable false, SEEK_TO gives false; before prepare, every
        // command gives false.
        return prepared && (command != PlaybackCommand.SEEK_TO || seekable);
    }

    void start() {
        player.start();
    }

    void pause() {
        player.pause();
    }

    void seekTo(int position) {
        player.seekTo(position);
    }

    void setVolume(float volume) {
        // The same volume goes to the left and right channels.
        player.setVolume(volume, volume);
    }

    /** -1 until the track is prepared. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void release() {
        player.release();
    }
}
