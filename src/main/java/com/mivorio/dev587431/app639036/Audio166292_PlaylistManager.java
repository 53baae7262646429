package com.mivorio.dev587431.app639036;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// this service enables the playlist to be loaded, expanded, and saved in the background.
// the current status is persisted in shared preferences so the front-side can query it.

public class Audio166292_PlaylistManager extends IntentService
{
  // the currently loaded playlist
  private static Playlist loadedPlaylist;

  // loaded playlist state
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // current load or save operation
  private volatile Playlist.PlaylistFile storage;

  // current expand operation
  private volatile Playlist.PlaylistBuilder expander;

  // interim cancel request flag
  private volatile boolean cancelRequested;

  // expose the currently loaded playlist
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  // load a playlist from storage, reporting the load status along the way
  private Playlist loadPlaylist(String pFilename, long pMaxAgeMillis)
  {
    // get set up
    Playlist lResult = null;
    storage = new Playlist.PlaylistFile();
    if (storage == null)
    {
      // regroup
      return null;
    }

    try
    {
      // load a playlist
      long lCurrentTime = System.currentTimeMillis();
      storage.read(this,pFilename);
      if (storage.isCancelled() || storage.hasFailed())
      {
        // the load attempt did not succeed
        if (storage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }

      // process the loaded data
      long lAge = lCurrentTime - storage.timestamp;
      if ((0 < pMaxAgeMillis) && ((lAge < 0) || (lAge > pMaxAgeMillis)))
      {
        // plist is too old
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // looks like the plist was valid
      lResult = storage.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);

    }
    catch (FileNotFoundException pEx)
    {
      // plist not found
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException pEx)
    {
      // error reading the plist
      pEx.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    // exit back to caller
    return lResult;
  }

  // read the status persisted for tracking state across the activity/service split
  static PlaylistStatus readStatus(ContextWrapper pContext)
  {
    PlaylistStatus lResult = PlaylistStatus.UNKNOWN;

    SharedPreferences lSettings = pContext.getSharedPreferences("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager", MODE_PRIVATE);
    if ((null != lSettings) && (lSettings.contains("STATUS")))
    {
      String lStatusName = lSettings.getString("STATUS",
        PlaylistStatus.UNKNOWN.name());
      lResult = PlaylistStatus.valueOf(lStatusName);
    }

    return lResult;
  }

  // replace the loaded playlist
  static void setLoadedPlaylist(Playlist pValue)
  { loadedPlaylist = pValue; }

  private void savePlaylist(Playlist pPlaylist, String pFilename)
  {
    // perform basic input parameter test
    if ((null == pPlaylist) || (null == pFilename) || ("".equals(pFilename)))
    {
      // punt to error path
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(pFilename,null);
      return;
    }

    // let folks know we're active again
    setStatus(PlaylistStatus.SAVING);

    // get ready to persist the playlist
    storage = new Playlist.PlaylistFile(pPlaylist);
    if (null == storage)
    {
      return;
    }

    try
    {
      storage.write(this,pFilename);
      setStatus(PlaylistStatus.SAVED);

      // set up an intent to notify interested parties that we've successfully saved the playlist
      final Intent lIntent = new Intent();
      lIntent.setAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_SAVED");
      lIntent.addCategory(Intent.CATEGORY_DEFAULT);
      lIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", pFilename);
      this.sendBroadcast(lIntent);
    }
    catch (IOException pEx)
    {
      pEx.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(pFilename,null);
    }
  }

  // record the status, both locally and in shared preferences
  private void setStatus(PlaylistStatus pValue)
  {
    // capture
    this.status = pValue;

    // persist
    SharedPreferences lSettings = this.getSharedPreferences("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager", MODE_PRIVATE);
    if (null != lSettings)
    {
      SharedPreferences.Editor lEditor = lSettings.edit();
      if (null != lEditor)
      {
        // write, commit, be done
        lEditor.putString("STATUS", pValue.name());
        lEditor.commit();
      }
    }
  }

  // convenience method to manage broadcast of error condition
  private void broadcastError(String pFilename, String pPlaylistID)
  {
    final Intent lIntent = new Intent();
    lIntent.setAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.ERROR");
    lIntent.addCategory(Intent.CATEGORY_DEFAULT);
    lIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS", status.name());
    if (null != pFilename)
    {
      lIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME",pFilename);
    }
    if (null != pPlaylistID)
    {
      lIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID",pPlaylistID);
    }
    this.sendBroadcast(lIntent);
  }

  // let the front-side examine whether the plist is currently expanding
  static boolean isExpanding(ContextWrapper pContext)
  { return (PlaylistStatus.EXPANDING == readStatus(pContext)); }

  // let the front-side examine whether the plist is currently loading, or expanding
  static boolean isLoadingOrExpanding(ContextWrapper pContext)
  {
    PlaylistStatus lCurStatus = readStatus(pContext);
    return (
      (PlaylistStatus.LOADING == lCurStatus)
      || (PlaylistStatus.EXPANDING == lCurStatus));
  }

  // let the front-side examine whether the plist is currently saving, or expanding
  static boolean isSavingOrExpanding(ContextWrapper pContext)
  {
    PlaylistStatus lCurStatus = readStatus(pContext);
    return (
      (PlaylistStatus.SAVING == lCurStatus)
      || (PlaylistStatus.EXPANDING == lCurStatus));
  }

  public Audio166292_PlaylistManager()
  {
    super("Audio166292_PlaylistManager");
  }

  // handle service creation.
  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  // handle service destruction.
  @Override
  public void onDestroy()
  {
    if ((PlaylistStatus.SAVING != status) && (null != storage) && (storage.isPending() || storage.isRunning()))
    {
      // cancel an unfinished load
      storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }

    // and now for the expansion area...
    if ((null != expander) && (expander.isPending() || expander.isRunning()))
    {
      // discard an unfinished expansion
      expander.cancel();
    }

    super.onDestroy();
  }

  // figure out what we're supposed to do and do it
  @Override
  protected void onHandleIntent(Intent pIntent) {
    if (pIntent != null)
    {
      final String lAction = pIntent.getAction();
      if ("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.action.LOAD".equals(lAction))
      {
        // reset and sync up
        setStatus(PlaylistStatus.LOADING);

        // attempt the load
        final String lFilename = pIntent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME");
        final long lMaxAge = pIntent.getLongExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // make sure we got something basic
        if ((null == lFilename) || ("".equals(lFilename)))
        {
          // consider this a load error if it'll never really work
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(lFilename,null);
          return;
        }

        // now really try to do something useful
        final Playlist lPlaylist = loadPlaylist(lFilename,lMaxAge);

        // if an interim cancel (had) occurred, regroup
        if ((cancelRequested)
          || ((null != storage) && (storage.isCancelled()))
          || ((null != expander) && (expander.isCancelled())))
        {
          // the cancellation arrived before the load completed or acknowledged
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(lFilename,null);
          return;
        }

        // see if we were able to actually load up a plist
        if (null == lPlaylist)
        {
          // loadPlaylist status already set.
          final Intent lIntent = new Intent();
          lIntent.setAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          lIntent.addCategory(Intent.CATEGORY_DEFAULT);
          lIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS",status.name());
          lIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME",lFilename);
          this.sendBroadcast(lIntent);

          return;
        }

        // set up an intent to notify interested parties that the playlist has loaded
        if (null != lPlaylist)
        {
          final Intent lIntent = new Intent();
          lIntent.setAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_LOADED");
          lIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // now tell interested parties about it, that themselves will have to come fetch it
          loadedPlaylist = lPlaylist;
          lIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME",lFilename);
          this.sendBroadcast(lIntent);
        }
      }
      else if ("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.action.EXPAND".equals(lAction))
      {
        // reset and sync up
        setStatus(PlaylistStatus.EXPANDING);

        // recapture basic activity parameters
        final Playlist lInitialPlaylist = loadedPlaylist;
        boolean lSavePlaylist = false;
        String lSavePlaylistFilename = null;
        String lPlaylistID = null;
        int lFilesListID = 0;
        int lTitlesListID = 0;
        int lDescriptionsListID = 0;
        int lTrackTypesListID = 0;

        if (null != lInitialPlaylist)
        {
          // now we have something to do
          lPlaylistID = lInitialPlaylist.id;

          // capture supporting parameters accompanying request,
          // given as resource IDs of string arrays
          lFilesListID = pIntent.getIntExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID",0);
          lTitlesListID = pIntent.getIntExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID",0);
          lDescriptionsListID = pIntent.getIntExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
          lTrackTypesListID = pIntent.getIntExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

          // optionally, the calling activity may want us to save the playlist right back to storage
          lSavePlaylistFilename = pIntent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME");
          lSavePlaylist = (null != lSavePlaylistFilename) && (!"".equals(lSavePlaylistFilename)) && pIntent.getBooleanExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
        }
        else
        {
          // nothing to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
          return;
        }

        Playlist lExpandedPlaylist = null;
        if (cancelRequested)
        {
          // interim cancel
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,lInitialPlaylist.id);
          return;
        }
        else if (null != lInitialPlaylist)
        {
          // obtain a helpful hook for expanding resource strings
          Resources lResources = null;

          lResources = getResources();
          if (null != lResources)
          {
            expander = new Playlist.PlaylistBuilder(lInitialPlaylist.id,lInitialPlaylist.title);
            if (null != expander)
            {
              // get resource string arrays
              final String[] lFiles = lResources.getStringArray(lFilesListID);
              final String[] lTitles = lResources.getStringArray(lTitlesListID);
              final String[] lDescriptions = lResources.getStringArray(lDescriptionsListID);
              final String[] lTrackTypes = lResources.getStringArray(lTrackTypesListID);

              // prepare expander
              expander.expandMode = lInitialPlaylist.expandMode;
              expander.shuffleMode = lInitialPlaylist.shuffleMode;
              expander.repeatMode = lInitialPlaylist.repeatMode;
              expander.ownerClassName = lInitialPlaylist.ownerClassName;

              // expand and extract
              lExpandedPlaylist = expander.addTracks(lFiles,lTitles,lDescriptions,lTrackTypes).build();
            }
          }
        }

        // disposition mutually exclusive ifs and elifs...
        if ((null != expander) && (expander.isCancelled()))
        {
          // interim cancel
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,lPlaylistID);
        }
        else if (null == lExpandedPlaylist)
        {
          // couldn't do anything
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,lPlaylistID);
        }
        else
        {
          // we got something!
          setStatus(PlaylistStatus.EXPANDED);

          // set up an intent to notify interested parties that the playlist has expanded
          if (null != lExpandedPlaylist)
          {
            final Intent lIntent = new Intent();
            lIntent.setAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            lIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // now tell interested parties about it, that themselves will have to come fetch it
            loadedPlaylist = lExpandedPlaylist;
            lIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.PLAYLIST_ID",lExpandedPlaylist.id);
            this.sendBroadcast(lIntent);
          }

          if (lSavePlaylist)
          {
            savePlaylist(lExpandedPlaylist,lSavePlaylistFilename);
          }
        }
      }
      else if ("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.action.SAVE".equals(lAction))
      {
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(loadedPlaylist,pIntent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.action.CANCEL".equals(lAction))
      {
        // do nothing (handled in onStartCommand)
      }
    }
  }

  // handle cancellation requests as soon as they arrive, ahead of the intent queue
  @Override
  public int onStartCommand(Intent pIntent, int pFlags, int pStartID)
  {
    if ((null != pIntent) && "com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.action.CANCEL".equals(pIntent.getAction()))
    {
      // inform late comers
      cancelRequested = true;

      // cancel any running load, save or expansion right away
      if (null != storage)
      {
        storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (null != expander)
      {
        expander.cancel();
      }

      // we're out of here
      stopSelf();
    }
    return super.onStartCommand(pIntent,pFlags,pStartID);
  }

}
