/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the job
 * by each intent's action. The resulting playlist is kept in a static field that other components
 * in the package read and replace through the static accessors. Every status change is written to
 * SharedPreferences, so the static is/readStatus helpers can report progress without a reference
 * to the service. Outcomes go out as broadcasts. Cancellation arrives through onStartCommand on
 * the main thread and sets volatile flags that the worker checks after each long step.
 */
package com.mivorio.dev587431.app639036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166293_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service: LOAD and EXPAND replace it on success, and EXPAND
	 * and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Used both to read a file in loadPlaylist and to write one in savePlaylist, so a cancel from
	 * onStartCommand marks whichever job is running.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the status last passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	
	// ACTION strings used to allow other activities/services to use intents to communicate with this service 
	public static final String ACTION_LOAD = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.action.CANCEL";
		
	public static final String EXTRA_FILENAME = "com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences file whose STATUS key holds the name of a PlaylistStatus constant, written by
	 * setStatus and read by readStatus.
	 */
	public static final String SHARED_PREF_NAME = "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager";
	public static final String SHARED_PREF_STATUS = "STATUS";

	public Audio166293_PlaylistManager() {
		super("Audio166293_PlaylistManager");
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Reads the persisted status rather than the instance field, so it reflects the last setStatus
	 * call even when no service instance is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}		
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(SHARED_PREF_STATUS)) {
			// valueOf rebuilds the enum from its stored name; a key that is absent leaves the
			// UNKNOWN default.
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * @see IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A write in progress is not marked cancelled, so a save can finish, but a running
		// expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {					
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked only after loadPlaylist returns, so a cancel that
					// lands mid-read is reported as CANCELLED_LOADING instead of as a result.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						if (loadedPlaylist != null) {
							
							if (loadedPlaylist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers calling getCurrentPlaylist already see it.
								currentPlaylist = loadedPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, for example STALE for
							// an old file or NOT_FOUND for a missing one.
							notLoadedIntent.putExtra(EXTRA_STATUS,  status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename); 
							sendBroadcast(notLoadedIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Builds a new playlist with the current one's id, title and modes and appends
				// tracks from four parallel string-array resources.
				Playlist playlist = Audio166293_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					Playlist newPlaylist = null;
					String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descRescId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME); 
					// Saving after expansion happens only when a non-empty filename is given and
					// the save-after boolean extra is true.
					final boolean andSaveAfter = ((playlistFilename != null) && ("".equals(playlistFilename) == false) && intent.getBooleanExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));		 
					
					// The cancelled flag is checked once before building; a cancel that arrives
					// during the build is caught by the isCancelled check further down.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = this.getResources();
							
							if (res != null) {
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descRescId);
									String[] trackTypes = res.getStringArray(trackTypeResId);
									
									playlistExpander.expandMode = playlist.expandMode;
									playlistExpander.shuffleMode = playlist.shuffleMode;
									playlistExpander.repeatMode = playlist.repeatMode;
									playlistExpander.ownerClassName = playlist.ownerClassName;
									newPlaylist = playlistExpander.addTracks(files, titles, descs, trackTypes).build();
								}
							}					
						}
					}
					
					// The builder's own cancel flag covers cancels from onStartCommand or
					// onDestroy that arrive while addTracks or build is running.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before receivers are
							// told its id.
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(expandedIntent);
							
						}	
						
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED is seen only briefly.
						if (andSaveAfter) {
							savePlaylist(newPlaylist, playlistFilename);
						}
					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent handles intents one
			// at a time, so a queued cancel would only run after the job it is meant to stop. The
			// flags are set first so the running job sees them, then the service stops itself.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		
		// Every intent, cancel included, still goes to the superclass to be queued; onHandleIntent
		// then ignores the cancel.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	/**
	 * Returns a playlist only when the file reads without cancel or failure and is fresh enough;
	 * otherwise it returns null with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
		
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is captured before the read, so the read's own duration does not add to
				// the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillis = now - playlistLoader.timestamp;
					// With a maximum of 86400000 and a timestamp 25 hours old, the age is
					// 90000000, which is too old, so the result is STALE and null. A future
					// timestamp gives a negative age and is also stale. A maximum of zero or less
					// turns the check off.
					if ((maxFileAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxFileAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH); 
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
			
		return loadedPlaylist;
	}
	
	
	private void savePlaylist(Playlist playlist, String saveFilename) {
		
		if ((playlist == null) || (saveFilename == null) || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field so a cancel from onStartCommand can reach the writer;
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, saveFilename);
					sendBroadcast(savedIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
			}
			
		}
	}
	
	
	/**
	 * commit writes synchronously, so readStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;		
		
		SharedPreferences preferences = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(SHARED_PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status name so receivers can tell cancellation from the various errors;
	 * the filename and id are included only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		final Intent errorIntent = new Intent(); 
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS,  status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
