/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist file and keeps it only if its timestamp is recent enough. EXPAND builds a new playlist
 * from four string-array resources, seeded with the held playlist's id, title and modes, and can
 * then save it. SAVE writes the held playlist to a file. The result is kept in the static
 * loadedPlaylist, each outcome is announced by a broadcast, and every status change is also stored
 * in private shared preferences so the static is* helpers can read it from any ContextWrapper.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio166294_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and all three touch this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent in onStartCommand and not cleared anywhere here, so once set it
	 * holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;

	/* Reference held here to support cancellation
	 */
	private volatile Playlist.PlaylistFile fileStore =
			null;

	/* Reference held here to support cancellation
	 */
	private volatile Playlist.PlaylistBuilder expander =
			null;

	/**
	 * Static, so the playlist outlives this service instance and other code in the package can
	 * reach it through getPlaylist and setPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio166294_PlaylistManager() {
		super("Audio166294_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null unless the read succeeds and the file is fresh enough. With the 24-hour default
	 * of 86,400,000 ms, a file written 25 hours ago has an age of 90,000,000, so the status
	 * becomes STALE and null is returned. A maxAge of 0 or less turns the age check off, and a
	 * timestamp in the future (negative age) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAge) {
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistFile();

		if (fileStore != null) {
			try {
				long currentTime = System.currentTimeMillis();

				// The main thread may mark this store CANCELLED while it reads. A cancelled read
				// sets no status here, and the caller then reports CANCELLED_LOADING.
				fileStore.read(this, filename);

				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = currentTime - fileStore.timestamp;

					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Status = STALE
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.toPlaylist(this);

						// Status = FRESH
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.hasFailed()) {
					// Status = ERROR LOADING
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of IOException and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Status = ERROR LOADING
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN if
	 * nothing was ever stored. valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String key = "STATUS";
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev587431.app639036.Audio166294.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(key)) {
			status = PlaylistStatus.valueOf(preferences.getString(key,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED, and PLAYLIST_SAVED is broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		fileStore = new Playlist.PlaylistFile(playlist);

		if (fileStore == null) {
			return;
		}

		try {
			fileStore.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", filename);

			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field first, then persists it with commit(), which writes
	 * synchronously, so readStatus in another component sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev587431.app639036.Audio166294.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();

			if (edit != null) {
				String key = "STATUS";
				String value = status.name();

				edit.putString(key, value);
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell cancellation from failure. The
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish. A load and the builder are cancelled only while they
	 * are pending or running.
	 */
	@Override
	public void onDestroy() {
		/* Time to give up.
		 * If there is a fileStore and expander object, try and cancel.
		 */
		// Don't cancel save.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// (Relative) filename
				String filename = intent.getStringExtra(
						"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME");

				// Maximum age in millisecs
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000 * 60 * 60 * 24); // 24 hours

				/* Cache of any temporary playlist loaded.
				 */
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Even when a playlist came back, a cancel that arrived during the load makes
					// it reported as CANCELLED_LOADING, and loadedPlaylist is left unchanged.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							// Loaded

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);

								// Replaced only on success, so a failed or stale load keeps the
								// previous playlist.
								loadedPlaylist = playlist;

								broadcastIntent.putExtra(
										"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(broadcastIntent);
							}

						} else {
							// Not Loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries the reason loadPlaylist recorded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(
									"com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS", status.name());

							broadcastIntent.putExtra(
									"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Probably not really an error.
						broadcastError(filename, null);
					}
				} else {
					// File name null or empty string.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever is held now, so a successful LOAD or a
				// setPlaylist call must come first; otherwise the result is ERROR_EXPANDING with
				// no extras.
				Playlist basePlaylist = loadedPlaylist;

				Playlist expandedPlaylist = null;

				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;

					// Callers must supply all four ids as string-array resources, because each is
					// passed directly to getStringArray.
					int filesResourceId = intent.getIntExtra(
							"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID",
							0);

					int titlesResourceId = intent.getIntExtra(
							"com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID",
							0);

					int descriptionsResourceId = intent.getIntExtra(
							"com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);

					int trackTypesResourceId = intent.getIntExtra(
							"com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					String filename = intent.getStringExtra(
							"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME");

					// Saving after expansion needs both a non-empty filename and the flag, which
					// defaults to false.
					boolean saveNewPlaylist = filename != null && !"".equals(filename) && intent.getBooleanExtra(
							"com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						Resources resources = getResources();

						if (basePlaylist != null && resources != null) {
							expander = new Playlist.PlaylistBuilder(
									basePlaylist.id,
									basePlaylist.title);

							if (expander != null) {
								String[] audioResources = resources.getStringArray(
										filesResourceId);

								String[] audioTitles = resources.getStringArray(
										titlesResourceId);

								String[] descriptions = resources.getStringArray(
										descriptionsResourceId);

								String[] trackTypes = resources.getStringArray(
										trackTypesResourceId);

								// Copies the base playlist's modes so the expanded playlist plays
								// the same way.
								expander.expandMode = basePlaylist.expandMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.ownerClassName = basePlaylist.ownerClassName;

								expandedPlaylist = expander.addTracks(audioResources,
										audioTitles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder's cancel flag is checked first, so a cancel during addTracks or
					// build wins even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the held playlist, so a later SAVE writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(
									"com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveNewPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Not Expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No base playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.action.SAVE".equals(action)) {
				// Sets SAVING before the call so it is visible to readers at once. savePlaylist
				// replaces it with ERROR_SAVING if no playlist is held or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(
								"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancellation is handled in onStartCommand().
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work. The CANCEL intent is still passed to
		// super, and onHandleIntent ignores it when it arrives.
		if (intent != null && "com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;

			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Asks the service to stop, which leads to onDestroy and its own cancellation of any
			// pending or running work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
