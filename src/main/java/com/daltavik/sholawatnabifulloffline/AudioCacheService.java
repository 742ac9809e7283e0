/*
 * Keeps one active AudioCacheMap for the cache file named in currentFile and coordinates helper
 * services that load, save, download and update such maps. The service learns each outcome only
 * through local broadcasts caught by four inner receivers. Requests arrive as intents in
 * onStartCommand or as direct calls through the binder. Loads and saves are service starts whose
 * results come back later; loadingFile and savingFile stop the same file from being started twice.
 * Maps are also kept in a static registry by file name, which startSaver fills before passing only
 * the name to the saver. Downloads raise a foreground notification and are counted in
 * activeDownloads and pendingUrls; when the last one ends, a changed cache is saved and the
 * notification is removed.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// A service to manage audio files in the cache. It is controlled through intents
// or through the AudioCacheApi interface when bound.

public class AudioCacheService extends Service implements AudioCacheApi
{
    // Receives messages from child services
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the saver service's result for one cache file. Only the file recorded in
         * savingFile is acted on, so a late broadcast for an earlier save is ignored. Each of the
         * three results clears savingFile, which lets startSaver accept that name again. It then
         * starts any load that was queued in pendingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.daltavik.sholawatnabifulloffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    // Only a successful save moves lastSavedTime forward. isDirty compares it with
                    // lastChangedTime, so after a failed or cancelled save the cache still counts
                    // as changed and saveIfChanged will try again.
                    lastSavedTime = System.currentTimeMillis();

                    // Update the clients
                    Intent broadcastIntent = new Intent().setAction(SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PARAM_IN_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";

                    // Check if we had a pending file that needs to load
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // loadFile clears pendingFile itself when the names match, so the reset on
                        // the next line only matters when loadFile returned early, for example
                        // because that file is already the one in loadingFile.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    // A cancelled save sends the public CANCELLED broadcast with the file name,
                    // the same shape used for a cancelled load, and leaves lastSavedTime
                    // unchanged.
                    broadcastCancelled(filename);
                    savingFile = "";

                    // Check if we had a pending file that needs to load
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    // Save errors reach clients as an ERROR broadcast with an empty FILE extra, so
                    // the broadcast alone does not tell them apart from load errors.
                    broadcastError();
                    savingFile = "";

                    // Check if we had a pending file that needs to load
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    // Handle broadcasts from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Follows each download started by download(). The AUDIO_CACHE_FILENAME extra carries the
         * cache file that was current when the download began, and isCurrentFile compares it with
         * the present currentFile. A broadcast is acted on only if it belongs to the current file
         * or its URI is already an item in the current map. The DOWNLOADED check is a separate if,
         * while PROGRESS, CANCELLED and ERROR form one else-if chain; each action still matches
         * only one test.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(PARAM_FROM_URI);
                // DOWNLOADING adds the URI to pendingUrls again. A set ignores a duplicate, so a
                // URI already added by download() is not counted twice, and activeDownloads is
                // left alone here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromUri)))
                {
                    String toPath = intent.getStringExtra(PARAM_TO_PATH);

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);

                    // Update the clients
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(PARAM_FROM_URI);

                if (fromUri != null && fromUri.length() > 0)
                {
                    // Safety check that this is for the current file
                    if (isCurrentFile || cacheMap.containsItem(fromUri))
                    {
                        String toPath = intent.getStringExtra(PARAM_TO_PATH);

                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Automatically play the item when it is done downloading.
                        // This is done with an intent so it is fairly generic.
                        boolean autoPlay = intent.getBooleanExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY", false);
                        // Autoplay fires from the downloader's own broadcast, so the PendingIntent
                        // it carries runs once the file is complete. A PendingIntent that was
                        // cancelled is skipped without a report.
                        if (autoPlay)
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY_INTENT");
                            try
                            {
                                if (autoPlayIntent != null)
                                {
                                    autoPlayIntent.send();
                                }
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }

                        // Whether this download is counted must be read before the URI is removed
                        // from pendingUrls below. Otherwise isPending would return false and
                        // activeDownloads would never drop.
                        boolean pending = isCurrentFile || isPending(fromUri);
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                // pendingUrls is kept null whenever it is empty; isPending and
                                // addPendingUrl both handle the null.
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only counted downloads lower activeDownloads. Example: two downloads
                        // started gives 2; the first completion leaves 1 and keeps the foreground
                        // notification, and the second reaches 0, saves the map if it changed and
                        // removes the notification. Clamping to 0 stops an extra completion from
                        // driving the count below zero.
                        if (pending && --activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // A download begun under another cache file must also be recorded in that
                    // file. This block runs even when the URI was handled above because the
                    // current map holds it too, so in that case both maps are updated.
                    if (!isCurrentFile)
                    {
                        String toPath = intent.getStringExtra(PARAM_TO_PATH);

                        // All three values are required: the updater needs the file to change, the
                        // item key and the new path.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                        {
                            // Update the file used when the downloading was initiated
                            Intent updatedFileIntent = new Intent("com.daltavik.sholawatnabifulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                                        getApplicationContext(), AudioCacheUpdater.class);

                            // Copy all elements in the original intent
                            if (intent != null)
                            {
                                // The extras of the downloader's broadcast are copied first, so
                                // fields such as the autoplay PendingIntent travel along. The
                                // three puts that follow then set the file, key and path to the
                                // values checked above.
                                updatedFileIntent.putExtras(intent.getExtras());
                            }

                            updatedFileIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updatedFileIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.KEY", fromUri);
                            updatedFileIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.PATH", toPath);
                            // AudioCacheUpdaterReceiver listens for the updater's SAVED, CANCELLED
                            // and ERROR broadcasts, reading the URI from KEY and the path from
                            // PATH.
                            ContextCompat.startForegroundService(AudioCacheService.this, updatedFileIntent);
                        }
                    }
                }
            }

            if ("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(PARAM_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.daltavik.sholawatnabifulloffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.daltavik.sholawatnabifulloffline.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(PARAM_TO_PATH);
                    // Only the last path segment is shown. Example: "/sdcard/x/audio_cache/a.mp3"
                    // is cut after its last '/' to give "a.mp3". A path with no '/' is cut at its
                    // last backslash, and a bare name is left as it is.
                    if (toPath == null)
                    {
                        toPath = "";
                    }
                    else
                    {
                        int pathSep = toPath.lastIndexOf('/');
                        if (pathSep < 0)
                        {
                            pathSep = toPath.lastIndexOf('\\');
                        }

                        if (pathSep >= 0)
                        {
                            toPath = toPath.substring(pathSep + 1);
                        }
                    }

                    // Show the progress in the report
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in showForegroundNotification, so this
                    // replaces the foreground notification instead of adding a second one. The
                    // builder is shared, so the text and progress set here stay in it for later
                    // builds unless something overwrites them.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(PARAM_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromUri)))
                {
                    // A cancelled download changes only the item's status and the counters;
                    // nothing here sends a DOWNLOADED or CANCELLED broadcast.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean pending = isCurrentFile || isPending(fromUri);

                    if (pending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        // Same bookkeeping as a finished download: when the last counted download
                        // ends, a changed cache is saved and the foreground state is dropped.
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(PARAM_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // ERROR broadcasts come in three shapes. Here the downloader's message travels
                    // in PARAM_OUT_FILE. broadcastError sends an empty PARAM_OUT_FILE.
                    // broadcastErrorMessage puts the message in PARAM_ERROR_MESSAGE and the key in
                    // PARAM_OUT_FILE. Clients must check both extras.
                    String errMsg = intent.getStringExtra(PARAM_ERROR_MESSAGE);
                    if (errMsg != null && errMsg.length() > 0)
                    {
                        // The error message is passed on in the file extra
                        Intent broadcastIntent = new Intent().setAction(ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PARAM_OUT_FILE, errMsg);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean pending = isCurrentFile || isPending(fromUri);
                    if (pending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    // Handle broadcasts from external cache file loaders
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the loader service's results. A LOADED broadcast is either the second half of a
         * merge-and-delete, or the end of a load started through loadFile. A plain load is
         * accepted only if its file is still currentFile, and then selectCache runs with
         * mergeCurrent true, so the map in use while the load ran is merged with the registered
         * one. A load that finishes after the user switched files is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.daltavik.sholawatnabifulloffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    // Check if this is being used for a merge-and-delete operation
                    boolean mergeAndDelete = intent.getBooleanExtra("com.daltavik.sholawatnabifulloffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Clients hear LOADED only when the merge succeeds, which needs a
                        // registered map for a file other than the current one.
                        if (mergeAndDelete(filename))
                        {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // See if this is the current file that we were trying to load
                        if (filename.equals(currentFile))
                        {
                            // Yes! Set the cache map and send out a loaded message
                            selectCache(filename, true);

                            // Check if we had a pending file that needs to load
                            if (filename.equals(pendingFile))
                            {
                                // loadFile already cleared pendingFile when it started this load,
                                // so this reset covers the same name being queued again while the
                                // load ran.
                                pendingFile = "";
                            }

                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadFile refuses to start the same name again until loadingFile is
                            // cleared. A LOADED broadcast for a file that is no longer current
                            // leaves loadingFile set.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                // Cancel and failure results are matched against loadingFile rather than
                // currentFile, because they describe the load itself.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);

                // Check if this was part of a merge-and-delete
                boolean mergeAndDelete = intent.getBooleanExtra("com.daltavik.sholawatnabifulloffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A file that turns out to be missing during a merge-and-delete is remembered
                    // in preferences so isNotFound can report it. Clients get no broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);

                // Make sure we are not performing a merge-and-delete
                boolean mergeAndDelete = intent.getBooleanExtra("com.daltavik.sholawatnabifulloffline.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete are dropped without a broadcast; only an error
                // for the file in loadingFile reaches clients.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    // Handle broadcasts from external cache file updaters (mainly from downloads)
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Receives the result of the AudioCacheUpdater that FileDownloaderReceiver starts for
         * downloads finished under a cache file other than the current one. KEY holds the item URI
         * and PATH the downloaded path. For a URI still in pendingUrls, each result removes it and
         * lowers activeDownloads, ending the foreground state at zero, the same bookkeeping as
         * FileDownloaderReceiver.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.daltavik.sholawatnabifulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // A download's status was saved to the cache file it was started from
                String fullPath = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.KEY");
                if (fullPath != null && fullPath.length() > 0)
                {
                    String filename = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY_INTENT");
                        try
                        {
                            if (autoPlayIntent != null)
                            {
                                autoPlayIntent.send();
                            }
                        }
                        catch (PendingIntent.CanceledException ignored)
                        {
                        }
                    }

                    // DOWNLOADED reaches clients on SAVED whether or not the URI was pending; the
                    // two branches differ only in the counter bookkeeping.
                    if (isPending(fullPath))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fullPath);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fullPath, filename);

                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fullPath, filename);
                    }
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fullPath = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.KEY");
                if (fullPath != null && fullPath.length() > 0)
                {
                    if (isPending(fullPath))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fullPath);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.daltavik.sholawatnabifulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fullPath = intent.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.KEY");
                if (fullPath != null && fullPath.length() > 0)
                {
                    if (isPending(fullPath))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fullPath);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Separate notification channel for the download notifications
    static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Limit the number of items in cache.
    static final int MAX_CACHE_SIZE = 1024;

    /**
     * Name of the cache file that cacheMap belongs to; empty means the map has no file. download()
     * stamps it into each request so the receivers can tell whether a result belongs to the map
     * now in use.
     */
    String currentFile = "";

    // Retain internal objects that should be fairly constant
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    // Keep track of downloads still in progress
    private Set<String> pendingUrls;
    /**
     * Number of downloads started with a foreground notification and not yet finished. pendingUrls
     * holds their URIs and is null when empty.
     */
    private int activeDownloads;

    // Track the last time that the cache was modified so as to avoid unnecessary updates.
    // Also used to control re-saving the cache to disk on exit.
    private long lastChangedTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFile. isDirty compares it with
     * lastChangedTime, which status changes, loads, merges and reordering move forward.
     */
    private long lastSavedTime;

    // Reuse the builder
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so every instance of the service shares the registry; registerCache creates the
     * ConcurrentHashMap on first use. It also holds maps for files other than the current one,
     * such as closed maps whose save is running or loaded maps waiting to be merged.
     */
    private static Map<String, AudioCacheMap> cacheMaps;	// by audio cache file
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Each missing cache file gets its own boolean preference, named by this prefix followed by
     * the file name.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Optional second receiver of every status change; statusListener forwards to it after
     * broadcasting.
     */
    private AudioCacheStatusListener externalListener;

    // Implement a delete callback to handle file deletions triggered in the map
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback()
    {
        // Attached to every map this service selects and detached when a map is closed or the
        // service ends. A success becomes a DELETED broadcast with the key and path. A failure
        // becomes an ERROR broadcast carrying a localized message.
        @Override
        public void onDeleteResult(String key, String fullPath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, fullPath);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    // Create the cache map
    AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);

    // Create a listener to handle status changes from the cacheMap.
    // This provides a way to pass along status updates.
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener()
    {
        // Attached to each map in use. Every status change counts as a change for isDirty, then
        // reaches clients as STATUS_CHANGE with the status name and the key, and only after that
        // goes to the external listener if one is set.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangedTime = System.currentTimeMillis();

            // Update the clients
            Intent broadcastIntent = new Intent().setAction(STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PARAM_OUT_STATUS, status.name());
            broadcastIntent.putExtra(PARAM_OUT_FILE, key);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Send notification to external handler
            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    // File saver management
    private String savingFile;
    private String loadingFile;
    /**
     * Created and registered once in onCreate and unregistered in onDestroy; the null checks let
     * onCreate skip receivers that already exist.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of a cache file waiting to be loaded after the current save. Each saver result starts
     * it, and loadFile or a matching LOADED broadcast clears it.
     */
    private String pendingFile = "";

    /**
     * Exposes the item limit of 1024 that this service passes to every map it creates.
     */
    static int getMaxCacheSize()
    {
        return MAX_CACHE_SIZE;
    }

    /**
     * Each call counts one more active download, so it must be called once per download started,
     * and each counted end must lower the count. startForeground with the same id only replaces
     * the notification, so all downloads share one.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under a file name, or removes the entry when cacheMap is null; a null or
     * empty name is ignored. Example: registerCache("a", m) followed by registerCache("a", null)
     * leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null)
        {
            if (cacheMap != null)
            {
                cacheMaps.put(filename, cacheMap);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Starts AudioCacheSaver for a file, passing only its name; the map is registered first so the
     * saver can find it under that name. savingFile records the file, and another request for the
     * same file is refused until the saver receiver clears it. A request for a different file
     * starts even while a save runs and replaces savingFile, so the receiver acts only on the
     * latest file's result.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // Check for valid filename and map
        if (filename == null || filename.length() <= 0 || cacheMap == null)
        {
            return;
        }

        // Don't start saving the same file again
        if (filename.equals(savingFile))
        {
            return;
        }

        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Make sure the cache map is registered
        registerCache(filename, cacheMap);
        saverIntent.putExtra(PARAM_IN_FILENAME, filename);

        savingFile = filename;

        ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return null;
        }

        if (cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        else
        {
            return null;
        }
    }

    // Marks the cache file as not-found, so as to minimize the number of times we try to
    // load when there is no cached data. This is set with merge-and-delete operations.
    // Save the value in SharedPreferences so that it is durable.
    private static void markNotFound(Context ctx, String audioCacheFile)
    {
        // The value is stored under the notfound_ prefix plus the file name. apply() updates the
        // preferences in memory at once and writes them to disk in the background.
        if (audioCacheFile == null || audioCacheFile.length() <= 0)
        {
            return;
        }

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null)
        {
            prefsEditor.putBoolean(NOTFOUND_PREFIX + audioCacheFile, true);
            prefsEditor.apply();
        }
    }

    // Check whether the file was marked as missing. This is used to
    // avoid multiple re-attempts when known to be missing.
    static boolean isNotFound(Context ctx, String audioCacheFile)
    {
        // Reads the mark written by markNotFound; a name that was never marked reads as false, and
        // an empty name returns false without opening preferences.
        if (audioCacheFile.length() <= 0)
        {
            return false;
        }

        boolean notFound = false;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            notFound = prefs.getBoolean(NOTFOUND_PREFIX + audioCacheFile, false);
        }

        return notFound;
    }

    // Merge a loaded cache into the current one, then delete its file
    private boolean mergeAndDelete(String filename)
    {
        // Takes the map a loader registered for another cache file, attaches this service's
        // callbacks and passes the current map to its mergeInto. The loaded map then becomes the
        // current one under currentFile's name. The source file is deleted in the background,
        // marked not found and removed from the registry, so it is not merged twice. Returns false
        // for an empty name, for the current file itself, or when no map is registered under the
        // name.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
        {
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null)
            {
                loadedCache.deleteCallback = deleteCallback;
                loadedCache.statusListener = statusListener;
                if (loadedCache != cacheMap && cacheMap != null)
                {
                    loadedCache.mergeInto(cacheMap);
                }
                cacheMap = loadedCache;
                // currentFile's registry entry now points at the merged map, so the next save of
                // the current file writes the merged contents.
                registerCache(currentFile, cacheMap);

                // Remove the merged file from disk
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists())
                {
                    // The deletion result is ignored: the not-found mark and the registry removal
                    // follow whether or not the file could be deleted.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                        }
                    }).execute(absolutePath);
                }

                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    // Implement the internal (service-only) interface
    final void saveCacheFile(String filename)
    {
        // Saves the current map under the given name, which may differ from currentFile;
        // startSaver also registers that name for the current map.
        startSaver(filename, cacheMap);
    }

    // Save the file's map and let it go. The map stays registered, where the saver finds it by
    // name, so nothing is dropped. Closing the current file leaves an empty map with no file.
    final void closeCache(String filename)
    {
        // Unknown names are ignored. The listeners are removed right after the save is started, so
        // status changes on a closed map no longer reach clients or count as changes.
        AudioCacheMap closed = getCache(filename);
        if (closed == null)
        {
            return;
        }

        startSaver(filename, closed);
        closed.statusListener = null;
        closed.deleteCallback = null;
        if (filename.equals(currentFile))
        {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
            cacheMap.statusListener = statusListener;
            currentFile = "";
        }
    }

    // Move the key to the position in the eviction order; 0 is the end evicted last
    final void setCacheOrder(String key, int position)
    {
        // setOrder reports whether anything moved; only then is the change time updated, so a
        // reorder that changes nothing does not lead to a save.
        if (cacheMap != null && cacheMap.setOrder(key, position))
        {
            lastChangedTime = System.currentTimeMillis();
        }
    }

    /**
     * When currentFile is empty, startSaver returns at once, so a map without a file is never
     * saved from here.
     */
    private void saveIfChanged()
    {
        if (!isDirty())
        {
            return;
        }

        // Save the cached data
        startSaver(currentFile, cacheMap);
    }

    /**
     * When no map is registered, an empty map is registered and selected at once and the file is
     * loaded in the background; the LOADED broadcast later calls back here with mergeCurrent true.
     * When a map exists, it gets this service's callbacks and is optionally merged with the map in
     * use. In both cases currentFile changes at once, before any load finishes.
     */
    final void selectCache(String filename, boolean mergeCurrent)
    {
        // Try to find the cache for this file, then select it.
        // Optionally merge with the current cache.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
            cacheMap.statusListener = statusListener;

            registerCache(filename, cacheMap);

            // Try to load from file (merging if needed is handled in the broadcast receiver)
            loadFile(filename);
        }
        else
        {
            // Set the deletion callback and status listener to refer to this service
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;

            // If there's an existing cache map loaded, merge
            // with the newly loaded map before reassigning.
            if (mergeCurrent && cacheMap != null && newCache != cacheMap)
            {
                // Skipped when the registered map is already the one in use, as when the LOADED
                // callback finds the same map that the first call registered.
                newCache.mergeInto(cacheMap);
            }

            cacheMap = newCache;
        }

        currentFile = filename;
    }

    /**
     * Starts AudioCacheLoader for the name with a plain startService, and the result comes back
     * through AudioCacheLoaderReceiver. A load for the name already in loadingFile is refused. A
     * new load replaces loadingFile, so only the latest load's cancel or error is reported.
     */
    final void loadFile(String filename)
    {
        // Check for valid filename
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        // Don't reload the same file
        if (filename.equals(loadingFile))
        {
            return;
        }

        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra(PARAM_IN_FILENAME, filename);
        loadingFile = filename;
        startService(loaderIntent);

        if (filename.equals(pendingFile))
        {
            pendingFile = "";
        }
    }

    /**
     * False for a null path and whenever pendingUrls is null, which stands for the empty set.
     */
    final boolean isPending(String fullPath)
    {
        return pendingUrls != null && fullPath != null && pendingUrls.contains(fullPath);
    }

    private void addPendingUrl(String fullPath)
    {
        if (pendingUrls == null)
        {
            // Created on first use; the receivers set it back to null once it is empty.
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(fullPath);
    }

    private boolean isDirty()
    {
        // Example: a change at 5000 ms with the last save at 4000 ms is dirty, and a save reported
        // at 6000 ms clears it until the next change. Both start at 0, so a new service is not
        // dirty.
        return lastChangedTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused. Each caller sets the text or progress it needs before build(),
        // because earlier settings stay in the builder.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Service overrides
    @Override
    public IBinder onBind(Intent intent)
    {
    	// Each bind wraps this service in a new LocalBinder, through which clients call the
    	// AudioCacheApi methods directly on the service.
    	return new LocalBinder<>(this);
    }

    /**
     * Prepares the shared state that later commands and binds need. That is the broadcast manager
     * used by every receiver and broadcast helper, the download directory, the notification
     * channel required on Android O and later, the listener on the first map and the four
     * receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Hand the connectivity check and the map their context: downloads go under external files
        NetworkStatus.setContext(this);
        // The directory is set on AudioCacheMap as a whole, under the app's external files area,
        // so every map uses it for downloaded audio.
        AudioCacheMap.setDirectory(new File(getExternalFilesDir(null), "audio_cache").getPath());

        // Get the system's notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel if none exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance with no lights, vibration, badge or lock-screen content keeps
            // download progress quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Create an empty cache if needed and attach the status listener
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            // The field initializer already created a map, so this replacement only runs if the
            // field holds null or the shared EMPTY map.
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
        }

        // The map is created by a field initializer that runs before statusListener is assigned,
        // so the listener can only be attached here.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.daltavik.sholawatnabifulloffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts as null; setting it to empty here gives it a definite no-file
                // value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.daltavik.sholawatnabifulloffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.daltavik.sholawatnabifulloffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.daltavik.sholawatnabifulloffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.daltavik.sholawatnabifulloffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;		// I want onRebind to be called if I ever get it back
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before the final save below, so this instance does not receive
        // that save's SAVED broadcast.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a last save of the current map if it changed since the last reported save.
        saveIfChanged();

        // Clear the cache
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        // From here every AudioCacheApi method returns its empty result, because each checks
        // cacheMap for null.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handles command intents. A save or load request without a file name falls back to
     * currentFile, and with neither set, saveCacheFile and loadFile return without doing anything.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running.
        if (action.equals(ACTION_START))
        {
            // Nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // Check if we need to save
            // If given a filename, attempt to save to that file;
            // otherwise save to the current file.
            String filename = intent.getStringExtra(PARAM_IN_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(PARAM_ONLY_IF_CHANGED, false);
            // PARAM_ONLY_IF_CHANGED defaults to false, so a plain save request starts the saver
            // even when nothing changed.
            if (!onlyIfChanged || isDirty())
            {
                saveCacheFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Load the cache. If given a filename, load that file;
            // otherwise reload the current file.
            String filename = intent.getStringExtra(PARAM_IN_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }

            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // Nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Download the specified uri.
            String url = intent.getStringExtra(PARAM_FROM_URI);

            boolean overwrite = intent.getBooleanExtra("com.daltavik.sholawatnabifulloffline.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY_INTENT");

            // The result of download is dropped; clients learn the outcome only from broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            // Delete the specified file from the cache and disk
            String fullPath = intent.getStringExtra(PARAM_FROM_URI);

            deleteCache(fullPath);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    // AudioCacheApi interface requirements

    // Retrieve the item (returns an empty item if not in cache.)
    public final CacheItem getItem(String key)
    {
        // cacheMap is null only after onDestroy, so late callers get an empty item instead of an
        // exception; the accessors below follow the same pattern with their own empty values.
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    // Check if we have an item (downloaded or not)
    public final boolean hasItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.containsItem(key);
        }
        else
        {
            return false;
        }
    }

    // Check cache and disk
    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }
        else
        {
            return false;
        }
    }

    // Retrieve the directory used for cached files
    public final String getDirectory()
    {
        if (cacheMap != null)
        {
            return cacheMap.getDirectory();
        }
        else
        {
            return "";
        }
    }

    // Retrieve the path to the cached file
    public final String getFilePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(key);
        }
        else
        {
            return "";
        }
    }

    // Retrieve the normalized name used by the cache map
    public final String getFileName(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFileName(key);
        }
        else
        {
            return "";
        }
    }

    // Set the flag for the file
    public final void setFlag(String key, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(key, flag);
        }
    }

    // Set the progress of the file (percent)
    public final void setProgress(String key, int percent)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, percent);
        }
    }

    // Set the progress and status of the file
    public final void setProgressAndStatus(String key, int percent, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressAndStatus(key, percent, status);
        }
    }

    // Set the status of the file
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    // Download a file and mark as cached when done
    public final boolean download(String fullPath, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // Returns true when the URI is already downloading, when its cached file still exists
        // (after marking it READY and broadcasting ALREADY_IN_CACHE), or when a new download
        // starts. Returns false for an empty URI, a destroyed service or no network. A cached
        // entry whose file has vanished falls through and is downloaded again. Starting a download
        // raises activeDownloads through showForegroundNotification, and the receivers lower it
        // when the URI finishes, is cancelled or fails.
        if (isPending(fullPath))
        {
            return true;
        }

        if (cacheMap == null || fullPath == null || fullPath.length() <= 0)
        {
            return false;
        }

        // Check if the item is in cache, then check the file. If successful, we are done
        if (!overwrite && cacheMap.isCached(fullPath))
        {
            // Double-check for the file
            String filename = cacheMap.getFilePath(fullPath);
            File checkPath = new File(filename);
            if (checkPath.exists())
            {
                // Mark as ready and indicate that it had already been downloaded
                cacheMap.setStatus(fullPath, CacheItem.Status.READY);
                broadcastAlreadyInCache(fullPath, filename);

                return true;
            }
        }

        // Verify that we have a connection
        if (!NetworkStatus.isOnline())
        {
            // Returning before the notification is shown means activeDownloads is not raised for a
            // download that never starts.
            return false;
        }

        // If we are downloading, we need a foreground notification
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // Item hasn't been downloaded; initiate the download
        cacheMap.setStatus(fullPath, CacheItem.Status.QUEUED);

        // Make sure the directory exists
        File dir = new File(cacheMap.getDirectory());
        // The download goes to a temporary path, which is recorded as the item's path before the
        // intent is built, so TO_PATH below reads it back from the map.
        dir.mkdirs();

        String localPath = cacheMap.getTempPath(fullPath);
        cacheMap.setFilePath(fullPath, localPath);

        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra(PARAM_FROM_URI, fullPath);
        downloadIntent.putExtra(PARAM_TO_PATH, cacheMap.getFilePath(fullPath));
        downloadIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY", autoPlay);
        // Stamps the cache file that is current now; when the download ends, the receivers compare
        // it with currentFile to decide which map to update.
        downloadIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoPlayIntent != null)
        {
            downloadIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The OVERWRITE extra sent to the downloader is false whatever the overwrite argument is;
        // that argument only decides whether the cache check above is skipped.
        downloadIntent.putExtra("com.daltavik.sholawatnabifulloffline.extra.OVERWRITE", false);

        // Also filter out MIME types that are likely to be error pages
        {
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.daltavik.sholawatnabifulloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        }

        // The URI joins pendingUrls right after the service is started; the downloader's
        // DOWNLOADING broadcast adds it again, which the set ignores.
        startService(downloadIntent);


        // Save to pending list so we can manage the foreground notification
        addPendingUrl(fullPath);

        return true;
    }

    public final boolean queueDownload(String fullPath)
    {
        return download(fullPath, false, false, null);
    }

    // Delete the file from the cache and disk
    // Note: cache is always updated, but disk may not be
    public final boolean deleteCache(final String fullPath)
    {
        // Returns false for a destroyed service, an empty URI or an item that is not cached.
        // Otherwise it returns true, even before the disk deletion ends, and the result arrives
        // later as DELETED or ERROR. An item with no recorded path returns true and is left
        // untouched.
        if (cacheMap == null || fullPath == null || fullPath.length() <= 0)
        {
            return false;
        }

        // Check that we have a valid item in cache; deleting needs no network
        if (!cacheMap.isCached(fullPath))
        {
            return false;
        }

        // Remove the cached file from disk
        final String filename = cacheMap.getFilePath(fullPath);
        if (filename == null || filename.length() <= 0)
        {
            return true;
        }

        File file = new File(filename);
        // A missing file still resets the item to unflagged and READY, but sends no DELETED
        // broadcast.
        if (!file.exists())
        {
            // File was already deleted or not downloaded
            cacheMap.setFlag(fullPath, false);
            cacheMap.setStatus(fullPath, CacheItem.Status.READY);
            return true;
        }

        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
        {
            @Override
            public void onResult(boolean success)
            {
                if (success)
                {
                    // The map changes only once the file is gone, so a failed delete leaves the
                    // item cached and flagged.
                    cacheMap.setFlag(fullPath, false);
                    cacheMap.setStatus(fullPath, CacheItem.Status.READY);
                    broadcastDeleted(fullPath, filename);
                }
                else
                {
                    broadcastErrorMessage(fullPath, getString(R.string.unable_to_delete_file, filename));
                }
            }
        });
        deleteTask.execute(filename);

        return true;
    }

    // Broadcast actions
    final private static String PACKAGE = "com.daltavik.sholawatnabifulloffline";

    /**
     * Public actions the service sends through LocalBroadcastManager with CATEGORY_DEFAULT.
     * Clients listen for these rather than for the helper services' own actions handled above.
     */
    public static final String SAVED = PACKAGE + ".AudioCache.broadcast.SAVED";
    public static final String DOWNLOADING = PACKAGE + ".AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED = PACKAGE + ".AudioCache.broadcast.DOWNLOADED";
    public static final String ALREADY_IN_CACHE = PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String DELETED = PACKAGE + ".AudioCache.broadcast.DELETED";
    public static final String LOADED = PACKAGE + ".AudioCache.broadcast.LOADED";
    public static final String STATUS_CHANGE = PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE";
    public static final String CANCELLED = PACKAGE + ".AudioCache.broadcast.CANCELLED";
    public static final String ERROR = PACKAGE + ".AudioCache.broadcast.ERROR";

    // Intent actions
    public static final String ACTION_START = PACKAGE + ".AudioCache.action.START";
    /**
     * Actions accepted by onStartCommand; any other action only leaves the service running.
     */
    public static final String ACTION_SAVE_CACHE = PACKAGE + ".AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = PACKAGE + ".AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = PACKAGE + ".AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = PACKAGE + ".AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = PACKAGE + ".AudioCache.action.DELETE";

    // Intent Extra strings
    public static final String PARAM_IN_FILENAME = PACKAGE + ".extra.FILENAME";
    /**
     * Extra keys shared by commands, client broadcasts and helper intents: FILENAME names a cache
     * file and FROM_URI an item key.
     */
    public static final String PARAM_ONLY_IF_CHANGED = PACKAGE + ".extra.ONLY_IF_CHANGED";
    public static final String PARAM_FROM_URI = PACKAGE + ".extra.FROM_URI";
    public static final String PARAM_TO_PATH = PACKAGE + ".extra.TO_PATH";
    public static final String PARAM_OUT_FILE = PACKAGE + ".extra.FILE";
    public static final String PARAM_OUT_STATUS = PACKAGE + ".extra.STATUS";
    public static final String PARAM_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /**
     * Every broadcast helper sends through broadcastManager, which is set in onCreate.
     * DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED share one shape: the item URI in
     * FROM_URI and its local path in TO_PATH.
     */
    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent().setAction(DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.putExtra(PARAM_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent().setAction(DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.putExtra(PARAM_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent().setAction(ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.putExtra(PARAM_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent().setAction(DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.putExtra(PARAM_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED and CANCELLED carry the cache file name in FILENAME.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent().setAction(LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_IN_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent().setAction(CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_IN_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * General failure with an empty FILE extra and no message; used for save errors, load errors
     * and downloader errors that carry no message.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent().setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_OUT_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Failure tied to one item: the message goes in ERROR_MESSAGE and the key in FILE, as when a
     * file cannot be deleted.
     */
    final void broadcastErrorMessage(String file, String errMsg)
    {
        Intent broadcastIntent = new Intent().setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_ERROR_MESSAGE, errMsg);
        broadcastIntent.putExtra(PARAM_OUT_FILE, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
