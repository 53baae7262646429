package com.mivorio.dev587431.app639036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Handles long-running background tasks that manipulate Playlist objects.
 * <p/>Broadcasts a com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.PLAYLIST_SAVED intent with the filename
 * to which the playlist was saved in extra com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME, when it completes saving a playlist.
 * <p/>Broadcasts a com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.PLAYLIST_LOADED intent with the filename
 * from which the playlist was loaded in extra com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME, when it completes loading a playlist.
 * Loading a playlist makes that the current playlist.
 * <p/>Broadcasts a com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED intent with the filename
 * from which the playlist was loaded in extra com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME, and a status in
 * com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS, when a playlist is not available to load.
 * <p/>Broadcasts a com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.PLAYLIST_EXPANDED intent with the playlist id
 * in extra com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID, when it completes expanding a playlist.
 * Expanding a playlist updates the current playlist.
 * <p/>Broadcasts a com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.ERROR intent with the filename
 * from which the playlist was loaded in extra com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME or the playlist id
 * in extra com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID,
 * and a status in com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS, when an error is encountered during loading,
 * saving or expanding a playlist.
 * <p/>Uses the following extras from incoming intents:
 * <p/><br/>com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS = freshness window for playlist file on disk
 * <p/><br/>com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME = playlist filename (no path!)
 * <p/><br/>com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID = string array resource id for expansion entry 
 * <p/><br/>com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID = string array resource id for expansion entry
 * <p/><br/>com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID = string array resource id for expansion entry
 * <p/><br/>com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID = string array resource id for expansion entry
 * <p/><br/>com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING = whether to save automatically after expanding
 */
public class Audio166286_PlaylistManager extends IntentService {

	/** identifier used when registering a broadcast to receive loaded playlists 
	 * and reporting status of loading operations. */
	static final public String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** intent parameter identifying playlist not loaded and reason */
	static final public String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** identifier used when registering a broadcast to receive expanded playlists 
	 * and reporting status of expansion operations. */
	static final public String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** identifier used when registering a broadcast to receive saved playlists 
	 * and reporting status of saving operations. */
	static final public String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** identifier used when registering a broadcast to receive errors notifications
	 * when processing has been aborted due to errors or cancellation. */
	static final public String BROADCAST_ERROR = 
		"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.broadcast.ERROR";

	// actions handled by this service
	static final public String ACTION_LOAD =
			"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.action.LOAD";
	static final public String ACTION_EXPAND =
			"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.action.EXPAND";
	static final public String ACTION_SAVE =
			"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.action.SAVE";
	static final public String ACTION_CANCEL =
			"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager.action.CANCEL";

	// names of the intent extras
	static final public String EXTRA_FILENAME =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME";
	static final public String EXTRA_STATUS =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS";
	static final public String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID";
	static final public String EXTRA_FILES_RES_ID =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID";
	static final public String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID";
	static final public String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final public String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final public String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// names for shared preferences 
	static final public String SHARED_PREF_NAME = 
			"com.mivorio.dev587431.app639036.Audio166286.PlaylistManager";
	static final public String EXTRA_STATUS_PREF_NAME =
			"STATUS";
	
	// + + + + + + + + + + + + + + + + + + + + + + + + +

	// the current playlist; also the base for expanding.
	private static Playlist currentPlaylist;
	// the playlist file helper object (while doing background work).
	private volatile Playlist.PlaylistFile playlistFile;
	// the expander helper object (while doing background work).
	private volatile Playlist.PlaylistBuilder expander;
	
	// whether background work has been cancelled.
	private volatile boolean cancelled;
	// current status; can be read while looking at shared prefs.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// + + + + + + + + + + + + + + + + + + + + + + + + +

	/** packaged access to the current playlist held static. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** packaged access to a preference stored last status when background work ended. */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pfs = cw.getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
		if (pfs != null && pfs.contains(EXTRA_STATUS_PREF_NAME)) {
			result = PlaylistStatus.valueOf(pfs.getString(EXTRA_STATUS_PREF_NAME, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** packaged access to sets the static current playlist. */
	static void setCurrentPlaylist(Playlist v) {
		currentPlaylist = v;
	}
	// + + + + + + + + + + + + + + + + + + + + + + + + +

	public Audio166286_PlaylistManager() {
        super("Audio166286_PlaylistManager");  		
 	}

	/** reads a playlist from a file.
	 *
     * @param filename
     *        the filename (no path) from which to read.
     * @param maxAge
     *        the time in milliseconds during which the playlist is considered fresh.
     *        <br/>Zero or less disables the age check.
     * @return
     *        null if unable to load; otherwise a playlist with items.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// failed also if filetime in future
					long age = now-playlistFile.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfE) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioE) {
				ioE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return result;
	}

	/** writes a playlist to a file.
	 *
     * @param playlist
     *        the playlist to write.
     * @param filename
     *        the filename (no path) to which to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null 
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** sets the current status and stores it in the shared preferences. 
	 *
     * @param value
     *        the value to set.
	 */
	private void setStatus(PlaylistStatus value) {

		status = value;
		SharedPreferences.Editor editor;
		SharedPreferences pfs = getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
		if (pfs != null && (editor = pfs.edit()) != null) {
			editor.putString(EXTRA_STATUS_PREF_NAME, value.name());
			editor.commit();
		}
	}

	/** broadcasts an error notification.
	 * @see -- this class header for more on the notification.
	 * 
     * @param filename
     *        loading/saving errors: the filename (no path) from/to which we tried to load/save.
     * @param id
     *        expanding errors: the id of the playlist where the error occurred.
	 */
	private void broadcastError(String filename, String id) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(intent);
	}
	
	/** utility function to check for expansion status
	 *
     * @return
     *        true = expander is active.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/** utility function to check for load/expansion status
	 *
	 * @param ctx
	 *        a context - we only have a ContextWrapper.
     * @return
     *        true indicate loading or expander is active.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus test = readStatus(ctx);
		return test == PlaylistStatus.LOADING || test == PlaylistStatus.EXPANDING;
	}

	/** utility function to check for save/expansion status.
	 * 
	 * @param ctx
	 *        a context - we only have a ContextWrapper.
     * @return
     *        true indicates saving or expander is active.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus test = readStatus(ctx);
		return test == PlaylistStatus.SAVING || test == PlaylistStatus.EXPANDING;
	}
	
	// + + + + + + + + + + + + + + + + + + + + + + + + +
	// android overrides
	// + + + + + + + + + + + + + + + + + + + + + + + + +

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if (status==PlaylistStatus.SAVING) {
			// don't interrupt a save operation!
		} else if (playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				// stop playlist file loading/saving
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// stop expander
				expander.cancel();
			}
		}
		super.onDestroy();	
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent != null) {

    		String action = intent.getAction();
    	    if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// first read the filename from the intent extra 
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// now load the playlist identified by the filename
				long freshWindow = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24*3600L*1000L);
				Playlist pl = null;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, freshWindow);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// now broadcast the load result unless cancelled
				if (cancelled 
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (pl != null) {
					if (pl != null) {
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// make current
						currentPlaylist = pl;
						// return the filename we got the playlist from
						intent1.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent1);
					}
				} else {
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// return the status
					intent1.putExtra(EXTRA_STATUS, status.name());
					// and original filename
					intent1.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent1);
				}
    		}
    		else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;

				Resources rsce = null;
				Playlist base = currentPlaylist;
				String baseId = null;
				if (base != null) {
					baseId = base.id;
					int  filesId 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int  titlesId 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int  descrsId 			= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int  typesId 			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					if ("".equals(filename)) {
						filename = null;
						saveAfter = false;
					} else {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// now expand the base playlist by the listed resources
	 				if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						pl = null;
						return;
					} else {
						rsce = this.getResources();
						if (base != null && rsce != null) {
							expander = new Playlist.PlaylistBuilder(base.id, base.title);
							if (expander != null) {
								// load and initialize collections for expansion
								String[] files = rsce.getStringArray(filesId);
								String[] titles = rsce.getStringArray(titlesId);
								String[] descrs = rsce.getStringArray(descrsId);
								String[] types = rsce.getStringArray(typesId);
								
								expander.expandMode = base.expandMode;
								expander.shuffleMode = base.shuffleMode;
								expander.repeatMode = base.repeatMode;
								expander.ownerClassName = base.ownerClassName;
								pl = expander.addTracks(files, titles, descrs, types).build();
							}
						}
					}
					// report on what happened
					if ((expander != null) && expander.isCancelled()) {
						// don't broadcast an incomplete playlist 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// make current
							currentPlaylist = pl;
							// return the expanded playlist id
							intent1.putExtra(EXTRA_PLAYLIST_ID, 
									 pl.id);
							sendBroadcast(intent1);
						}
						// optionally save
						if (saveAfter) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		}
    		else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	
				// first read the filename from the intent extra
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    	    	// nothing to do here, because the cancel action is delivered
    			// as a start command, so it is handled in method onStartCommand
    		}
    	}
    }

    // + + + + + + + + + + + + + + + + + + + + + + + + +
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// we might be in a worker thread or we might not have started yet,
				// so set a flag as well as stopping the helpers.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
