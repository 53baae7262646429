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
 * Loads, expands and saves playlists.
 * 
 * Supports cancellation. (Only a single playlist can be loaded or saved at a time.)
 */
public class Audio166288_PlaylistManager extends IntentService
{
  /** Actions */
  private static final String
    ACTION_LOAD                    = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.LOAD",
    ACTION_EXPAND                  = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.EXPAND",
    ACTION_SAVE                    = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.SAVE",
    ACTION_CANCEL                  = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.CANCEL";

  /** Intent extras */
  private static final String
    EXTRA_FILENAME                 = "com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME",
    EXTRA_STATUS                   = "com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS",
    EXTRA_PLAYLIST_ID              = "com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_FILES_RES_ID             = "com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID            = "com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Default maximum age of a playlist file (one day). */
  private static final long
    DEFAULT_MAX_AGE_MILLISECS      = 86400000L;

  /** Broadcast Actions */
  private static final String
    BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_SAVED       = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_SAVED",
    BROADCAST_PLAYLIST_EXPANDED    = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    BROADCAST_ERROR                = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.ERROR";

  // The name of the shared preferences file.
  private static final String
    PREFS_NAME                     = "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager";

  // Names of shared preferences keys.
  private static final String
    PREFS_KEY_STATUS               = "STATUS";

  /** Current playlist status, saved persistently. */
  private volatile PlaylistStatus status;

  /** Playlist file being loaded or saved. */
  private volatile Playlist.PlaylistFile storage;

  /** Builder used to expand the playlist. */
  private volatile Playlist.PlaylistBuilder expander;

  /** Currently loaded playlist. */
  private static Playlist currentPlaylist;

  /** Set when cancellation has been requested. */
  private volatile boolean cancelled;

  /** Constructor. Sets name of service. */
  public Audio166288_PlaylistManager()
  {
    super("Audio166288_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Gets the playlist object last loaded or built.
   * @return Playlist object, null if not yet loaded.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Sets the playlist object last loaded or built.
   * @param playlist Playlist object.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Loads a playlist from file.
   * @param fileName Playlist file name.
   * @param maxAgeMillis Maximum age of playlist file, in milliseconds. Note this is compared to the file's timestamp.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist         result  = null;
    long             fileAge;

    storage = new Playlist.PlaylistFile();
    if (storage != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        storage.read(this, fileName);
        if ((storage.isCancelled() == false) && (storage.hasFailed() == false))
        {
          fileAge = now - storage.timestamp;
          if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis)))
          {
            // File is not too old.
            result = storage.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            // File is too old.
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (storage.hasFailed() == true)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Saves a playlist to file.
   * @param playlist Playlist object.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    Intent           broadcast;

    if ((playlist == null) || (fileName == null) || ("".equals(fileName) == true))
    {
      // The inputs are invalid.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null /*playlistId*/);
      return;
    }
    // The inputs are good.
    setStatus(PlaylistStatus.SAVING);
    storage = new Playlist.PlaylistFile(playlist);
    if (storage == null)
    {
      // Nothing to save with.
    }
    else
    {
      boolean status = false;
      try
      {
        storage.write(this, fileName);
        status = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      if (status == true)
      {
        // Success!
        setStatus(PlaylistStatus.SAVED);
        // Now broadcast successful save to anyone who cares.
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null /*playlistId*/);
      }
    }
  }

  /**
   * Helper method which updates the status.
   * @param newStatus New status value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(PREFS_KEY_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Helper method which builds and broadcasts an error.
   * @param fileName Playlist file name, null if not yet known.
   * @param playlistId Playlist id, null if not yet known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

  /**
   * Gets current playlist status from preferences file. The usual way to inquire about this.
   * @param context Context of caller.
   * @return Current playlist status.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    SharedPreferences settings;

    // find current status
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains(PREFS_KEY_STATUS) == true))
    {
      result = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Tests for expansion in progress.
   * @param context Context of caller.
   * @return True if expanding, false otherwise.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Tests for loading or expansion in progress.
   * @param context Context of caller.
   * @return True if loading or expanding, false otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Tests for saving or expansion in progress.
   * @param context Context of caller.
   * @return True if saving or expanding, false otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Lifecycle callback.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * Lifecycle callback.
   */
  @Override
  public void onDestroy()
  {
    // Cancel a running file operation unless a save is in progress.
    if (status != PlaylistStatus.SAVING)
    {
      if ((storage != null) && ((storage.isPending() == true) || (storage.isRunning() == true)))
      {
        storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    // Cancel a running expansion.
    if ((expander != null) && ((expander.isPending() == true) || (expander.isRunning() == true)))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles intents sent to this service. Could potentially be long-running and/or blocking.
   * Handles the following:
   *  1. com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.LOAD
   *  2. com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.SAVE
   *  3. com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.EXPAND
   *  4. com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.CANCEL
   *
   *  @param intent Intent being handled.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    String                  action;
    String                  fileName;

    if (intent != null)
    {
      action = intent.getAction();
      if (ACTION_LOAD.equals(action) == true)
      {
        setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        Playlist playlist;
        if ((fileName != null) && ("".equals(fileName) == false))
        {
          // file name is provided
          playlist = loadPlaylist(fileName, maxAgeMillisecs);
          if ((cancelled == false) && ((storage == null) || (storage.isCancelled() == false)) && ((expander == null) || (expander.isCancelled() == false)))
          {
            if (playlist != null)
            {
              // we got a playlist
              if (playlist != null)
              {
                // Now broadcast successful load to anyone who cares.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);
              }
            }
            else
            {
              // playlist is missing or stale
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, fileName);
              sendBroadcast(broadcast);
            }
          }
          else
          {
            // canceled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null /*playlistId*/);
          }
        }
        else
        {
          // file name is missing
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null /*playlistId*/);
        }
      }
      else if (ACTION_EXPAND.equals(action) == true)
      {
        setStatus(PlaylistStatus.EXPANDING);
        // expand the currently-loaded playlist
        // there should by a valid playlist in the currentPlaylist object
        // read resources from the intent's ids and expand each track with the arrays of strings read from resources
        // save result if we were instructed to do so
        Playlist result = null;
        Playlist playlist = currentPlaylist;
        String playlistId = null;
        if (playlist != null)
        {
          playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          fileName = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding =
            ((fileName != null) && ("".equals(fileName) == false) &&
             (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true));
          if (cancelled == true)
          {
            // playlist is marked cancelled
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null /*fileName*/, playlistId);
            return;
          }
          else if (playlist != null)
          {
            // valid playlist
            Resources resources = getResources();
            if (resources != null)
            {
              // valid resources
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.expandMode = playlist.expandMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.ownerClassName = playlist.ownerClassName;
                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if ((expander != null) && (expander.isCancelled() == true))
          {
            // canceled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null /*fileName*/, playlistId);
          }
          else if (result != null)
          {
            // successfully expanded/updated
            setStatus(PlaylistStatus.EXPANDED);
            if (result != null)
            {
              // Now broadcast successful expansion to anyone who cares.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = result;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
              sendBroadcast(broadcast);
            }
            if (saveAfterExpanding == true)
            {
              savePlaylist(result, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null /*fileName*/, playlistId);
          }
        }
        else
        {
          // there isn't a playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null /*fileName*/, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action) == true)
      {
        setStatus(PlaylistStatus.SAVING);
        // save the currently-loaded playlist
        // there should by a valid playlist in the currentPlaylist object
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action) == true)
      {
        // handled in onStartCommand
        ;
      }
    }
  }

  /**
   * Receives message (intent) asking us to load, save, expand, or cancel.
   * @param intent Intent delivering the request.
   * @param flags Flags associated with the intent.
   * @param startId Start id of the intent.
   * @return Value returned by the superclass.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action;

    // if there is a current cancellable action then cancel it
    // if there is none, then don't worry about it
    if (intent != null)
    {
      action = intent.getAction();
      if (ACTION_CANCEL.equals(action) == true)
      {
        cancelled = true;
        // load or save operation
        if (storage != null)
        {
          // request file cancellation
          storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // expand operation
        if (expander != null)
        {
          // request expansion cancellation
          expander.cancel();
        }
        // stop service
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
