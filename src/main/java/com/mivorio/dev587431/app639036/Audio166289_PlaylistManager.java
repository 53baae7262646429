/*
 * Loads, expands and saves a playlist on the IntentService worker thread. The result is kept in a
 * static field that callers share, and progress is kept as a status name in private
 * SharedPreferences. onHandleIntent takes LOAD, EXPAND and SAVE intents one at a time. Each ends
 * with a broadcast (loaded, not loaded, expanded, saved or error) that carries the file name or
 * playlist id. CANCEL is acted on in onStartCommand on the main thread, so it can flag the reader
 * or builder in progress. EXPAND works on whatever playlist is current, so a load or
 * setCurrentPlaylist must come first.
 */
package com.mivorio.dev587431.app639036;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166289_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors. Inside this service it is replaced
	 * only after a successful load or expand, so a failure leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the latest file reader or writer, since saving reuses this field. It is volatile
	 * because onStartCommand and onDestroy read it on the main thread while onHandleIntent runs on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset here. After that, this instance reports every later LOAD or
	 * EXPAND as cancelled, but SAVE does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status; setStatus also persists it, so the static readers can see it
	 * without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio166289_PlaylistManager() {
		super("Audio166289_PlaylistManager");
	}

	/**
	 * @return the status
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		SharedPreferences appPreferences = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the same preferences file that setStatus writes, so the value is the last step any
		// instance reached, even after the service has stopped.
		appPreferences = context.getSharedPreferences("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager", Context.MODE_PRIVATE);
		if (appPreferences != null) {
			if (appPreferences.contains("STATUS")) {
				// Stored values come only from setStatus via name(), so valueOf maps them back to
				// the same constant.
				status = PlaylistStatus.valueOf(appPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio166289_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @return the isExpanding
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the isLoadingOrExpanding
	 */
	static boolean isLoadingOrExpanding(final android.content.ContextWrapper context) {
		// Reads the preference once, so both comparisons test the same value.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return the isSavingOrExpanding
	 */
	static boolean isSavingOrExpanding(final android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A writer is left alone while saving, so destroying the service does not flag a write in
		// progress; a read still pending or running is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) { // managed cancellation
			this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) { // managed cancellation
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because IntentService queues intents and would only reach CANCEL after
			// the current work ends; this runs at once on the main thread.
			if ("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// immediately inform the thread to stop at the earliest opportunity
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 hours; a value of zero or less turns off the age
				// check in loadPlaylist.
				final long staleMillis = intent.getLongExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist newPlaylist = loadPlaylist(fileName, staleMillis);
					// Cancellation is tested before the null result because a cancelled read also
					// yields null. An expander left over from an earlier EXPAND on this instance
					// counts too.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_LOADED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH, as loadPlaylist set it.
							Audio166289_PlaylistManager.currentPlaylist = newPlaylist;
							sendIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(sendIntent);
						}
					}
					else {
						// The status extra lets receivers tell the cause apart, for example STALE
						// for a file older than the age limit, or NOT_FOUND.
						Intent sendIntent = new Intent();
						sendIntent.setAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS", this.status.name());
						sendIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(sendIntent);
					}
				}
				else {
					// Reached when the file name extra is missing or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist newPlaylist = null;
					// The id is captured up front so that error broadcasts can name the playlist
					// even when no new one is built.
					String playlistId = playlist.id;
					// All four array ids are required. The default 0 is not a valid resource id,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME");
					// Saving happens only when a non-empty file name is given and the flag is
					// true.
					boolean saveAfterExpanding = (fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else {
						Resources r = this.getResources();
						if (r != null) {
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] filePaths = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] desc = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(trackTypesResId);
								// The builder gets only the id and title from its constructor, so
								// these settings are copied to keep them in the expanded playlist.
								this.expander.expandMode = playlist.expandMode;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								this.expander.ownerClassName = playlist.ownerClassName;
								newPlaylist = this.expander.addTracks(filePaths, titles, desc, types).build();
							}
						}
					}
					// Because this test comes first, a builder cancelled from onStartCommand is
					// reported as cancelled even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio166289_PlaylistManager.currentPlaylist = newPlaylist;
							sendIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.sendBroadcast(sendIntent);
						}
						// Runs after the expanded broadcast; savePlaylist then moves the status
						// through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing name ends in
				// ERROR_SAVING inside savePlaylist.
				this.savePlaylist(Audio166289_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here
			}
		}
	}
	
	/**
	 * The field is updated before persisting. commit writes synchronously on the calling thread,
	 * so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences appPreferences = null;
		
		appPreferences = this.getSharedPreferences("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager", Context.MODE_PRIVATE);
		if (appPreferences != null) {
			SharedPreferences.Editor workingEditor = null;
			
			workingEditor = appPreferences.edit();
			if (workingEditor != null) {
				workingEditor.putString("STATUS", status.name());
				workingEditor.commit();
			}
		}
	}

	/**
	 * Receivers always get the status; the file name and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent sendIntent = new Intent();
		sendIntent.setAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.ERROR");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			sendIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			sendIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(sendIntent);
	}

	private Playlist loadPlaylist(String fileName, long staleMillis) {
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The time is taken before the read, so a slow read does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				this.loader.read(this, fileName);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// a cancelled load is reported by the caller
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long fileAge = now - this.loader.timestamp;
					// Example: a file stamped 25 hours ago with the 24-hour default gives an age
					// of 90000000, which is over 86400000, so the result is STALE and no playlist.
					// A negative age (a timestamp in the future) is also stale unless the check is
					// turned off.
					if (staleMillis <= 0 || (fileAge >= 0 && fileAge <= staleMillis)) {
						newPlaylist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// The writer goes into the shared loader field, so a CANCEL during a save marks its
			// state CANCELLED; onDestroy skips it while the status is SAVING.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader != null) {
				try {
					this.loader.write(this, fileName);
					// SAVED is set only after write returns without throwing.
					this.setStatus(PlaylistStatus.SAVED);
					Intent sendIntent = new Intent();
					sendIntent.setAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_SAVED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(sendIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(fileName, null);
				}
			}
		}
	}
}
