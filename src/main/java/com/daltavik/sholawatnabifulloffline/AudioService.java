/*
 * Media service that drives one MediaPlayer through a PlayerController. Commands arrive through
 * onStartCommand or as direct calls from bound clients. Play, skip, rewind and completion all pick
 * an index in the current Playlist and go through startTrack, while URL intents go straight to
 * startItem. startItem releases the old player, broadcasts the track change, chooses the data
 * source (an asset, a cached file or the address itself) and prepares it in the background;
 * onPrepared then calls resume() unless a pause came in between. State changes are copied into the
 * playlist and broadcast locally, and audio focus is requested when playback starts and given up
 * on a user pause or stop.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import com.daltavik.sholawatnabifulloffline.Playlist.RepeatMode;
import com.daltavik.sholawatnabifulloffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a playlist's tracks with a MediaPlayer: assets under the playlist's folder, files and web
 * addresses. Commands come as intents or from bound clients; every change goes out as a local
 * broadcast, and a notification shows while a track is playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped goes to Preparing in startItem and to Playing in resume; Playing and Paused
     * alternate; stop() and every error lead back to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Paused, Playing }

    /**
     * NO_FOCUS_CAN_DUCK keeps playing, but at DUCK_VOLUME.
     */
    public enum FocusState { FOCUSED, NO_FOCUS, NO_FOCUS_CAN_DUCK }

    private static final String ACTION_PREFIX = "com.daltavik.sholawatnabifulloffline.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_SKIP = ACTION_PREFIX + "SKIP";
    static final String ACTION_REWIND = ACTION_PREFIX + "REWIND";
    static final String ACTION_URL = ACTION_PREFIX + "URL";
    static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

    private static final String EXTRA_PREFIX = "com.daltavik.sholawatnabifulloffline.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_URL = EXTRA_PREFIX + "URL";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.daltavik.sholawatnabifulloffline.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * Player volume while focus is lost with ducking allowed; it goes back to 1 when focus is
     * gained.
     */
    private static final float DUCK_VOLUME = 0.2f;

    // Playlists that PLAY intents can name by PLAYLIST_ID, keyed by owner class name.
    private static final Map<String, Playlist> playlists = new HashMap<>();

    /** The track that a playlist set while auto-play is on starts at. */
    public int startIndex;

    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null whenever no track is loaded; hasTrack, getPosition, getDuration and seekTo test for
     * that.
     */
    PlayerController playerController;
    AudioFocusHelper focusHelper;
    FocusState focusState = FocusState.NO_FOCUS;

    private Playlist playlist;
    /**
     * Not cleared by stop(), so getTrackTitle still names the last track, for example in error
     * messages.
     */
    private AudioItem currentItem;
    // true while the track came from a URL intent rather than the playlist
    private boolean playingUrl;
    // true while the track plays from the file that the shared cache keeps for its address
    private boolean playingCachedFile;
    /**
     * When set, setPlaylist starts startIndex at once.
     */
    private boolean autoPlay;
    /**
     * Set only when a transient focus loss paused playback; a user pause and stop() clear it.
     */
    private boolean resumeOnFocusGain;
    private String nowPlayingText = "";
    private String notificationText = "";
    /**
     * True once startForeground has posted the notification; setNotificationText re-posts only
     * while it is true.
     */
    private boolean notificationShown;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    // a PLAY intent waiting for the playlist manager to load its playlist
    private Intent pendingPlay;
    private BroadcastReceiver playlistReceiver;

    /**
     * Reports the position every second while Playing and posts itself again. It ends by itself
     * once the state changes, and it is also removed on pause, on completion and on release.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && currentItem != null) {
                onTrackProgress(currentItem.url, getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    static void addPlaylist(Playlist list) {
        synchronized (playlists) {
            // A later registration from the same owner replaces the earlier one.
            playlists.put(list.ownerClassName, list);
        }
    }

    static void removePlaylist(Playlist list) {
        synchronized (playlists) {
            // Removes the entry only when the registered playlist isSameAs this one; any other
            // entry under that name is left in place.
            if (list.isSameAs(playlists.get(list.ownerClassName))) {
                playlists.remove(list.ownerClassName);
            }
        }
    }

    private static Playlist findPlaylist(String id) {
        synchronized (playlists) {
            return playlists.get(id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Created in onCreate, on the main thread, so the progress ticks run there.
        handler = new Handler();
        focusHelper = new AudioFocusHelper(this);
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so playback
        // never resumes by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending load is cancelled and the player released before the Stopped broadcast;
        // focus and the notification go last.
        cancelPlaylistLoad();
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        abandonAudioFocus();
        removeNotification();
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX, else the playlist's current track, else startIndex. A paused current
     * track resumes and a playing one goes on. A PLAYLIST_ID that names another playlist selects
     * it from the registry, or first has the playlist manager load it.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A different PLAYLIST_ID switches playlists. When neither the registry nor a load can
        // supply the playlist, play goes on with the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist registered = findPlaylist(playlistId);
            if (registered != null) {
                setPlaylist(registered);
            } else if (loadPlaylist(intent)) {
                // Playback goes on later from the load receiver, which calls play again with this
                // same intent.
                return;
            }
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            // For example, a missing TRACK_INDEX (-1) with current index 3 plays track 3. With no
            // valid current index, startIndex is used, and startTrack does nothing if getItem
            // gives null for it.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // The same index and the same address as the loaded track mean no restart. Paused resumes,
        // Preparing and Playing are left alone, and only a Stopped track starts again.
        if (playerController != null && !playingUrl && index == playlist.getCurrentIndex()
                && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playbackState != PlaybackState.Stopped) {
                return;
            }
        }
        startTrack(index);
    }

    /**
     * Pauses a playing track. A track still preparing stays paused once prepared. The user's
     * pause gives up audio focus; a pause for a passing focus loss keeps it.
     */
    void pause(boolean userRequested) {
        if (playbackState == PlaybackState.Playing) {
            // Ticks stop first, so no progress is reported after the pause.
            handler.removeCallbacks(progressTask);
            playerController.pause();
            setPlaybackState(PlaybackState.Paused);
            // false keeps the notification up but ends foreground status while paused.
            stopForeground(false);
            setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Preparing) {
            // The player has nothing to pause yet; onPrepared sees Paused and does not start.
            setPlaybackState(PlaybackState.Paused);
        } else {
            // Stopped or already Paused: nothing changes, not even focus.
            return;
        }
        if (userRequested) {
            resumeOnFocusGain = false;
            abandonAudioFocus();
        }
    }

    /**
     * Unlike ACTION_PAUSE, this leaves a track that is still preparing alone.
     */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a Paused service plays; play() then handles the intent as usual, including a
        // different TRACK_INDEX.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        resumeOnFocusGain = false;
        abandonAudioFocus();
        removeNotification();
        onPlaybackStopped();
        // stopSelf ends the started state; bound clients keep the service alive until they unbind.
        stopSelf();
    }

    /** Plays the next track in play order, wrapping at the end. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the previous track in play order, wrapping at the start. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the URL extra (a web address or a file path) with the TITLE extra, outside the playlist. */
    void playUrl(Intent intent) {
        // A missing or empty URL is ignored, and current playback goes on.
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0) {
            return;
        }
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = url;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            builder.title = title;
        }
        // Anything that is not an http or https address is treated as a local file path.
        builder.type = URLUtil.isNetworkUrl(url) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE;
        // Set before startItem, so that its TRACK_CHANGED broadcast carries index -1 and
        // completion stops instead of advancing.
        playingUrl = true;
        startItem(builder.build());
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            // The playlist's index is set before startItem reads it for the broadcast.
            playlist.setCurrentIndex(index);
            playingUrl = false;
            startItem(item);
        }
    }

    private void startItem(AudioItem item) {
        // Releasing the previous player also stops its progress ticks.
        releasePlayer();
        currentItem = item;
        playingCachedFile = false;
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        // A URL track reports -1, since it has no place in the playlist.
        changed.putExtra(EXTRA_TRACK_INDEX, playingUrl ? -1 : playlist.getCurrentIndex());
        broadcast(changed);
        onTrackChanged(item.url);
        setNowPlayingText(getTrackTitle());
        // Preparing is broadcast before the data source is set, so a failure below still reaches
        // Stopped through reportError.
        setPlaybackState(PlaybackState.Preparing);

        MediaPlayer player = new MediaPlayer();
        playerController = new PlayerController(player, !item.type.isLiveStream(), this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // setAudioAttributes exists only from Lollipop on; older versions use the music stream
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            if (item.type == AudioItem.TrackType.ASSET) {
                String path = item.url;
                if (playlist.folderPath != null && playlist.folderPath.length() > 0) {
                    // Assets open relative to the playlist's folder when it has one; for example,
                    // folder "audio" and url "a.mp3" give "audio/a.mp3".
                    path = playlist.folderPath + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed here whatever happens.
                    afd.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The cached file is used only when the shared cache keeps the address and the
                // file still exists; otherwise the address or path itself goes to the player.
                String cachedPath = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : "";
                playingCachedFile = cachedPath.length() > 0 && new File(cachedPath).exists();
                player.setDataSource(playingCachedFile ? cachedPath : item.url);
            }
            // Preparation runs in the background and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A failed open ends in stop() and an ERROR broadcast naming the track.
            reportError(getString(R.string.audio_error_playing, getTrackTitle()));
        }
    }

    private void resume() {
        // Reached both for a paused track and, through onPrepared, for one that has just finished
        // preparing.
        if (playerController.isPrepared()) {
            setPlaybackState(PlaybackState.Playing);
            setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayback();
        } else {
            // onPrepared starts it
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // paused while preparing: it waits for PLAY
        if (playbackState != PlaybackState.Paused) {
            resume();
        }
    }

    void startPlayback() {
        // start() runs whatever the focus request returned.
        requestAudioFocus();
        playerController.start();
        // Posting the notification makes the service foreground while it plays.
        startForeground(getNotificationId(), buildNotification());
        notificationShown = true;
        handler.removeCallbacks(progressTask);
        // Any earlier tick is removed first, so only one progress loop runs.
        handler.postDelayed(progressTask, 1000L);
        onPlaybackStarted();
    }

    /** At the end of a track: the same one again, the next one, or stop, as the repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Ticks stop before the completion hook, so no progress follows the end of the track.
        handler.removeCallbacks(progressTask);
        onPlaybackCompleted();
        // URL tracks never advance. An AUTOMATIC advance follows the repeat mode, and false from
        // it ends playback through stop().
        if (!playingUrl && playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        reportError(getString(R.string.audio_error_playing, getTrackTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void reportError(String message) {
        // stop() runs first, so whoever receives the ERROR broadcast finds the service already
        // stopped.
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error);
    }

    private void releasePlayer() {
        if (handler != null) {
            handler.removeCallbacks(progressTask);
        }
        if (playerController != null) {
            // The field is cleared, so hasTrack turns false and the null checks elsewhere apply.
            playerController.release();
            playerController = null;
        }
    }

    /**
     * Sends the PLAYLIST_LOAD_INTENT and plays the intent again once the manager (whose actions
     * start with PLAYLIST_MANAGER_PREFIX) reports the playlist loaded. False when it cannot.
     */
    private boolean loadPlaylist(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || prefix == null) {
            return false;
        }
        // Only one load runs at a time: an earlier waiting PLAY is dropped together with its
        // receiver.
        cancelPlaylistLoad();
        pendingPlay = intent;
        // The manager answers on PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR under its prefix,
        // and any of them ends the wait.
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // The intent is taken before cancelPlaylistLoad clears pendingPlay.
                Intent play = pendingPlay;
                cancelPlaylistLoad();
                // Even a LOADED answer counts as a failure unless the playlist is now registered
                // under the intent's PLAYLIST_ID. The retry then finds it through findPlaylist and
                // does not load again.
                if (loadedAction.equals(result.getAction())
                        && findPlaylist(play.getStringExtra(EXTRA_PLAYLIST_ID)) != null) {
                    play(play);
                } else {
                    reportError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            // The receiver is registered before sending, so an answer that arrives at once is not
            // missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPlaylistLoad();
            return false;
        }
        return true;
    }

    private void cancelPlaylistLoad() {
        if (playlistReceiver != null) {
            // The receiver is unregistered and the field cleared together, so a second call does
            // nothing more.
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlay = null;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, which setPlaylist hands on to a
            // replacement list.
            playlist.playbackState = state;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, state.name());
        // PLAYER_TYPE is getPlayerMode(), which is 0 in this class.
        changed.putExtra(EXTRA_PLAYER_TYPE, getPlayerMode());
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(changed);
    }

    /** Updates the notification's text, and the notification itself when it shows. */
    void setNotificationText(String text) {
        notificationText = text;
        // Until playback has started once, only the text is stored; buildNotification picks it up
        // later.
        if (notificationShown) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification());
        }
    }

    /** Tapping the notification opens the playlist's owner screen. */
    private Notification buildNotification() {
        // The notification is ongoing, so it cannot be swiped away, only while Playing; a paused
        // one can be dismissed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playbackState == PlaybackState.Playing);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // FLAG_IMMUTABLE exists only from Android M on.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // With request code 0 and FLAG_UPDATE_CURRENT, each build updates the extras of the
            // one pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    private void removeNotification() {
        // stopForeground(true) removes a foreground notification; the cancel covers one left
        // behind by a pause's stopForeground(false).
        stopForeground(true);
        if (notificationShown) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
            notificationShown = false;
        }
    }

    private void broadcast(Intent intent) {
        // Every local broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Built once, so that abandoning passes the request that was granted. */
    AudioFocusRequest getAudioFocusRequest() {
        // Reached only on Android O and later, where AudioFocusRequest exists, and only after
        // focusHelper has been created in onCreate.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Being FOCUSED already skips the request, and a refusal leaves the state as it was.
        if (focusState != FocusState.FOCUSED && focusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.requestFocus(getAudioFocusRequest())
                    : focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.FOCUSED && focusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.abandonFocus(getAudioFocusRequest())
                    : focusHelper.abandonFocus();
            // focusState goes to NO_FOCUS only when the system accepts the abandon.
            if (abandoned) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    /**
     * A passing loss pauses until focus comes back, a loss that allows ducking lowers the volume,
     * and a lasting loss pauses for good.
     */
    void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = FocusState.FOCUSED;
                if (playerController != null) {
                    // Full volume again after any ducking.
                    playerController.setVolume(1f);
                }
                // Only a pause caused by a transient loss resumes; a user's pause stays paused.
                if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                    resumeOnFocusGain = false;
                    resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusState = FocusState.NO_FOCUS_CAN_DUCK;
                if (playerController != null) {
                    playerController.setVolume(DUCK_VOLUME);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusState = FocusState.NO_FOCUS;
                if (playbackState == PlaybackState.Playing) {
                    pause(false);
                    // Set after pause(false), which leaves both this flag and the focus alone.
                    resumeOnFocusGain = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusState = FocusState.NO_FOCUS;
                // pause(true) also clears resumeOnFocusGain, so a later gain does not start
                // playback again.
                pause(true);
                break;
        }
    }

    // Hooks for subclasses.
    protected void onTrackProgress(String track, long position) {}

    protected void onTrackChanged(String track) {}

    protected void onPlaybackStarted() {}

    protected void onPlaybackPaused() {}

    protected void onPlaybackStopped() {}

    protected void onPlaybackCompleted() {}

    int getNotificationId() {
        // Also the id under which the notification is re-posted and cancelled.
        return R.id.audio_play_notification;
    }

    /** Sent as the PLAYER_TYPE of state broadcasts. */
    int getPlayerMode() {
        return 0;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist that is the same as the current one takes over its playback state, and its
     * current index where it has none and that index still holds the track being played.
     */
    public void setPlaylist(Playlist list) {
        // Setting the same instance again does nothing, not even auto-play.
        if (list != playlist) {
            if (list != null && list.isSameAs(playlist)) {
                list.playbackState = playbackState;
                int index = playlist.getCurrentIndex();
                // For example, the old list is at index 2 playing X, and the new list has no valid
                // current index but its item 2 is X; the new list then gets index 2.
                if (!list.isValidIndex(list.getCurrentIndex()) && AudioItem.sameTrack(list.getItem(index), currentItem)) {
                    list.setCurrentIndex(index);
                }
            }
            playlist = list;
            // With auto-play on, every newly set playlist starts at startIndex, which replaces
            // whatever is playing.
            if (autoPlay && list != null && list.isValidIndex(startIndex)) {
                startTrack(startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        // With no playlist set, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public RepeatMode getDefaultRepeat() {
        return RepeatMode.OFF;
    }

    public ShuffleMode getDefaultShuffle() {
        return ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The current track's title, else its address. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // An empty title also falls back to the address.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** Whether a track is loaded in the player (preparing, playing or paused). */
    public boolean hasTrack() {
        return playerController != null;
    }

    /** Busy with a track: preparing or playing it. */
    public boolean isActive() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Playing from the network rather than from the device or its cached copy. */
    public boolean isStreaming() {
        // A REMOTE address played from its cached file counts as local.
        return hasTrack() && !playingCachedFile && (currentItem.type == AudioItem.TrackType.REMOTE || currentItem.type == AudioItem.TrackType.LIVE_STREAM);
    }

    /** Milliseconds, -1 when unknown. */
    public int getPosition() {
        return playerController != null ? playerController.getPosition() : -1;
    }

    public int getDuration() {
        return playerController != null ? playerController.getDuration() : -1;
    }

    /** Seeks the current track (not a live stream) and broadcasts the new position. */
    public void seekTo(int position) {
        // Nothing is broadcast when no player is loaded or it does not support SEEK_TO.
        if (playerController != null && playerController.isCommandSupported(PlayerController.PlaybackCommand.SEEK_TO)) {
            playerController.seekTo(position);
            Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
            changed.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(changed);
            // The progress hook hears of the seek at once, instead of at the next one-second tick.
            onTrackProgress(currentItem.url, position);
        }
    }
}
