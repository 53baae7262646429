package com.mivorio.dev587431.app639036;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev587431.app639036.Playlist.PlaylistBuilder;
import com.mivorio.dev587431.app639036.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Playlist Manager running as an Android Service.  Holds the Playlist in memory in a static
 * variable so it is available to be used by other components of this application. Provides
 * actions for loading a Playlist from a file, "expanding" it with tracks taken from string array
 * resources, saving it to a file and cancelling the running work.  A status field is stored in a
 * SharedPreferences file that can be used by other components to determine whether something like
 * the expansion process is done so the user can be given feedback.
 */

public class Audio166295_PlaylistManager extends IntentService {
    /**
     * The fully-qualified names of the actions supported.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.action.SAVE";
    /**
     * The fully-qualified names of the broadcast intents emitted.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The names of the various extras sent in intents by this service.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The fully-qualified preferences file name.
     */
    private static final String APP_PREFERENCES_FILENAME = "com.mivorio.dev587431.app639036.Audio166295.PlaylistManager";
    /**
     * Field name when Manager status is stored in the SharedPreferences file.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * The static reference to the Playlist currently being managed by this service.  This is
     * the mechanism used to provide shared access to the Playlist to the client application.
     */
    private static Playlist currentPlaylist = null;
    /**
     * A thread-safe, persistent representation of the current status of the manager.  Stored in
     * a SharedPreferences file so it is accessible by other components that want to find out
     * whether the manager is, or is not, busy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file reader/writer used by this manager; a potentially-long-running process.  Can be
     * interrupted when the service is destroyed.
     */
    private volatile PlaylistFile loader;
    /**
     * The expander used by this manager; a potentially-long-running process.  Can be interrupted
     * when the service is destroyed.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Through the onStartCommand method the service can be asked to cancel the loading or
     * expanding processes.
     */
    private volatile boolean cancelled;

    public Audio166295_PlaylistManager() {
        super("Audio166295_PlaylistManager");
    }

    /**
     * Used by client components in the application to get access to the Playlist managed by this
     * class.
     * @return the Playlist held in the static variable.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Uses an instance of PlaylistFile to load a Playlist from the file passed as an argument.
     * @param filename the name of the file containing a playlist.
     * @param lifetime the maximum acceptable age of the file; zero or less accepts any age.
     * @return the newly-loaded Playlist, or null if none could be loaded.
     */
    private Playlist loadPlaylist(String filename, long lifetime) {
        Playlist playlist = null;

        loader = new PlaylistFile();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a file older than the allowed lifetime (or dated in the future) is stale
                    long fileAge = now - loader.timestamp;

                    if (lifetime > 0 && (fileAge < 0 || fileAge > lifetime)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Uses a SharedPreferences file to return the current status of the process.  Use to
     * determine whether a process is busy.
     * @param context the wrapped context of the application's main component calling.
     * @return the Status of the process; see Status enum
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    /**
     * Used by client components in the application to set the Playlist in the static variable where
     * it is managed by this class.
     * @param newPlaylist the new playlist to set.  Can be null.  Will not validate or test the
     *                    Playlist in any way.
     */
    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Uses an instance of PlaylistFile to write a Playlist to the file passed as an argument.
     * @param playlist the playlist to save.
     * @param filename the name of the file to save the playlist in.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);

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
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in memory and in the SharedPreferences file.
     * @param status the Status of the process; see Status enum
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Send an intent on broadcast to signal a problem encountered doing one of the available
     * operations on a Playlist (file or in memory) by this service.
     * @param filename the name of the file related to the error.
     * @param playlistId the id of the playlist related to the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Class utility method returns the boolean of whether an instance of this Service is currently
     * in the process of expanding a Playlist and adding the audio paths for the Resources
     * specified.
     * @param context A wrapped context of the calling application's main component.
     * @return boolean; true if busy expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Class utility method returns the boolean of whether an instance of this Service is currently
     * in the process of loading a Playlist from a file.
     * @param context A wrapped context of the calling application's main component.
     * @return boolean; true if busy loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus processStatus = getStatus(context);

        return(processStatus == PlaylistStatus.LOADING ||
               processStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Class utility method returns the boolean of whether an instance of this Service is currently
     * in the process of saving the Playlist from the static member variable to a file.
     * @param context A wrapped context of the calling application's main component.
     * @return boolean; true if busy saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus processStatus = getStatus(context);

        return(processStatus == PlaylistStatus.SAVING ||
                processStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Method called when Service is created.  Nothing more than calling superclass here.
     */
    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * Method called when Service is destroyed.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the service's worker thread.
     * @param intent the intent carrying the action and its extras.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long lifetime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, lifetime);
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String lastPlaylistId = null;
                if (playlist != null) {
                    lastPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Method called when service is started implemented here only to check for cancellation
     * status.  Just calling the superclass in all other cases here.
     * @param intent the intent that started the service.
     * @param flags additional data about the start request.
     * @param startId a unique id for this start request.
     * @return the value from the superclass.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return(super.onStartCommand(intent, flags, startId));
    }
}
