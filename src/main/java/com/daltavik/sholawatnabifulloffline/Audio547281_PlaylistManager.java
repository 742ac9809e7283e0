/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while a CANCEL request is acted on at once on the main thread through onStartCommand(). Each
 * step is recorded twice, in the volatile status field and in private shared preferences, so the
 * static isXxx()/getStatus() helpers can read progress without a service instance. Results go out
 * as local broadcasts. A successful load or expand stores its playlist in the static
 * currentPlaylist, which later EXPAND and SAVE intents read, so those need a prior LOAD, EXPAND or
 * setCurrentPlaylist() call.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547281_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name below begins with this prefix; the extra keys use a shorter
	 * one without Audio547281.
	 */
	private static final String ACTION_PREFIX =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.";
	private static final String PREFERENCES_NAME =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager";
	private static final String STATUS_SETTING_KEY = "STATUS";
	
	private static final String LOAD_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_LOADED_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION =
		"com.daltavik.sholawatnabifulloffline.Audio547281.PlaylistManager.broadcast.ERROR";
	
	private static final String PLAYLIST_FILENAME_EXTRA =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MAX_AGE_EXTRA =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ERROR_STATUS_EXTRA =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String RES_ID_PLAYLIST_FILES =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String RES_ID_PLAYLIST_TITLES =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String RES_ID_PLAYLIST_DESCRIPTIONS =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String RES_ID_PLAYLIST_TRACK_TYPES =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
		"com.daltavik.sholawatnabifulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 milliseconds; also the maximum age used when a LOAD intent carries no
	 * max-age extra.
	 */
	static final long ONE_DAY = 86400000L;
	
	// playlist most recently loaded or expanded
	private static Playlist currentPlaylist = null;
	
	// Retains state information about the current or most recent loading, 
	// saving, expanding, and canceling operations.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because the worker thread sets them while onStartCommand() and
	 * onDestroy() read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Kept across intents, so an expander cancelled during an earlier EXPAND still makes a later
	 * LOAD report CANCELLED_LOADING.
	 */
	private volatile Playlist.Expander expander;
	

	// Set when a CANCEL action has been received.
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate(); every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio547281_PlaylistManager() {
		super("Audio547281_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist(), so any playlist file that
	 * loads counts as fresh.
	 */
	static Intent createLoadIntent(Context ctx, String pathName) {
		
		Intent result = new Intent(LOAD_ACTION, null, ctx, Audio547281_PlaylistManager.class);
		
		result.putExtra(PLAYLIST_FILENAME_EXTRA, pathName);
		result.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0L * ONE_DAY);
			
		return result;
	}
	
	/**
	 * Returns a Playlist only when the file loads, was not cancelled, did not end FAILED and is
	 * fresh; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String pathName, long maxAgeMillisecs) {
		
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			
			try {
				// Taken before loading so the age check does not include the time spent reading
				// the file.
				long now = System.currentTimeMillis();
				
				// If the file ends cancelled or FAILED without throwing, no status is set here, so
				// status keeps the LOADING value set by onHandleIntent().
				playlistFile.load(this, pathName);
				
				// if controlling thread has not cancelled loading
				if (!playlistFile.isCancelled() 
						&& playlistFile.state != Playlist.PlaylistFile.State.FAILED
						) {
		
					// a maximum age of zero or less never makes the playlist stale
					boolean isStale = maxAgeMillisecs > 0L && ((now - playlistFile.timestamp) < 0L ||
							((now - playlistFile.timestamp) > maxAgeMillisecs));
					
					// Example: with maxAge ONE_DAY and a timestamp 25 hours old, 90,000,000 >
					// 86,400,000, so the status becomes STALE and null is returned; a timestamp in
					// the future also counts as stale.
					if (!isStale) { 
						result = new Playlist(playlistFile, this); 
						
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists are registered with AudioService.
						AudioService.addPlaylist(result);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
					
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Provides interested clients with access to the (processing or processed) 
	 * state of the PlaylistManager, as persisted in shared preferences.
	 * @param cw context whose PRIVATE shared preferences hold the status
	 * @return the current state of the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// UNKNOWN is returned when the key was never written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String value;
		SharedPreferences sp;
		
		sp = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains(STATUS_SETTING_KEY)) {
				value = sp.getString(STATUS_SETTING_KEY, PlaylistStatus.UNKNOWN.name());
				// saveStatus() stores enum names, so the stored string maps back to the same
				// constant.
				result = PlaylistStatus.valueOf(value);
			}
		} 
		
		return result;
	}
	
	/** 
	 * Returns the package-prefixed String that prefixes the action names of 
	 * this service.
	 * @return the uniquely prefixed String
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE intents act on without a prior LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String pathName) {
		
		// A null or empty path, or no current playlist, is reported as an error broadcast without
		// touching any file.
		if (playlist == null || pathName == null || "".equals(pathName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathName, null);
		} else {
			// With status SAVING, onDestroy() leaves the state of playlistFile unchanged, although
			// a CANCEL still marks it cancelled.
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, pathName);

				setStatus(PlaylistStatus.SAVED);
				// SAVED is written before the broadcast so receivers that query getStatus() see
				// the final state.
				broadcastPlaylistSaved(pathName);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pathName, null);
			}
		}
	}


	/**
	 * Updates internal state of PlaylistManager, as well of the persistent state
	 * stored in shared preferences.
	 * @param stateId current state of PlaylistManager
	 */
	private void setStatus(PlaylistStatus stateId ) {
		// The field is set before persisting; broadcastError() and broadcastPlaylistNotLoaded()
		// read this.status to fill their status extra.
		this.saveStatus(STATUS_SETTING_KEY, this.status = stateId);
	}
	
	

	private void broadcastPlaylistSaved(String pathName) {

		Intent i = new Intent();

		i.setAction(PLAYLIST_SAVED_ACTION);

		// Receivers registered with an intent filter naming this action and the default category
		// will match.
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PLAYLIST_FILENAME_EXTRA, pathName);

		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String pathName) {
		if (playlist != null) {
			Intent i = new Intent();

			i.setAction(PLAYLIST_LOADED_ACTION);

			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Stores the loaded playlist as current so queued EXPAND or SAVE intents act on it;
			// nothing is stored or sent when playlist is null.
			currentPlaylist = playlist;
			i.putExtra(PLAYLIST_FILENAME_EXTRA, pathName);
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

			this.broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String pathName) {
		Intent i = new Intent();

		i.setAction(PLAYLIST_NOT_LOADED_ACTION);

		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why loading failed, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		i.putExtra(ERROR_STATUS_EXTRA, this.status.name());
		i.putExtra(PLAYLIST_FILENAME_EXTRA, pathName);

		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent i = new Intent();

		i.setAction(PLAYLIST_EXPANDED_ACTION);

		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Dereferences playlist, so callers pass only a non-null result.
		currentPlaylist = playlist;
		i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

		this.broadcastManager.sendBroadcast(i);
	}

	
	/** helper for setStatus() */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences.Editor spe;
		SharedPreferences sp =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// commit() writes synchronously, so the status is on disk before the next
				// broadcast or step.
				spe.commit();
			}
		} 
	}

	private void broadcastError(String pathName, String playlistId) {
		Intent i = new Intent();
		
		i.setAction(ERROR_ACTION);
		
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(ERROR_STATUS_EXTRA, this.status.name());
		// Null arguments are left out of the intent instead of being sent as null extras.
		if (pathName != null) {
			i.putExtra(PLAYLIST_FILENAME_EXTRA, pathName);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the PlaylistManager is expanding a playlist, read from 
	 * the status persisted in shared preferences.
	 * @return true if a playlist is currently being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the persisted status, so it reports the last written step, not whether a worker
		// thread is actually running.
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Called by the system when it sets up this service.
	 * <p>Obtains the local broadcast manager used to report results.
	 */
	@Override public void onCreate() {
		super.onCreate();
    
		// Must run before any intent is handled, since every broadcast helper uses this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * Called by the system when it destroys this service.
	 * <p>Cancels loading and expanding still in progress; loading is not 
	 * cancelled while the service is saving.
	 */
	@Override public void onDestroy() {
		// A file being saved is not marked cancelled, so a save in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				// try to stop loading playlists
				if (playlistFile.state == Playlist.PlaylistFile.State.PENDING
						|| playlistFile.state == Playlist.PlaylistFile.State.RUNNING) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		
		// Expansion is cancelled whatever the status, but only while it is pending or running.
		if (this.expander != null) {
			if (this.expander.state == Playlist.Expander.State.PENDING
					|| this.expander.state == Playlist.Expander.State.RUNNING) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService passes intents here one at a time in arrival order, so a LOAD queued
		// before an EXPAND has already set currentPlaylist.
		if (intent != null) {
			Playlist playlist;
			
			final String action = intent.getAction();
  
			if (LOAD_ACTION.equals(action)) {
				// Written first so isLoadingOrExpanding() is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String pathName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// A missing max-age extra falls back to ONE_DAY, unlike createLoadIntent(), which
				// sends 0.
				long maxAge = 
					intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, ONE_DAY);

				if (pathName == null || "".equals(pathName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathName, null);
				
				} else {
					// cancelled is only ever set to true, so once a CANCEL has arrived this
					// instance reports every later LOAD as cancelled, even one that loaded.
					playlist = loadPlaylist(pathName, maxAge);
					// quickly evaluate activity state and Playlist instances
					if (cancelled 
							|| (playlistFile != null && playlistFile.isCancelled()) 
							|| (this.expander != null && this.expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathName, null);
					// playlist instance indicates playlist duration is fresh 
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, pathName);
						
					// status set in loadPlaylist()
					} else {
						broadcastPlaylistNotLoaded(pathName);
					}
				}
				
			} else if (EXPAND_ACTION.equals(action)) {
				
				int filesId;
				int titlesId;
				int descriptionsId;
				int typesId;
				String pathName;
				String playlistId;
				
				// Expansion works on the current playlist, so a LOAD, EXPAND or
				// setCurrentPlaylist() must come first.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// playlist being expanded
				Playlist sourcePlaylist = playlist;
				playlistId = playlist.id;
				
				boolean autoSaveAfterExpanding = false;
				
				// Each id must name a string array resource; absent extras default to 0.
				filesId = 
					intent.getIntExtra(RES_ID_PLAYLIST_FILES, 0);
				titlesId = 
					intent.getIntExtra(RES_ID_PLAYLIST_TITLES, 0);
				descriptionsId = 
					intent.getIntExtra(RES_ID_PLAYLIST_DESCRIPTIONS, 0);
				typesId = 
					intent.getIntExtra(RES_ID_PLAYLIST_TRACK_TYPES, 0);
				pathName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				
				// A null path passes this test; an automatic save then fails in savePlaylist()
				// with ERROR_SAVING.
				if (!"".equals(pathName)) {
					autoSaveAfterExpanding = 
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				}

				// Like LOAD, a CANCEL received earlier stops the expansion before any work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.Expander(
								playlist.id, playlist.name);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(typesId);
							
							// The expanded playlist keeps the source playlist's id, name, source,
							// description, category and version.
							this.expander.source = playlist.source;
							this.expander.description = playlist.description;
							this.expander.category = playlist.category;
							this.expander.version = playlist.version;
							
							// Runs on the worker thread; a CANCEL on the main thread calls
							// expander.cancel(), which the check after expansion detects.
							playlist = 
							 this.expander.expand(files, titles, descriptions, types).build();

						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The source playlist is dropped from AudioService only after a successful,
					// uncancelled expansion.
					AudioService.removePlaylist(sourcePlaylist);
					
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					} 
					
					// The expanded broadcast goes out before the save, so receivers get EXPANDED
					// before PLAYLIST_SAVED or ERROR.
					if (autoSaveAfterExpanding) {
						savePlaylist(playlist, pathName);
					}

				} else if (!cancelled) {
					// Reached only when cancelled is still false; otherwise nothing is reported at
					// this point.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
						
				}
				
			} else if (SAVE_ACTION.equals(action)) {
				// SAVE does not check cancelled; it saves whatever playlist is current at this
				// moment.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String pathName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				
				savePlaylist(playlist, pathName);
				
			} else if (CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand()
			}			
		}
		
	}

	/**
	 * Handles the CANCEL action as soon as it arrives, ahead of the queued 
	 * intents; the other actions are handled in onHandleIntent().
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread as each start request arrives, before its intent is queued, so
		// a CANCEL takes effect while earlier work is still running.
		if (intent != null) {
			final String action = intent.getAction();
	  
			if (CANCEL_ACTION.equals(action)) {
				// Marks the running load or expansion so the worker thread sees the cancellation
				// when it checks after loading or expanding.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
			// Stopping the service leads to onDestroy(), which cancels any load or expansion still
			// pending or running.
			stopSelf();
			}
		}
		
		// The CANCEL intent is still queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
