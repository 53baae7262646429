/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with
 * download and cache status kept in step through a bound AudioCacheService. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded, expanded and saved as a JSON
 * file by a playlist manager service that reports back by broadcast. onCreate picks the playlist
 * source, onStart binds both services and registers three broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters them. Broadcasts from the audio service drive the seek
 * bar, the play and pause buttons and the title line, but only while the service holds this
 * activity's playlist. Shuffle and repeat modes live in shared preferences, and the track context
 * menu starts ringtone, share, track-info and cache actions, some of them through a chain of
 * permission steps.
 */
package com.mivorio.dev587431.app639036;

import android.Manifest;
import android.app.Dialog;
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

import java.io.File;
import java.io.IOException;

public class Audio166294 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so a single value is shared by every instance of this activity for the life of the
     * process.
     */
    private static boolean firstLaunch = true;

    /**
     * Static helper shared by all instances; isParentReachable passes it this activity and the key
     * "material".
     */
    private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and then painted onto the
     * music controls background.
     */
    private int toolbarSwatchColor;

    /**
     * Null until audioServiceConnection connects and again after onDestroy, so nearly every use is
     * guarded by a null check; onServiceDisconnected does not clear it.
     */
    private AudioService audioService = null;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop; null means not
     * registered, which keeps onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reused by showToast, so a new message replaces the text of the one already shown instead of
     * queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Set when cacheServiceConnection connects; CacheSyncTask and the cache context-menu actions
     * call into it.
     */
    private AudioCacheService audioCacheService;
    private CacheControls progressHandlerTarget;
    /**
     * Set from bindService's result in onStart and again on connect, so onStop unbinds even if the
     * connection callback has not arrived yet.
     */
    private boolean cacheServiceBound;

    /**
     * Default tint; applyThemeColors replaces both values during onCreate and again whenever the
     * toolbar swatch is ready.
     */
    private int normalIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * True only after onServiceConnected has run.
     */
    private boolean serviceConnected = false;
    /**
     * True as soon as bindService has been called; onStop unbinds when either flag is set, so a
     * bind still waiting for its callback is released too.
     */
    private boolean serviceBindRequested = false;

    /**
     * Lazily cached by setTrackTitle; playTrackAt and onStop set it to null, and updateSeekBar
     * takes null as a sign that the title must be re-read from the service.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the label resource has not been looked up; onCreate resolves it once, and the share
     * actions use it for their fallback text.
     */
    int labelResId = -1;
    /**
     * Holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) while a permission is
     * requested; together with pendingPermissionItem it is reset to -1 after every grant, denial
     * or cancel.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the pending ringtone request applies to; -1 means nothing pending.
     */
    private int pendingPermissionItem = -1;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved and restored so a recreated dialog
     * reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; showTrackInfoDialog fills them and the
     * instance state carries them across recreation so onPrepareDialog can rebuild the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; non-null means a lookup is in progress, and it is saved
     * as "GettingTrackInfo" so onCreate can tell that one was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from one thread is seen by reads on others; isNewBadHtml compares a
     * stream URI with it, and a match makes onPrepareDialog skip the HTML lookup and show empty
     * station info. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is loaded, expanded and saved by the playlist manager rather than
     * built directly from resources; decided in onCreate and kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * These menu flags all start true and nothing in this class changes them; they gate the
     * context-menu entries and the share action icon.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * When true, the next service connection or playlist refresh selects track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean restoreSelectionPending;

    /**
     * Lazily looked up by setCurrentTimeText; titleBlinker toggles its visibility while playback
     * is paused.
     */
    private TextView currentTimeView;
    /**
     * Flipped on every blink tick, so the current-time view alternates between shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread; track-info callbacks post their dialog work
     * through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * True means the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows it. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfoDialog until dialog 2 is dismissed or cancelled; while set, onCreate
     * reloads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set when the framework asks to retain the instance across a configuration change, and
     * cleared again on the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The list the adapter shows; it can be swapped for the service's own instance when the two
     * are the same playlist, or for the one the playlist manager loaded.
     */
    private Playlist playlist;
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Cached control views, looked up with findViewById on first use; seekBar is nulled in onStop
     * and re-found by updateSeekBar.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick flips the current-time view between visible and invisible; started when playback
     * pauses, and stopped (with the view forced visible) on playing, preparing or stopped.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar from the service's position and re-posts itself every 1000 ms only
     * while the service reports playing, so once playback stops it ends, and updateSeekBar must
     * post it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the time text
                    // falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Scheduling through the seek bar's own queue ties the updates to that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Turns audio-service broadcasts into UI updates, and ignores all of them unless the service
     * currently holds this activity's playlist, so playback of another list leaves this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Audio166294 activity = Audio166294.this;
            if (activity.isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.STATE");
                    int playerInt = intent.getIntExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to name a PlaybackState constant exactly; a missing
                    // or unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // A newly playing track: updateSeekBar restarts the periodic updater, and
                        // the time view is forced visible because a stopped blinker may have left
                        // it hidden.
                        case Playing:
                            activity.updateSeekBar();
                            activity.updatePlayPauseButtons(true);
                            if (activity.titleBlinker != null && activity.currentTimeView != null) {
                                activity.titleBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // A new track is loading, so the title comes from the service and the
                        // progress is reset to zero before any position is known.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            if (activity.titleBlinker != null && activity.currentTimeView != null) {
                                activity.titleBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // seekBar is nulled in onStop, so a stop broadcast arriving afterwards
                            // has to look the view up again.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTimeText("0:00");
                            activity.updatePlayPauseButtons(false);
                            if (activity.titleBlinker != null && activity.currentTimeView != null) {
                                activity.titleBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blanks a real track title, but leaves the no_track placeholder
                            // untouched.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;

                        // Only the buttons change here; the blinker then toggles the time view
                        // until a later state stops it.
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            if (activity.titleBlinker != null) {
                                activity.titleBlinker.start();
                            }
                            break;
                    }
                    // Every row is redrawn after each state change so the per-track state in the
                    // list matches the service.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the bar and the time text to the position carried by the broadcast; 0
                    // is used when the extra is missing.
                    if (activity.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev587431.app639036.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }

                } else if ("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title becomes the no_track text; a real title is blanked
                    // while the service is stopped between songs, unless the current text is
                    // already the placeholder.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = activity.getString(R.string.no_track);
                    } else {
                        // Clear the song title while we are in between songs.
                        if (activity.audioService != null && activity.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    activity.setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev587431.app639036.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE");
                    // A null message leaves the current title as it is.
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * On connect, stores the service, refreshes the controls, and reconciles playlists: an empty
     * service gets this activity's list without autoplay, and a service already holding the same
     * playlist has its instance adopted so that both share one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // From here on audioService is non-null, and updateSeekBar and
            // isCurrentPlaylistPlaying can reach it.
            audioService = (AudioService) binder.service.get();
            serviceConnected = true;
            Audio166294.this.updateSeekBar();

            // A service that was already paused when the activity connected gets the blinking time
            // view straight away.
            if (Audio166294.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // After this assignment the activity and the service refer to the same
                    // Playlist object, so later index or shuffle changes made here are seen by the
                    // service as well.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Plays the first track once and clears the flag, so a reconnect does not repeat
                // it.
                if (restoreSelectionPending) {
                    playTrackAt(0);
                    restoreSelectionPending = false;
                }
            }

            // Indicators are set from the stored preferences, not from the service's list.
            Audio166294.this.updateShuffleIndicator(Audio166294.this.loadShuffleMode());
            Audio166294.this.updateRepeatIndicator(Audio166294.this.loadRepeatMode());
        }

        // Only the flag is cleared; audioService still holds the old reference, so a null check
        // alone does not prove the service is connected.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };


    /**
     * On connect, points the cache service at this activity's cache file and starts a background
     * pass that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;

            // Selected before the task starts, so the task's contains and getItem queries read
            // this activity's cache data.
            audioCacheService.selectFile("Audio166294_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field rather than through
            // an outer reference.
            cacheSyncTask.activity = Audio166294.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears progressHandlerTarget together with the bound flag; audioCacheService keeps
            // its last reference.
            cacheServiceBound = false;
            progressHandlerTarget = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    /**
     * Fixed answers to the base activity's hooks: no custom window color, not a detail screen,
     * toolbar enabled, and the type "Audio" reported to analytics.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(final Bundle inState) {
        // The layout is set during the base class's onCreate via setContentView(), so the
        // findViewById calls below can already see it.
        super.onCreate(inState);

        setToolbarTitle(R.string.Audio166294_activity_title);

        // Inflates the controls layout into the stub; if the stub is absent the rest of the method
        // works with whatever controls the layout itself provides.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's own root instead of replacing it with
            // one from the stub.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout has it, so a layout without some controls still
        // works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next line dereferences it without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only the first time, because -1 is the not-yet-resolved marker.
        if (labelResId == -1) {
            labelResId = AppInfoHelper.getLabelResId(this);
        }

        boolean getTrackInfoWasInProgress = false;
        // Present only when the activity is being recreated; each key read here is written by
        // onSaveInstanceState.
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastBadHtml = inState.getString("LastBad7Html");
            pendingTrackInfoItem = inState.getParcelable("GettingTrackInfo");
            // A saved lookup item means the activity was recreated in the middle of a track-info
            // lookup; that forces a fresh playlist load below.
            if (pendingTrackInfoItem != null) {
                getTrackInfoWasInProgress = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            // Shows the restored title at once instead of waiting for a broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        restoreSelectionPending = false;
        // When the playlist manager is idle, the source is decided here; when it is busy loading
        // or expanding, its broadcast will deliver the playlist later.
        if (!Audio166294_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the resource arrays describe an expandable playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio166294_track_types, R.array.Audio166294_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours; a saved playlist older than that is not reused.
                long maxAge = 86400000;
                needRefreshAction = true;
                // Max age 0 while the track-info dialog is showing or a lookup was running, so the
                // playlist manager gets no saved copy old enough to pass.
                if (showingTrackInfo || getTrackInfoWasInProgress) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built in one step from the files, titles, descriptions and
                // types arrays, taking the stored shuffle and repeat modes, and is shown straight
                // away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio166294/playlist_639036_587431_166294";
                builder = builder.addTracks(this, R.array.Audio166294_track_files
                        , R.array.Audio166294_track_titles
                        , R.array.Audio166294_track_descriptions
                        , R.array.Audio166294_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only on first creation; a recreated activity already restored these two flags from
            // the bundle.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio166294_track_types, R.array.Audio166294_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshProgress defers the spinner through progressRunning if the menu has not
            // been created yet.
            if (Audio166294_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation; a missing display leaves lastRotation at -1.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Records which ringtone kind and position need the storage permission, then explains and
     * asks, asks directly, or acts at once if the permission is already granted. The request code
     * is the ringtone kind (1, 2 or 3), which is how onRequestPermissionsResult maps the answer
     * back.
     */
    private void requestStoragePermissionForRingtone(final int ringtoneType, final int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first; only its OK button sends the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK falls through to the cancel case and
                                // drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio166294.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }}, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With the permission already held, the kind maps straight to its RingtoneManager
            // type; a kind outside 1 to 3 does nothing, and the pending values are cleared either
            // way.
            switch (ringtoneType) {
                case 1: setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtoneType(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is not older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * playlistManagerReceiver.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.action.LOAD", null, this, Audio166294_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166294_playlist.json");
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a lookup and shows its result: the task and pending item are cleared first, then the UI
     * work is posted to the main thread, where the progress dialog is removed, the info fields are
     * filled and dialog 2 is shown.
     */
    private void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compares by reference with what empty() returns, so only that object counts
                    // as "no station data".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // For example, a track titled "Station" with song title "Song" gives
                        // "Station", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A nonzero status is shown as online; the listener counts and bitrate
                        // follow on separate lines.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                        + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new result always opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    // Entry points for the track info callback classes.
    static void showStationInfo(Audio166294 audio, AudioItem item, ShoutcastInfo info) {
        // Called from the lookup callback classes with the finished result.
        audio.showTrackInfoDialog(item, info);
    }

    /**
     * Lets callbacks drop the finished task reference.
     */
    static void clearTrackInfoTask(Audio166294 audio) {
        audio.trackInfoTask = null;
    }

    /**
     * Lets callbacks reset the dialog's scroll offset.
     */
    static void resetTrackInfoScroll(Audio166294 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Lets callbacks mark the lookup as no longer pending.
     */
    static void clearPendingTrack(Audio166294 audio) {
        audio.pendingTrackInfoItem = null;
    }

    /**
     * Builds share text for a track: "title (album, artist, year)" with missing parts left out,
     * the URI appended for remote tracks, the URI alone when there is no title, then wrapped in
     * the listening_to string. For example, title "A", no album, artist "B", year "1999" gives "A
     * (B, 1999)", and a remote track with URI "u" gives "A (B, 1999) u".
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            String artist;
            String album;
            String year;
            String title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present; otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }
        // Only a non-empty result is wrapped, so callers can test for an empty string and supply
        // their own fallback.
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * Shows pause only when asked to and this activity's playlist is the one in the service;
     * otherwise play is shown. Exactly one of the two buttons ends up visible.
     */
    private void updatePlayPauseButtons(final boolean playOrPause) {
        boolean showPause = playOrPause;
        if (showPause) {
            showPause = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same listener serves both buttons, so it must switch on the button it is given.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sequential resets the drawable and dims it with the inactive color; shuffle only changes the
     * tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, persists it, and
     * optionally shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to shuffle reorders the list at once.
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist =  null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports an order
                // different from the activity's list; when both fields point at one shared object
                // it has just been shuffled above.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Stored as "PLAYLIST_MODE" in the same preferences file that loadShuffleMode reads;
        // commit writes synchronously.
        SharedPreferences sharedPreferences = Audio166294.this.getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only in tint; ONE_TRACK uses
     * the repeat-one drawable.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to this activity's list, updates the indicator, persists
     * it as "REPEAT_MODE" and optionally shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = Audio166294.this.getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True when the identifier is non-null and differs from lastBadHtml; null gives false. For
     * example, with lastBadHtml null, "x" gives true, and once lastBadHtml is "x", "x" gives
     * false.
     */
    private boolean isNewBadHtml(final String contentIdentifier) {
        return contentIdentifier != null && !contentIdentifier.equals(lastBadHtml);
    }

    /**
     * An empty or null message is ignored, and the single toast is created on first use.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user before opening the system screen for write-settings access for this app's
     * package; request code 50 brings the result back to onActivityResult, which continues the
     * ringtone flow.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int position) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev587431.app639036"));
                        startActivityForResult(intent, 50);
                        break;

                    default:

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * The view is looked up on first use; a layout without it is silently ignored.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * -1 derives the normal color from the toolbar theme's text color, leaving it unchanged if the
     * theme attribute is unset; any other value is used as is. The inactive color is derived from
     * the normal one whenever a toolbar theme exists.
     */
    private void applyThemeColors(final int presetColor) {
        if (presetColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            normalIconColor = presetColor;
        }

        // Falls back to the normal color when no toolbar theme is set.
        inactiveIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalIconColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive color here whatever the mode; updateShuffleIndicator
        // and updateRepeatIndicator apply the normal color for active modes.
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // A swatch of -1 leaves the controls background alone, but the text color is still
        // applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Checks mounted external storage, a valid position, that the track is not a live stream, and
     * that a device without a phone is not being given a ringtone; then it hands the track, folder
     * and type to SetRingtoneService. Each failure shows a long toast instead.
     */
    private void setAsRingtoneType(final int pos, final int ringtoneTypeId) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    track = playlist.getItem(pos);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // ringtoneTypeName throws for an unknown type; every caller here passes
                        // one of the three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneTypeId)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneTypeId == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeId);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneTypeId)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Marks the position as current, hands the whole playlist to the service without autoplay, and
     * sends a play intent carrying the track index. Nothing happens without an adapter item at
     * that position or a service reference.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
            if (track != null) {
                if (audioService != null) {
                    // The playlist is set before the play intent is sent so the index refers to
                    // this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio166294.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", position);
                    startService(intent);
                    // Forces updateSeekBar to re-read the title from the service.
                    trackTitleView = null;
                    // When the old connection has dropped, binding with the play intent
                    // reconnects; otherwise the controls are refreshed straight away.
                    if (!serviceConnected) {
                        serviceBindRequested = true;
                        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                    } else {
                        Audio166294.this.updateSeekBar();
                    }
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for anything else.
     */
    private String ringtoneTypeName(final int ringtoneTypeId) {
        String name = "";
        switch (ringtoneTypeId) {
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneTypeId);
        }
        return name;
    }

    /**
     * Puts an empty playlist shell with this activity's id and stored modes in the manager's
     * static slot, then asks it to expand that shell from the resource arrays and save the result
     * to the JSON file. The spinner shows until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166294_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio166294/playlist_639036_587431_166294";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio166294_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166294_track_files);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166294_track_titles);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166294_track_descriptions);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166294_track_types);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166294_playlist.json");
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new list there is nothing to sync.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds something other than the current list, it is changed only
                // if isSameAs says the new list is the same playlist; otherwise the service keeps
                // playing its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index while it still points at the service's current
                    // item; otherwise searches the new list by item, then by URI. For example, if
                    // index 4 now holds a different track and the current item sits at 2 in the
                    // new list, 2 becomes the current index.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track that is not found leaves the new list's index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over so the new list reports the same
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // When the service has no list, or already holds the current one, the new list is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read every time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start; the START intent also carries player type 0.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev587431.app639036.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns whether the bind was accepted, so a refused bind leaves the flag
            // false and onStop will not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop has nulled it, which avoids a second
        // registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev587431.app639036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev587431.app639036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from whatever service connection already exists.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is running, so its presence on restore marks a
        // lookup in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and a restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Background pass over the playlist that reconciles cache entries with the files on disk and
     * with the service; it returns whether anything changed, and onPostExecute then redraws the
     * list. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio166294 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Both the playlist and the cache service are needed; without them the result is
            // false.
            if (activity.playlist == null || activity.audioCacheService == null){
                // Nothing to synchronize without both a playlist and the cache service.
            } else {
                boolean syncDownloads = CachePrefs.shouldKeepFiles();
                boolean resume = CachePrefs.shouldDownloadQueued();
                if (activity.audioService != null) {
                    // Compares the service's list with this one; when they differ, serviceTrack is
                    // AudioItem.empty() instead of the service's current item.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            CacheItem.CacheState status;
                            String url = track.uri;
                            boolean isSameTrack = track.isSameAs(serviceTrack);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean downloadedFileExists = false;
                                    // When shouldKeepFiles is false the file check is skipped and
                                    // downloadedFileExists stays false, so every downloaded entry
                                    // is marked not downloaded.
                                    if (syncDownloads) {
                                        downloadedFileExists = activity.audioCacheService != null && url != null && url.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(url)).exists();
                                    }
                                    if (!downloadedFileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                status = item.state;
                                // With resuming enabled, a queued downloadable track that is not a
                                // live stream is downloaded again.
                                if (resume && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on a track that is not the
                                    // service's current one in this list is reset to STOPPED.
                                    if (!playlistIsPlaying || !isSameTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Outside the contains check, so the current service track gets a
                            // status even if the cache had no entry for it yet.
                            if (playlistIsPlaying && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(url, status);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file check runs; play states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean downloadedFileExists = false;
                                    if (syncDownloads) {
                                        downloadedFileExists = activity.audioCacheService != null && url != null && url.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(url)).exists();
                                    }
                                    if (!downloadedFileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Runs on the main thread; a cancelled task changes nothing on screen.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists need refreshing on return; the manager's stored status decides
        // between a fresh expand and a load with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.resumeAds();

            PlaylistStatus status = Audio166294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshPlaylistView can scroll back to it.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row (or 0 when none is), the playlist's player state and its
     * current index in this activity's private preferences; refreshPlaylistView reads back
     * "listIndex".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisItem == -1) {
                firstVisItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when this activity's playlist is the one loaded in the service, whether or not it is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no special grant is needed, so the answer is always true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        // When no TelephonyManager is returned, the device is treated as having a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio166294_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if a bind was merely requested too, since the system holds the binding from the
        // moment bindService succeeds.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops cached views so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Both the OK button and cancel clear the flag, so a recreated
                            // activity does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and clears its pending
                        // item, so no result dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an action icon, or removed entirely when showShareAction is
        // false.
        if (showShareAction) {
            MenuItem shareIcon = menu.findItem(R.id.share);
            if (shareIcon != null) {
                shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareIcon != null) {
                    shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareIcon.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested earlier
        // through progressRunning is applied now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes every time the menu is about to
        // be shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text when it is prepared, appending the URI for a
            // remote track; otherwise describes the playlist's current item; an empty result falls
            // back to the app label.
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentTrack.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfoHelper.getLabel(this, labelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop intent goes to the service only when a service reference exists.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position first, since the refresh replaces the playlist and
                // refreshPlaylistView scrolls back to the saved row.
                savePlaybackState();
                startPlaylistExpand();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the base class also gets the selection.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // base class gets them.
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * With the menu item present the spinner replaces its action view; otherwise progressRunning
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clears any deferred request too, so a later menu creation does not show the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    private void updateSeekBar() {
        // Re-found every time because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this activity's playlist; otherwise
            // it is disabled and left as it is.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Max, position and total time are set only once the service is prepared; before
                // that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title has not been taken from the service since
                    // the last reset.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormat.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the periodic updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean calledFromUser) {
                        // Only user drags seek, and only while this playlist is in the service;
                        // updates from code are ignored.
                        if (calledFromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // Buttons follow the service's playing flag, further limited to this playlist by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once; later calls only give it the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166294));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by savePlaybackState, 0 if none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending selection plays track 0 when the service is stopped, or when it is paused
            // on another playlist; it is then cleared.
            if (restoreSelectionPending && playlist != null && audioService != null) {
                boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !currentPlaylistIsPlaying) {
                    playTrackAt(0);
                }
                restoreSelectionPending = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = Audio166294.this.getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // valueOf throws if the stored name is not a RepeatMode constant; the fallbacks below
            // run only when no preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = Audio166294.this.getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same pattern as loadRepeatMode, defaulting to SEQUENTIAL and falling back to the
            // playlist, then the service.
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // showDialog calls this each time a dialog is shown, so dialog 2 is refilled from the
        // fields and dialog 3 starts a new lookup each time it appears.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown together when its value is
                    // non-empty and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling earlier could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrackInfoItem;
            if (track != null) {
                // For a live stream, the HTML lookup runs only when the URI is not the one stored
                // in lastBadHtml; for that URI the dialog opens at once with empty station info.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackInfoItem = track;
                        Audio166294TrackLookupListener callback = new Audio166294TrackLookupListener(this, track);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfoDialog(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = track;
                    Audio166294TrackInfoLoadedCallback callback = new Audio166294TrackInfoLoadedCallback(this, track);

                    // An asset is read through a file descriptor from the app's assets, prefixed
                    // with the playlist folder when there is one; for example folder "sounds" and
                    // URI "a.mp3" open "sounds/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetFilename = track.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetFilename = folderName + "/" + assetFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio166294TrackInfoFallbackTask(this, track));
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are looked up by URI.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // Without a pending item, an error task is posted instead of a lookup.
                if (handler != null) {
                    handler.post(new Audio166294TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone kinds used as request codes by
        // requestStoragePermissionForRingtone; a grant acts on the saved position.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the outcome, including codes passed on to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen.
        if (requestCode == 50)
        {
            if (canWriteSettings()) {
                // With write access granted, the flow continues to the storage-permission step,
                // but only if both pending values survived.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStoragePermissionForRingtone(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands over this playlist and starts at its current index, or 0 when
                        // there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio166294.this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio166294.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio166294.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Prev and next go to the service when it holds this playlist; otherwise only
                    // the local selection moves and the list is redrawn.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio166294.this, audioService.getClass());
                        startService(intent);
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
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio166294.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between sequential and shuffle, based on the stored mode.
                    Playlist.ShuffleMode mode = loadShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode mode = loadRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(final int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int index) {
        // Entries carry the playlist position as the item id and the action as the group id, which
        // onContextItemSelected decodes; an invalid position adds no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the position holds a track.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone; notification, alarm and share entries do not.
            if (showRingtoneMenu && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the playlist position; -1 is left to the base class.
        int position = item.getItemId();
        if (position != -1) {
            handled = true;

            switch (item.getGroupId()) {
                // Groups 1 to 3 first need write-settings access, then storage permission, before
                // setAsRingtoneType runs.
                case 1: {
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String trackDescription = describeTrack(track);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfoHelper.getLabel(this, labelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Marks the track as pending and shows the progress dialog; onPrepareDialog then
                // starts the lookup.
                case 6:
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            this.pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 14: {
                    playTrackAt(position);
                    break;
                }

                // Groups 11 and 12 download a downloadable non-live track, with and without
                // autoplay; without a bound cache service the same request goes as an intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Deletes the track's cached copy, through an intent when the cache service is not
                // bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Resets a track's progress: the current track of this playlist in the service is
                // also rewound to 0, while any other track only has its cache progress zeroed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needAdapterRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            needAdapterRefresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            needAdapterRefresh = true;
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        if (needAdapterRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at that position.
                case 15: {
                    playTrackAt(position);
                    break;
                }
                // Groups 16 and 17 pause or stop only when the position is the current track of
                // this playlist in the service.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio166294.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio166294.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Any other group is left to the base class.
                default: {
                    handled = false;
                    break;
                }
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Hands the playlist over through the manager's static slot before starting the save; the
     * result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.action.SAVE", null, this, Audio166294_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166294_playlist.json");
        Audio166294_PlaylistManager.setPlaylist(playlist);
        startService(startIntent);
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the text still goes into the saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Its onReceive takes no action on any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev587431.app639036.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces this
     * activity's list and is synced to the service, a missing saved copy triggers an expand, and
     * an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed before the list is replaced; a service with no list, or with the
                    // old list, counts as playing this playlist, which is only possible when a
                    // service exists.
                    wasPlaying = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist receivedPlaylist = Audio166294_PlaylistManager.getPlaylist();
                if (receivedPlaylist != null) {
                    // The stored modes override whatever the loaded list carries.
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded list back to the JSON file right away.
                    savePlaylist();
                    // The service gets the new list directly when it was on the old one or had
                    // none.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist gets the blinking time view.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is expanded from the resource arrays
                // instead.
                startPlaylistExpand();
            } else if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    wasPlaying = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist receivedPlaylist = Audio166294_PlaylistManager.getPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev587431.app639036.Audio166294.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
