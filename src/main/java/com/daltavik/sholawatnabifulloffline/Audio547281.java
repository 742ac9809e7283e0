/*
 * Shows a playlist of audio tracks with a transport bar and keeps it in step with two bound
 * services: AudioService, which plays the tracks, and AudioCacheService, which tracks downloaded
 * copies. The playlist is built from four string-array resources, or loaded or expanded by
 * Audio547281_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. Playback changes arrive the same way through AudioServiceReceiver.
 * CacheSyncTask reconciles cache entries with stored files and with the playing track in the
 * background. Services are bound and receivers registered in onStart and released in onStop, so UI
 * code must tolerate a null audioService or playlist.
 */
package com.daltavik.sholawatnabifulloffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavik.sholawatnabifulloffline.AudioService.PlaybackState;
import com.daltavik.sholawatnabifulloffline.Playlist.RepeatMode;
import com.daltavik.sholawatnabifulloffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener. onClick handles the transport buttons, onItemClick plays a
 * tapped row, and onCreateItemContextMenu builds the long-press menu whose group ids
 * onContextItemSelected dispatches on.
 */
public class Audio547281 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * onCreate resolves this through AppTitleHelper while it is still -1. The share actions use it
     * to name the app when no track text is available.
     */
    int appTitleResId = -1;

    /**
     * This activity's playlist. onServiceConnected swaps it for the service's own instance when
     * isSameAs matches. After that, calls such as setCurrentIndex act on the object the service
     * plays from.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state. Comparing it with the no_track string decides whether Stopped broadcasts and
     * refreshPlayerUi may overwrite the title.
     */
    private String statusText;
    /**
     * onCreate sets this for a fresh launch that was not opened from a notification. It is
     * consumed once, by onServiceConnected or refreshPlaylistAdapter, whichever first finds both
     * the playlist and the service present.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private MenuItem refreshMenuItem;
    /**
     * True when a saved playlist exists or onCreate built one from resources. While true, onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a refresh animation requested while refreshMenuItem was still null.
     * onCreateOptionsMenu replays it, and it survives recreation under the
     * StartProgressWhenActionReady key.
     */
    private boolean refreshAnimating;
    /**
     * onCreateOptionsMenu reads this to decide whether the refresh menu item is kept or removed.
     */
    private boolean needRefreshAction;
    private static boolean enabled = true;
    /**
     * Pending sound request from the context menu. The type is 1, 2 or 3 (ringtone, notification,
     * alarm) and also serves as the permission request code; the index is the playlist row it
     * applies to. -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType audioStreamType = PlayerType.STREAM;
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Placeholder tints. applyToolbarColors replaces both from the toolbar theme in onCreate, and
     * again when the toolbar swatch is ready.
     */
    private int tintColorDefault = -536870913;
    private int tintColorActive = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. Together they keep onStart from binding twice and let onStop unbind a
     * connection that has not yet arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; it flips each time titleBlinkTimer runs.
     */
    private boolean titleBlinkState = false;
    private final Handler handler = new Handler();
    /**
     * The running cache pass, or null. Only one runs at a time: startCacheSync checks this field,
     * and onPostExecute and onStop clear it.
     */
    private CacheSyncTask cacheSyncTask;
    // A pass was asked for while one ran: it runs again when that one ends.
    private boolean cacheSyncRequested;
    /**
     * Set from the binder in onServiceConnected. It keeps its value after onServiceDisconnected or
     * onStop and only onDestroy clears it, so a non-null value does not imply serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService from onStart. It is therefore true once binding was
     * accepted, before cacheConnection reports the connection.
     */
    private boolean cacheBound;
    /**
     * Cached seek bar. refreshPlayerUi looks it up again on every call, and onStop drops it.
     */
    private SeekBar seekBar;

    /**
     * Connection to AudioService. It is bound in onStart and, when the binding was lost, again in
     * playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the transport bar before the playlists are reconciled below, then blinks
            // the time if the service is paused on this playlist.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet. It is given this playlist at index 0 with
                // auto-play off, which prepares it without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service already holds an equivalent playlist. The activity adopts that
                    // instance and points the adapter at it, so rows show the service's current
                    // index and state.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent wins over the general auto-play flag.
                // Both are cleared after one play, so a later reconnect does not start playback
                // again. Unlike refreshPlaylistAdapter, this path plays whatever the current
                // playback state is.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The indicators follow getShuffleMode and getRepeatMode, which read the saved
            // preferences before the playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // This is one of two places where both services may first be present. A cache pass is
            // tried here, and again when the cache service connects.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it moves the service onto the shared
     * audio_cache.dat file and folds this activity's older cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // Switch the service to the shared cache file, saving the one currently open
            if (audioCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                    // A null or empty current file has nothing to save or close. The shared file
                    // is selected directly, with true rather than false as the second argument.
                    if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                        audioCacheService.selectCache("audio_cache.dat", true);
                    } else {
                        audioCacheService.saveCacheFile(audioCacheService.currentFile);
                        audioCacheService.closeCache(audioCacheService.currentFile);
                        audioCacheService.selectCache("audio_cache.dat", false);
                    }
                }
            } else {
                // With no cache map loaded at all, the shared file is selected without saving
                // anything first.
                audioCacheService.selectCache("audio_cache.dat", false);
            }
            // Merge this activity's own cache file into the shared one
            if (!AudioCacheService.isNotFound(audioCacheService, "Audio547281_cache.dat")
                    && !"Audio547281_cache.dat".equals(audioCacheService.currentFile)) {
                // The merge runs as a separate AudioCacheLoader service request carrying the file
                // name and MERGE_AND_DELETE. It is sent only when the per-activity file exists and
                // is not already the open file.
                Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.FILENAME", "Audio547281_cache.dat");
                loaderIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loaderIntent);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Marks the cache service as unbound and drops pendingTask; audioCacheService keeps
            // its reference.
            pendingTask = null;
        }
    };

    /**
     * Runs a cache pass once both services are connected, and again when the playlist is in place
     * or the cache has loaded its file; never two at once.
     */
    private void startCacheSync() {
        // A call while a pass runs only raises the flag; a call with no pass running clears it.
        // Example: a PLAYLIST_LOADED refresh arrives mid-pass and sets the flag. onPostExecute
        // sees it and calls this again, which finds cacheSyncTask null, resets the flag to false
        // and starts one fresh pass.
        cacheSyncRequested = cacheSyncTask != null;
        // Both services must be present. If either is missing nothing starts, and the connection
        // callbacks call this again once they arrive.
        if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist, both services and the list adapter through this
            // reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible. startTitleBlink posts the run;
     * showTitleView stops the timer and forces the view visible.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label. It reposts itself every 1000
     * ms while the service reports playing, and stops on the first run where it does not. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio547281.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reports SetRingtoneService results as toasts. A missing type extra defaults to
     * TYPE_RINGTONE. Any type other than ringtone, notification or alarm makes getRingtoneTypeName
     * throw.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int ringtoneType = intent.getIntExtra("com.daltavik.sholawatnabifulloffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.daltavik.sholawatnabifulloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.ringtone_set, getRingtoneTypeName(ringtoneType)));
            } else if ("com.daltavik.sholawatnabifulloffline.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_ringtone, getRingtoneTypeName(ringtoneType)));
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the transport bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays some other playlist, so another
            // screen's playback does not change this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.daltavik.sholawatnabifulloffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.STATE");
                // valueOf needs an exact constant name, so a missing or unrecognized state name
                // makes it throw.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero and brings the play button
                    // back. The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTitleView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button at once, before playback begins, together
                    // with the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitleView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused keeps the position on screen and blinks the current time instead of
                    // resetting it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Playing reloads duration, position and title from the service and restarts
                    // the position polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showTitleView();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, because the adapter shows playback state
                // per row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.daltavik.sholawatnabifulloffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks report the new position directly, which updates the bar even when the
                // polling loop is not running.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.daltavik.sholawatnabifulloffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.daltavik.sholawatnabifulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and the title is not already no_track, which matches what the
                // Stopped case shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.daltavik.sholawatnabifulloffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.daltavik.sholawatnabifulloffline.broadcast.ERROR".equals(action)) {
                // onStart registers TRACK_CHANGED, but it falls through this chain with no action.
                // Only ERROR reaches this branch, and its message replaces the title when present.
                String errorMessage = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist. It reconciles each cache entry with the file on storage
     * and with the service's current track. It returns Boolean true when any entry changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio547281 activity;

        @Override
        protected final Object doInBackground(Object[] v) {
            boolean isChanged = false;
            // Without a playlist or a cache service the pass ends at once and reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return isChanged;
            }

            String state = Environment.getExternalStorageState();
            // Read-only media counts as available here, since the pass only checks whether files
            // exist.
            boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            boolean autoDownload = NetworkStatus.isAutoDownloadAllowed();
            if (activity.audioService != null) {
                // When the service plays a different playlist, the current item comes from
                // AudioItem.empty() instead of the service.
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isCurrentPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                String url;
                int max = activity.playlist.size();
                for (int i = 0; i < max; ++i) {
                    if (isCancelled()) {
                        break;
                    } else {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.url;

                        boolean selected = false;
                        // A row matches the current track when both URLs are non-null and equal
                        // after AudioItem.normalizeUrl, ignoring case.
                        if (currentItem != null && item.url != null && currentItem.url != null) {
                            selected = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                        }

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // An entry marked for deletion whose file cannot be found, or whose
                            // storage is unmounted, gets setFlag(url, false). If the file is
                            // still there, the mark stays.
                            if (cacheItem.markedForDelete) {
                                if (!(externalStorage && isCachedFilePresent(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                if (externalStorage && isCachedFilePresent(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.READY);
                                }
                                isChanged = true;
                            }

                            // The status used below is read from the entry fetched above, after
                            // the reconciliation steps.
                            CacheItem.Status status = cacheItem.state;
                            // Queued entries start downloading only when NetworkStatus allows
                            // automatic downloads, and only for playable tracks that are not live
                            // streams.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isPlayable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (!isCurrentPlaylist || !selected) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    isChanged = true;
                                }
                            }
                        }

                        // The current track's row gets STREAMING, PLAYING or PAUSED to match the
                        // service, whether or not its URL had a cache entry. A current track that
                        // is neither playing nor paused keeps its status.
                        if (isCurrentPlaylist && selected) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                isChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service there is no current track, so only the delete-mark and
                // downloaded-file checks run.
                int count = activity.playlist.size();
                String url;
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        url = item.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.markedForDelete) {
                                if (!(externalStorage && isCachedFilePresent(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                if (externalStorage && isCachedFilePresent(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.READY);
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }

            return isChanged;
        }

        /**
         * A cancelled pass does nothing here; onStop has already cleared cacheSyncTask.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean)result;
            // After cancel, AsyncTask calls onCancelled instead of this method. The check returns
            // before touching the activity in any case.
            if (isCancelled()) {
                return;
            }
            // The slot is cleared before a requested follow-up starts, so startCacheSync can
            // create the next task.
            activity.cacheSyncTask = null;
            if (activity.cacheSyncRequested) {
                activity.startCacheSync();
            }
            // The list is redrawn only after passes that changed an entry.
            if (isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * AudioCacheService.LOADED announces a cache file load. Each one starts another pass, so rows
     * reflect the freshly loaded entries.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Builds share text from the title, then artist, album and year in parentheses separated by
     * commas. The URL follows when hasExtraInfo is true, and the whole is wrapped in the
     * listening_to string. Example: title T, album A and year Y with no artist give T (A, Y);
     * title T alone gives T. With no title the URL is used; with neither, the format receives an
     * empty string.
     */
    private String describeItem(AudioItem item) {
        String trackName = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            trackName = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                trackName += " (";
                if (hasArtist) {
                    trackName += artist;
                    if (hasAlbum) {
                        trackName += ", " + album;
                    }
                    if (hasYear) {
                        trackName += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackName += year;
                        }
                    }
                }
                trackName += ")";
            }
            // Items with extra info get their URL appended after a space.
            if (item.hasExtraInfo()) {
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            trackName = item.url;
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Storage-permission step of the sound chain. It records the request, then asks for
     * WRITE_EXTERNAL_STORAGE if not yet granted, through a rationale dialog when Android says one
     * should be shown, and returns so onRequestPermissionsResult can finish. When the permission
     * is already granted, the sound is set right away.
     */
    private void requestStoragePermissionThenSetAs(final int ringtoneType, final int selectedIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = selectedIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type 1, 2 or 3, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio547281.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, and any other button value, drop the pending request.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                return;
            }
        }

        // Maps the menu's type numbers onto RingtoneManager types. A value outside 1 to 3 sets
        // nothing and only clears the pending request.
        switch (ringtoneType) {
            case 1:
                setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio547281_playlist.json, accepting it only if it
     * is no older than maxAge milliseconds. The outcome arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.action.LOAD", null, this, Audio547281_PlaylistManager.class);
        loadIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.FILENAME", "Audio547281_playlist.json");
        loadIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
     * copies them into trackInfoView, and onSaveInstanceState carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). onPrepareDialog reads it
     * to pick a task, and showTrackInfo clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream whose lookup returned no stream info. isDifferentFromLastHtml
     * compares against it so the same URL is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be shown. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Callback target of the info tasks. The work is posted to the handler created with the
     * activity, so the dialog switch runs on that thread. It removes the progress dialog and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // progress

                    String shoutcastInfo;
                    // Stream details are used only when streamInfo is non-null and is not the
                    // object StreamInfo.empty() returns. Otherwise the title is the item title and
                    // the details section stays empty.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title Radio and stream name Live give Radio, a blank line, then
                        // Live.
                        if (streamInfo.getName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The remaining lines give current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // This method blanks artist, album and year every time, so onPrepareDialog
                    // hides those sections for info shown through it.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track_info
                    String url = item.url;
                    // A null result for a live stream records its URL. The next info request for
                    // that URL skips the remote lookup and shows the item details directly.
                    if (streamInfo == null && item.type.isLiveStream() && isDifferentFromLastHtml(url)) {
                        lastBadHtml = url;
                    }
                }
            });
        }
    }

    void resetTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    // New text starts at the top.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // The next showDialog(2) builds the dialog anew and onPrepareDialog fills it from the fields.
    void refreshTrackInfoDisplay() {
        removeDialog(2);
    }

    /**
     * Returns false for a null URL, so a live item without a URL goes straight to showTrackInfo
     * with empty stream info.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Row to play, taken from the launching intent's AutoPlayTrack extra. It is -1 when there is
     * none or once it has been used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The path comes from the cache service, so a missing service counts as not present, as does a
     * null or empty file name.
     */
    private static boolean isCachedFilePresent(Audio547281 activity, String cachedFileName) {
        return activity.audioCacheService != null && cachedFileName != null && cachedFileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedFileName)).exists();
    }

    /**
     * When both views exist, exactly one of play and pause is visible. Pause shows only when
     * playing is true and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used on Android M and later while the app cannot yet change system settings. After
     * confirmation it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsThenSetAs(final int ringtoneType, final int selectedIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = selectedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.daltavik.sholawatnabifulloffline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast, so a new message replaces the text of one still showing instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the default tint comes from the toolbar theme; if that theme
     * attribute is 0, the previous tintColorDefault stays. The active tint is derived from the
     * default through ThemeHelper.getActiveTint, or equals it when there is no toolbar theme.
     * Buttons and time text get the default tint; shuffle and repeat start with the active tint
     * until their update methods recolour them.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeHelper.getThemeAttrValue(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeHelper.getDefaultTint(ThemeHelper.getThemedContext(this, toolbarTheme));
                tintColorDefault = textColor;
            }
        } else {
            tintColorDefault = textColor;
        }
        tintColorActive = tintColorDefault;
        int toolbarTheme = ThemeHelper.getThemeAttrValue(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColorActive = ThemeHelper.getActiveTint(ThemeHelper.getThemedContext(this, toolbarTheme), tintColorDefault);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColorDefault, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColorDefault, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColorDefault);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColorDefault);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(tintColorDefault, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColorDefault, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColorActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColorDefault);
        }
    }

    /**
     * Checks run in order: writable external storage, a playlist, a valid row, not a live stream,
     * and telephony for the ringtone type. Each failure shows a long toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String fmt = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (playlist.isValidIndex(selectedIndex)) {
                selectedItem = playlist.getItem(selectedIndex);
            }
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneServiceIntent.putExtra("com.daltavik.sholawatnabifulloffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneServiceIntent.putExtra("com.daltavik.sholawatnabifulloffline.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                    setRingtoneServiceIntent.putExtra("com.daltavik.sholawatnabifulloffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneServiceIntent);
                }
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the row current, then plays only when the adapter has an item at that index and a
     * service reference exists. The service receives this playlist and a play intent carrying the
     * index. titleView is dropped so the next setTrackTitle finds the view afresh.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            // audioService can outlive the binding after onServiceDisconnected or onStop, so the
            // play intent is also used to bind again. onServiceConnected then refreshes the UI
            // instead of this method.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Posts the blink task once with the timer's delay; the running flag keeps repeated calls from
     * posting it twice.
     */
    private void startTitleBlink() {
        if (titleBlinkTimer != null) {
            BlinkTimer timer = titleBlinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delay);
                timer.running = true;
            }
        }
    }

    /**
     * Acts only once currentTimeView is cached; the blink task changes nothing without that view
     * either.
     */
    private void showTitleView() {
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL, and any other value, gets the plain shuffle icon in the active tint. SHUFFLE
     * keeps the current icon in the default tint, so the two states differ by colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColorActive;
                    break;
                case SHUFFLE:
                    color = tintColorDefault;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlists, persists it and shows the message, if any. Turning
     * shuffle on reshuffles this playlist and copies its order into the service's playlist when
     * the sizes fit, so both share one order. Otherwise the service playlist shuffles itself.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                boolean orderCopied = false;
                // Example: both lists hold 10 items and this order has 10 entries, so it is
                // copied. If the service list holds 12, the copy is skipped and
                // servicePlaylist.shuffle() runs. A null or empty service list also takes the
                // copy.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads before any playlist or
                // service default; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the active tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the default tint. Any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColorActive;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColorDefault;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    color = tintColorDefault;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, then persists it under REPEAT_MODE for
     * getRepeatMode, updates the indicator and shows the message, if any.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. Callers
     * assign playlist before calling, so the comparison is between the service's list and the new
     * one. If they differ and isSameAs says they are different lists, the method returns and the
     * service keeps its own. Otherwise the service's current item is located in the new list, the
     * playback state is copied, and the new list is installed at start index 0.
     */
    private void syncServicePlaylist(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.resetCache();
                Playlist current = playlist;
                boolean unchanged = true;
                // The same object counts as unchanged. Otherwise every listed field must be equal
                // for the lists to count as unchanged.
                if (current != existing) {
                    if (current != null) {
                        if (!ObjectUtils.equal(existing.name, current.name) || !ObjectUtils.equal(existing.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(existing.expandMode, current.expandMode) || !ObjectUtils.equal(existing.folderPath, current.folderPath)
                                || !ObjectUtils.equal(existing.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(existing.loadState, current.loadState)
                                || !ObjectUtils.equal(existing.repeatMode, current.repeatMode) || !ObjectUtils.equal(existing.timestamp, current.timestamp)
                                || !ObjectUtils.equal(existing.items, current.items) || !ObjectUtils.equal(existing.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!existing.isSameAs(servicePlaylist)) {
                        return;
                    }
                    // The old index is kept when its item is still the service's current track.
                    // Otherwise the track is searched in the new list, first by equals, then by
                    // URL ignoring case. Example: the service plays URL u, which was at index 3;
                    // the new list has u at index 5 and no equal item, so the URL search picks 5.
                    int desiredIndex = existing.getCurrentIndex();
                    if (desiredIndex == -1 || !AudioItem.sameTrack(existing.getItem(desiredIndex), audioService.getCurrentItem())) {
                        desiredIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            //check by equality
                            if (servicePlaylist.items != null) {
                                int max = servicePlaylist.items.size();
                                for (int i = 0; i < max; ++i) {
                                    if (currentItem.equals(servicePlaylist.items.get(i))) {
                                        desiredIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (desiredIndex == -1) {
                                //check by url only
                                String url = currentItem.url;
                                if (servicePlaylist.items != null && url != null) {
                                    int max = servicePlaylist.items.size();
                                    for (int i = 0; i < max; ++i) {
                                        if (url.equalsIgnoreCase(servicePlaylist.items.get(i).url)) {
                                            desiredIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When neither search finds the track, desiredIndex stays -1 and the new list
                    // keeps its own current index.
                    if (servicePlaylist.isValidIndex(desiredIndex)) {
                        servicePlaylist.setCurrentIndex(desiredIndex);
                    }
                }
                // Copies the service's playback state onto the new list so its rows show the right
                // state.
                servicePlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(servicePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts and installs the playlists it produces.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loaded = null;

                // Measured against the old playlist before it is replaced. It is true when the
                // service has no playlist or is on this one, and decides whether the service gets
                // the new list below.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read first, so the loaded playlist carries the saved preferences
                // rather than the values stored in the file.
                RepeatMode rMode = getRepeatMode();
                ShuffleMode sMode = getShuffleMode();
                loaded = Audio547281_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    // The service gets the new list only when it had none or was on the old one.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable to load, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED but without saving, because expandPlaylist already asks
                // the manager to save after expanding. The refresh animation stops either way.
                Playlist loaded = null;
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode rMode = getRepeatMode();
                ShuffleMode sMode = getShuffleMode();
                loaded = Audio547281_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING affects this screen,
                // by stopping the refresh animation. An unrecognized name makes valueOf throw.
                String statusName = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioCacheApi pendingTask;
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547281_activity_title);
    }

    /**
     * Lower-cases the type prefix and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        String eventSuffix = "_event";
        String eventName = "Audio".toLowerCase() + eventSuffix;
        return eventName;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Audio547281.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Name shown in ringtone toasts. Any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and saved
     * state follow the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Registers an empty playlist with this activity's name, modes and owner as the manager's
     * current playlist. It then asks the manager to fill it from the four track arrays and save it
     * to Audio547281_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR, and either
     * ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547281_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio547281/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio547281_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547281_track_files);
        expandIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547281_track_titles);
        expandIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547281_track_descriptions);
        expandIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547281_track_types);
        expandIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.FILENAME", "Audio547281_playlist.json");
        expandIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and only re-pointed after that, which keeps the RecyclerView's
     * state. Auto-play runs only when the service is stopped, or is paused on a different playlist.
     * In both cases the request is cleared afterwards.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes back from the activity's own preferences, then a cache pass
        // refreshes row states for the new playlist.
        restoreListIndex();
        startCacheSync();
        if (playlist != null && audioService != null) {
            // Auto-play starts a track only when the service is stopped, or paused on another
            // playlist, so returning to a screen that is already playing does not restart it.
            // Example: the service is paused on this same list, so nothing plays, but the request
            // is still cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.getPlaybackState() == PlaybackState.Stopped || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.getPlaybackState() == PlaybackState.Stopped || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;  // early return
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, the activity's own file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.daltavik.sholawatnabifulloffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns OFF when nothing is stored. The playlist and service fallbacks
     * below therefore apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeat();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * As in getRepeatMode, the saved value wins over playlist and service, and it defaults to
     * SEQUENTIAL when nothing is stored.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffle();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        // Pull from shared prefs
        SharedPreferences prefs = getPrefs();
        RepeatMode curRepeatMode = null;
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            curRepeatMode = RepeatMode.valueOf(name);
        }
        return curRepeatMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        // Pull from shared prefs
        SharedPreferences prefs = getPrefs();
        ShuffleMode curShuffleMode = null;
        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            curShuffleMode = ShuffleMode.valueOf(name);
        }
        return curShuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListIndex, or to the top when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // When no row is completely visible this returns -1, which is stored as 0. The
            // playback state name and the current index are written alongside.
            int firstVisibleListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisibleListIndex != -1 ? firstVisibleListIndex : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The screen counts as playing only when the service's playlist is the same list as this one
     * per isSameAs; most UI updates check this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only fully mounted storage qualifies here, while CacheSyncTask also accepts read-only media.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Without a menu item the flag stays true, so onCreateOptionsMenu can start the animation
     * later. Once the action view expands, the flag is cleared.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the transport bar from the service. When the service is missing or on another
     * playlist, the bar resets to zero and the title to no_track. Otherwise the seek bar takes the
     * duration as its maximum and the current position, polling starts if playing, and a fresh
     * seek listener is attached.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no status exists, or
                // the title shows no_track. Error messages and earlier titles therefore stay.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(positionText);

                int duration = audioService.getDuration();
                positionText = "0:00";
                // A duration of -1 shows 0:00 as the total.
                if (duration != -1) {
                    positionText = TimeFormatter.format(duration);
                }
                setTotalTime(positionText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this playlist, but
                    // the time label follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so the playlist is stored there
     * before the save request.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.action.SAVE", null, this, Audio547281_PlaylistManager.class);
        saveIntent.putExtra("com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.FILENAME", "Audio547281_playlist.json");
        Audio547281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Group ids 1, 2, 3, 4 and 6 map to ringtone, notification, alarm, share and track info in
     * onContextItemSelected, and each item's id is the row index. The ringtone entry appears only
     * on devices with telephony. A row without an item gets a generic header and no track-info
     * entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now held and a
     * request is pending, the storage step follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        requestStoragePermissionThenSetAs(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Audio547281.getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When the service plays this list, previous and next are sent to it. Otherwise only
            // the local current index moves and the rows redraw.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The button toggles between sequential and shuffle.
            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id selects the action and the item id carries the row index. An item id of -1
        // goes to super.
        int groupId = menuItem.getGroupId();
        int selectedIndex = menuItem.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean trackEvent = false;
        Intent serviceIntent = null;
        switch (groupId) {
            // Each sound type passes through write settings first, then storage permission, then
            // setAsRingtone, with the type number 1, 2 or 3 carried through the chain.
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(1, selectedIndex);
                    } else {
                        requestWriteSettingsThenSetAs(1, selectedIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(2, selectedIndex);
                    } else {
                        requestWriteSettingsThenSetAs(2, selectedIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(3, selectedIndex);
                    } else {
                        requestWriteSettingsThenSetAs(3, selectedIndex);
                    }
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // Share text comes from describeItem, with the app title as fallback when
                        // that text is empty.
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            String trackName = describeItem(item);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppTitleHelper.getAppTitle(this, appTitleResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Showing the progress dialog triggers onPrepareDialog, which starts the info task for
            // pendingItem.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a playable, non-live track and plays it afterwards. The play request is
            // wrapped in a PendingIntent so the service can play once the download ends. It
            // carries the row index, playlist id, manager prefix, title and a PendingIntent that
            // reloads the playlist.
            case 11: // Cache - Play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isPlayable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() code, which keeps
                        // the two from matching and replacing each other.
                        int playRequestCode = RequestCodes.next();

                        String trackTitle = item.title;
                        Intent playIntent = new Intent("com.daltavik.sholawatnabifulloffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.PLAYLIST_ID", playlist.ownerClassName);
                        playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.PLAYLIST_MANAGER_PREFIX", Audio547281_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio547281_PlaylistManager.createLoadIntent(this, "Audio547281_playlist.json");
                        playIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // When the cache service is not bound, the same download is requested
                            // through a DOWNLOAD intent. It carries the URL, the auto-play flag
                            // and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, autoPlayIntent);
                            } else {
                                Intent actionIntent = new Intent("com.daltavik.sholawatnabifulloffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.FROM_URI", item.url);
                                actionIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY", true);
                                actionIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(actionIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download for a playable, non-live track, directly or through an intent when
            // the cache service is not bound.
            case 12: // Cache - Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isPlayable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.url);
                        } else {
                            Intent actionIntent = new Intent("com.daltavik.sholawatnabifulloffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.FROM_URI", item.url);
                            actionIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service and applies only to QUEUED or DOWNLOADING
            // entries. FileDownloader receives the URL, the current time and the open cache file
            // name.
            case 13: // Cache - Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = item.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status state = cacheService.cacheMap.getState(url);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.daltavik.sholawatnabifulloffline.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both ids play the row through playTrack.
            case 14:
            case 15: // Play track
                playTrack(selectedIndex);
                trackEvent = true;
                break;
            // Pause and stop act only on a selectable row of the playlist the service is playing.
            // The intent is sent after the switch.
            case 16: // Cache - Pause
                if (audioService != null && playlist != null) {
                    boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(selectedIndex);
                    if (isSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case 17: // Cache - Stop
                if (audioService != null && playlist != null) {
                    boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(selectedIndex);
                    if (isSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            // For a selectable row of the playing list, the service seeks to 0 and the row's cache
            // order is set to 0. On other rows only the cache order changes, and only with the
            // cache service bound. Rows redraw when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handledLastTrackCache = false;
                    boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(selectedIndex);
                    if (isSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheOrder(playlist.getUrl(selectedIndex), 0);
                        }
                        handledLastTrackCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheOrder(playlist.getUrl(selectedIndex), 0);
                        handledLastTrackCache = true;
                    }
                    if (handledLastTrackCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, directly or through a DELETE intent.
            case 19: // Cache - Delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.url);
                        } else {
                            Intent actionIntent = new Intent("com.daltavik.sholawatnabifulloffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.FROM_URI", item.url);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // The service intent from pause or stop is started here, once, after the switch.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        if (trackEvent) {
            Audio547281.getEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group returns true, whether or not an action was taken.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547281_activity_title);

        // The controls are inflated into the stub; with NO_ID the inflated root keeps the id from
        // its layout.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list uses a LinearLayoutManager kept in layoutManager, so the scroll position can be
        // saved and restored.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = AppTitleHelper.getAppTitleResId(this);
        }

        boolean trackInfoPending = false;
        // Recreation restores the info dialog state, the title, the refresh flags and the playlist
        // flag. A saved pendingItem means an info fetch was under way, so the fetch counts as
        // pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Fresh launches auto-play unless opened from a notification, and recreation never
            // auto-plays. An explicit AutoPlayTrack index is kept separately.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Check first if the manager is already working on something
        if (Audio547281_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, whether a saved playlist exists
                // decides the refresh action. The manager's broadcast then delivers the playlist.
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio547281_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else if (playlistExpandable = Playlist.hasSaved(this)) {
            // The condition above assigns and tests in one step. A saved playlist makes this
            // screen expandable and is loaded, and the result arrives at PlaylistManagerReceiver.
            needRefreshAction = true;
            // The saved list may be a day old. While track info is showing or pending, 0 is passed
            // instead.
            long maxAge = !showingTrackInfo && !trackInfoPending ? Audio547281_PlaylistManager.ONE_DAY : 0L;
            loadPlaylist(maxAge);
        } else {
            // With no saved playlist, one is built synchronously from the four resource arrays.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.name = "Audio547281/playlist_0";
            builder.loadState = Playlist.Builder.LoadState.LOADING;
            Resources resources = getResources();
            String[] files = resources.getStringArray(R.array.Audio547281_track_files);
            String[] titles = resources.getStringArray(R.array.Audio547281_track_titles);
            String[] descriptions = resources.getStringArray(R.array.Audio547281_track_descriptions);
            String[] types = resources.getStringArray(R.array.Audio547281_track_types);
            builder.items = null;
            builder.loadState = Playlist.Builder.LoadState.LOADING;
            fill: {
                // All four arrays must exist and have equal length; otherwise items stays null and
                // the playlist is still marked LOADED. Example: 5 files, 5 titles, 5 descriptions
                // and 4 types leave the list without items. Each type string must name an
                // AudioItem.TrackType constant, or valueOf throws.
                if (files != null && titles != null && descriptions != null && types != null
                        && files.length == titles.length && files.length == descriptions.length
                        && files.length == types.length) {
                    builder.items = new ArrayList<>(files.length);
                    for (int i = 0; i < files.length; i++) {
                        if (builder.loadState == Playlist.Builder.LoadState.CANCELLED) {
                            break fill;
                        }
                        AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.url = files[i];
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = trackType;
                        builder.items.add(itemBuilder.build());
                    }
                }
                // Reached unless the block is left by break fill, which would skip the timestamp
                // and the LOADED state.
                builder.timestamp = System.currentTimeMillis();
                builder.loadState = Playlist.Builder.LoadState.LOADED;
            }
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            // Saved when the screen stops, so that later runs load it.
            playlistExpandable = true;
            refreshPlaylistAdapter();
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SplashHelper.loadAdInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's default tint.
        applyToolbarColors(-1);

    }

    /**
     * Managed dialogs: the Activity creates each id once and reuses it until removeDialog, so
     * onPrepareDialog fills the content on every show. Id 2 is the track info dialog, and id 3 is
     * the progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismissing through OK or cancel ends the info display, so recreation
                        // does not show it again.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3: // MESSAGE_PROGRESS
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running info task and removes
                        // the dialog, so the next request builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3); // progress
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is always shown as an icon. Refresh is kept only when needRefreshAction is set, and a
     * refresh animation requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        SplashHelper.loadAdInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped as the activity is
        // destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String curInfo;
        switch (item.getItemId()) {
            case R.id.share:
                String shareTrackInfo = "";
                // Share text prefers the service's now-playing text unless it is no_track, plus
                // the item URL when hasExtraInfo is true. Without a service track it describes
                // this playlist's current item, and finally falls back to the app title.
                if (audioService != null && audioService.hasTrack()) {
                    curInfo = audioService.getNowPlayingText();
                    if (curInfo != null && curInfo.length() > 0 && !curInfo.equals(getString(R.string.no_track))) {
                        shareTrackInfo = getString(R.string.listening_to, curInfo);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasExtraInfo()) {
                        if (shareTrackInfo.length() > 0) {
                            shareTrackInfo += " ";
                        }
                        shareTrackInfo += curItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareTrackInfo = describeItem(item2);
                }
                if (shareTrackInfo.length() == 0) {
                    shareTrackInfo = getString(R.string.listening_to, AppTitleHelper.getAppTitle(this, appTitleResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrackInfo);
                startActivity(shareIntent);
                handled = true;
                break;

            // Refresh saves the scroll position, then re-expands the playlist from resources.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                Audio547281.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat options act only when a playlist exists. The shuffle options leave
            // handled false, so they are also passed to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so restoreListIndex can return to it.
        saveListIndex();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For id 2 it copies the info fields into the cached view, hiding
     * each section whose text is empty. For id 3 it starts the info lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) { // track_info
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Artist, album, year, stream details and description each show heading, divider and
            // text together, or hide all three.
            View artistHeadingVw = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineVw = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingVw != null) {
                    artistHeadingVw.setVisibility(View.VISIBLE);
                }
                if (artistLineVw != null) {
                    artistLineVw.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingVw != null) {
                    artistHeadingVw.setVisibility(View.GONE);
                }
                if (artistLineVw != null) {
                    artistLineVw.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeadingVw = trackInfoView.findViewById(R.id.album_heading);
            View albumLineVw = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingVw != null) {
                    albumHeadingVw.setVisibility(View.VISIBLE);
                }
                if (albumLineVw != null) {
                    albumLineVw.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingVw != null) {
                    albumHeadingVw.setVisibility(View.GONE);
                }
                if (albumLineVw != null) {
                    albumLineVw.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeadingVw = trackInfoView.findViewById(R.id.year_heading);
            View yearLineVw = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingVw != null) {
                    yearHeadingVw.setVisibility(View.VISIBLE);
                }
                if (yearLineVw != null) {
                    yearLineVw.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingVw != null) {
                    yearHeadingVw.setVisibility(View.GONE);
                }
                if (yearLineVw != null) {
                    yearLineVw.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingVw = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineVw = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingVw != null) {
                    shoutcastHeadingVw.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineVw != null) {
                    shoutcastLineVw.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingVw != null) {
                    shoutcastHeadingVw.setVisibility(View.GONE);
                }
                if (shoutcastLineVw != null) {
                    shoutcastLineVw.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingVw = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineVw = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingVw != null) {
                    descriptionHeadingVw.setVisibility(View.VISIBLE);
                }
                if (descriptionLineVw != null) {
                    descriptionLineVw.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted, so it runs after layout, when the text's height is
                    // known.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingVw != null) {
                    descriptionHeadingVw.setVisibility(View.GONE);
                }
                if (descriptionLineVw != null) {
                    descriptionLineVw.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // MESSAGE_PROGRESS
            // Live streams use RemoteTrackInfoTask unless their URL already failed. Local assets
            // are opened through an AssetFileDescriptor, and other items use LocalTrackInfoTask.
            // Each task's callback goes to showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.url)) {
                        pendingItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            public void onTrackInfoReady(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        public void onTrackInfoReady(StreamInfo streamInfo) {
                            showTrackInfo(item, streamInfo);
                        }
                    };
                    if (item.isLocalAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        currentTask = assetTask;
                        AssetFileDescriptor afd;
                        try {
                            String trackPath = item.url;
                            // Asset paths get the playlist folder as a prefix when one is set.
                            // Example: folder audio and URL a.mp3 open audio/a.mp3.
                            String folderPath = playlist.folderPath;
                            if (folderPath != null && !"".equals(folderPath)) {
                                trackPath = folderPath + "/" + trackPath;
                            }
                            afd = getAssets().openFd(trackPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // An asset that cannot be opened clears the task and the pending item,
                            // then posts showing the dialog with the item details only.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3); // progress
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        currentTask = localTask;
                        localTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted step that runs
                // after this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3); // progress
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes, both read from
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode curShuffle = getShuffleMode();
                int resId = curShuffle == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem curItem = shuffleSubMenu.findItem(resId);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }

        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode curRepeat = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (curRepeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem curItem = repeatSubMenu.findItem(resId);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage permission requests from requestStoragePermissionThenSetAs.
     * When granted, the stored row is set as the matching sound; a denial or an empty result array
     * sets nothing. The pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int selectedIndex;
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectedIndex = pendingPermissionIndex;
                    switch (requestCode) {
                        case 1:
                            setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED status triggers a fresh expansion, and a SAVED
     * status a reload that accepts files up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            SplashHelper.resumeAds();
            PlaylistStatus status = Audio547281_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio547281_PlaylistManager.ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The scroll offset is read from the live dialog only
     * while it is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services, registers each receiver once, and refreshes the
     * bar from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioStreamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service:
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.daltavik.sholawatnabifulloffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a refused bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltavik.sholawatnabifulloffline.broadcast.STATE_CHANGED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltavik.sholawatnabifulloffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.daltavik.sholawatnabifulloffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. It then cancels the
     * cache pass, unbinds both services, unregisters all receivers and drops cached views so the
     * next start finds them afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio547281_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls' background alone. The text colour, -1 included, goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

}
