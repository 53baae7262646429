/*
 * Runs an audio playlist screen: a list of tracks, a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, time and title labels) and a per-track context menu. Playback happens
 * in AudioService. The activity binds to it in onStart, sends it commands as intents and hears
 * state, position, title and error broadcasts through AudioServiceReceiver. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio166288_PlaylistManager; its results come back as broadcasts to PlaylistManagerReceiver.
 * Both sides share one Playlist object, and isPlayingCurrentPlaylist gates most UI updates so
 * events about another playlist are ignored. Shuffle and repeat modes persist in shared
 * preferences, and ringtone actions first go through the write-settings and storage permission
 * flow.
 */
package com.mivorio.dev587431.app639036;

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
import android.support.v4.content.ContextCompat;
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

@SuppressWarnings("deprecation")
public class Audio166288 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable consults it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar swatch colour from onToolbarSwatchReady, painted onto the music_controls bar; keeps
     * its default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
     * the bundle, restored in onCreate and compared against the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, so nearly every use is null-checked first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. When it is null, the cache context-menu actions fall
     * back to sending intents to AudioCacheService, and CacheSyncTask does no work.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated once in onCreateDialog(2) and filled in again
     * on every onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description; saved only while that dialog shows, otherwise
     * restored as 0 through the getInt default.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState
     * saves them and onCreate restores them, so the dialog can show the same content after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the context-menu request until
     * showTrackInfo, a cancel or a fetch error clears it. It is saved as a parcelable, and its
     * presence on restore makes onCreate ask the playlist manager for a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background fetch started in onPrepareDialog(3); cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URL by hasNewTrackHtml; the volatile keyword makes a write from
     * any thread visible to the UI thread that reads it.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource track list needs the playlist manager to expand it. It picks between
     * the service-driven load, expand and save path and the direct build, and it gates the work in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshPlaylistView starts track 0; onCreate clears
     * it.
     */
    private boolean pendingDisplayRefresh;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it then; it is also saved in the bundle.
     */
    private boolean refreshProgressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; true only for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the track-info dialog's button or cancel fires; it decides
     * whether onPrepareDialog(2) fills the view.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheControls cacheControls;
    /**
     * seekBar, currentTimeView, totalTimeView, titleView and the two buttons are found lazily and
     * cached. onStop and playTrackAt null some of them so the next lookup finds the current view
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfoHelper, and share text falls back
     * on it to build a default title.
     */
    int labelResId = -1;

    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission outcome; -1 in both means nothing is pending, and every outcome resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused, so showToast changes the text of the same toast rather than creating a
     * new one for each message.
     */
    private Toast toast = null;
    /**
     * Starting tints for the control icons and labels; applyThemeColors replaces both from the
     * toolbar theme, with inactive as the dimmed form of active.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is raised before
     * bindService so onStart does not bind a second time while a bind is in flight; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context-menu entries and the share action's placement; no code in this
     * class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    /**
     * Blink phase read and flipped by progressAnimator on each tick.
     */
    private boolean progressTextVisible = false;
    /**
     * Bound to the thread that created the activity, the UI thread, so runnables posted from
     * showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when onCreate ran, or -1 if there was no default display.
     */
    private int initialRotation = -1;

    /**
     * Once connected it takes the service from the binder and reconciles the two playlists. It
     * also syncs the seek bar and indicators, and starts track 0 when a display refresh is
     * pending.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            // The service comes out of the binder's service holder rather than from a typed local
            // binder method.
            Audio166288.this.audioService = (AudioService) binder.service.get();
            Audio166288.this.serviceBound = true;
            // Now that the service is known, the seek bar, time labels, title and play/pause
            // buttons are brought up to date.
            Audio166288.this.updateSeekBar();
            // A paused service means the time label must not keep blinking.
            if (Audio166288.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio166288.this.progressAnimator != null)
                {
                    Audio166288.this.progressAnimator.stop();
                }
            }
            if (Audio166288.this.playlist != null && Audio166288.this.audioService != null)
            {
                // Reconciliation: if the service holds a non-empty playlist that isSameAs ours,
                // the activity adopts the service's instance so both share one object and one
                // current index. If the service has none or an empty one, it gets ours. A
                // different non-empty playlist leaves both untouched.
                final Playlist playlist = Audio166288.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0)
                {
                    if (Audio166288.this.playlist.isSameAs(playlist))
                    {
                        Audio166288.this.playlist = playlist;
                        // Every hand-over in this class resets trackIndex to 0 and switches
                        // autoplay off, so setting the playlist never starts playback by itself.
                        Audio166288.this.audioService.startPosition = 0;
                        Audio166288.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio166288.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    Audio166288.this.audioService.setPlaylist(Audio166288.this.playlist);
                    Audio166288.this.audioService.startPosition = 0;
                    Audio166288.this.audioService.setAutoPlay(false);
                }
                // The pending start waits for the connection because playTrackAt needs a bound
                // service to send the play intent.
                if (Audio166288.this.pendingDisplayRefresh)
                {
                    Audio166288.this.playTrackAt(0);
                    Audio166288.this.pendingDisplayRefresh = false;
                }
            }
            // Indicators are refreshed from the saved preferences, which win over any mode the
            // service or playlist holds.
            Audio166288.this.updateShuffleIndicator(Audio166288.this.getSavedShuffleMode());
            Audio166288.this.updateRepeatIndicator(Audio166288.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio166288.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            Audio166288.this.audioCacheService = (AudioCacheService) binder.service.get();
            Audio166288.this.cacheServiceBound = true;
            // Each screen has its own cache data file, so the cache service is pointed at this
            // screen's file as soon as it connects.
            Audio166288.this.audioCacheService.selectFile("Audio166288_cache.dat");
            // The cache pass reconciles the records with the playlist now that the service is known.
            Audio166288.this.cacheSyncTask = new CacheSyncTask();
            Audio166288.this.cacheSyncTask.activity = Audio166288.this;
            Audio166288.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            Audio166288.this.cacheServiceBound = false;
            // Dropped together with the connection.
            Audio166288.this.cacheControls = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, making it blink. The
     * state receiver starts the timer on Preparing, Playing and Stopped and stops it on Paused.
     */
    private BlinkTimer progressAnimator = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio166288.this.currentTimeView != null)
            {
                // Visibility follows the phase before the flip, so consecutive ticks alternate:
                // visible, invisible, visible.
                if (Audio166288.this.progressTextVisible)
                {
                    Audio166288.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio166288.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio166288.this.progressTextVisible = (!Audio166288.this.progressTextVisible);
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself on the seek bar only while the
     * service reports playing, so polling ends by itself after a pause or stop and needs
     * restarting through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The service or the seek bar can vanish between posts: onDestroy clears the one and
            // onStop the other.
            if (Audio166288.this.audioService == null)
            {
                return;
            }
            if (Audio166288.this.seekBar == null)
            {
                return;
            }
            final int position = Audio166288.this.audioService.getCurrentPosition();
            // A position of -1 means the service has none to report, so the label shows 0:00
            // instead of a formatted time.
            if (position != -1)
            {
                Audio166288.this.seekBar.setProgress(position);
                Audio166288.this.setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
                Audio166288.this.seekBar.setProgress(position);
                Audio166288.this.setCurrentTimeText("0:00");
            }
            if (Audio166288.this.audioService.isPlaying())
            {
                Audio166288.this.seekBar.postDelayed(Audio166288.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is settled by the shared static checker under
        // the "material" key.
        return Audio166288.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent screens come from a resource array, not from the manifest.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * toolbarColor, -1 meaning none, paints the controls bar. textColor is handed to
     * applyThemeColors, where -1 again means the tint is taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Order matters: the controls stub is inflated first, then the buttons are wired and the list
     * set up. Saved state is restored before the playlist source is chosen, because the restored
     * track-info flags change the load's maximum age. Theme tints are applied last, once all
     * control views exist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio166288_activity_title);
        // With NO_ID the inflated controls keep the id from their own layout rather than taking
        // the stub's, which is how onToolbarSwatchReady later finds them by R.id.music_controls.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached from an earlier lookup; the activity handles all their
        // clicks in onClick.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when adapter contents change, and the
        // playlist refreshes call notifyDataSetChanged often.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.labelResId == -1)
        {
            this.labelResId = AppInfoHelper.getLabelResId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored under the same key that onSaveInstanceState writes.
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.gettingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTitleText(this.statusText);
            }
            this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }
        this.pendingDisplayRefresh = false;
        // If the playlist manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent; otherwise this screen chooses between a service
        // load and a direct build.
        if (!Audio166288_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166288_track_types, R.array.Audio166288_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                long maxAgeMillisecs;
                // The manager is asked for a maximum age of 0 when track info was showing or
                // pending, and otherwise for 86,400,000 ms, which is 24 hours.
                if (this.showingTrackInfo || gettingTrackInfo)
                {
                    maxAgeMillisecs = 0L;
                }
                else
                {
                    maxAgeMillisecs = 86400000L;
                }
                this.loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // A non-expandable playlist is built at once from the resource arrays with the
                // saved modes and this screen's storage name. No broadcast is involved, so the
                // list is shown right away.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio166288/playlist_639036_587431_166288";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio166288_track_files, R.array.Audio166288_track_titles, R.array.Audio166288_track_descriptions, R.array.Audio166288_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getSavedShuffleMode();
                trackBuilder.repeatMode = this.getSavedRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation the restored bundle values are kept.
            if (savedInstanceState == null)
            {
                final boolean playlistExpandable = Playlist.isExpandable(this, R.array.Audio166288_track_types, R.array.Audio166288_track_files);
                this.playlistExpandable = playlistExpandable;
                this.refreshNeeded = playlistExpandable;
            }
            // Only expansion shows the spinner; a load that is merely in progress does not.
            if (Audio166288_PlaylistManager.isExpanding(this))
            {
                this.showRefreshProgress();
            }
        }
        // Hardware volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            this.initialRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take the tint from the toolbar theme, because no swatch has
        // arrived yet.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the listening_to text for an item. For example, title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)". A remote item then gets " " and its URL appended.
     * With no title the URL alone is used, and a null item gives "".
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details appear only if at least one of artist, album and year is non-empty, and
                // they are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URL is appended only in the titled branch; an untitled item already shows
                // its URL as the whole text.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else
            {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * The pending pair is stored first because the answer can arrive later through the rationale
     * dialog or onRequestPermissionsResult. The request type doubles as the permission request
     * code, so that callback can tell the three actions apart.
     */
    private void handleStoragePermission(final int pendingRequestType, final int pendingTrackIndex)
    {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        // If the write-storage permission is not reported as PERMISSION_GRANTED, the user is asked
        // for it; otherwise the action runs at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the dialog explains the request first.
            // The positive button (-1) sends the request, and the negative button (-2), any other
            // button or a cancel clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Audio166288.this.pendingRequestType = -1;
                                Audio166288.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio166288.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio166288.this.pendingRequestType);
                                break;
                            }
                            default:
                            {
                                Audio166288.this.pendingRequestType = -1;
                                Audio166288.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        Audio166288.this.pendingRequestType = -1;
                        Audio166288.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system permission prompt appears directly with the
            // action number as request code.
            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
        }
        else
        {
            // Action numbers map to ringtone types: 1 to ringtone (1), 2 to notification (2) and 3
            // to alarm (4). For example, an alarm request on track 5 calls setAsRingtone(5, 4).
            switch (pendingRequestType)
            {
                case 1:
                {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. It is enabled only
     * while the service plays this screen's playlist, and then range, time labels, title, drag
     * listener and play/pause buttons are synced.
     */
    private void updateSeekBar()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    // The range is the track duration from the service, so progress values and
                    // seekTo share the same unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set only when titleView is null; playTrackAt and onStop clear
                    // it so the next sync writes the title again.
                    if (this.titleView == null)
                    {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        this.setTotalTimeText("0:00");
                    }
                    // Polling is restarted here, which is how playback that resumes after a pause
                    // gets a moving position again.
                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only user drags act. They seek the service only while it plays this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && Audio166288.this.audioService != null)
                        {
                            if (Audio166288.this.isPlayingCurrentPlaylist())
                            {
                                Audio166288.this.audioService.seekTo(progress);
                            }
                            Audio166288.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, restores the plain shuffle icon with the dim tint.
     * SHUFFLE changes only the tint, to active.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, stores it under
     * PLAYLIST_MODE and toasts message if it is non-empty. Menu callers pass null, so they get no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null)
        {
            playlist = this.audioService.getPlaylist();
        }
        else
        {
            playlist = null;
        }
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // The service playlist is shuffled again only when it is missing from the activity or
            // its order differs from the activity playlist's, so a playlist whose order already
            // matches is not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist)))
            {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                // commit writes synchronously, so the next getSavedShuffleMode call sees the new
                // mode.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon dimmed. ONE_TRACK swaps in the
     * repeat-one icon with the active tint, and ALL_TRACKS shows the plain icon with the active
     * tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is updated before the activity playlist, the indicator and the REPEAT_MODE
     * preference. All four stay in step, so the click cycle in onClick always reads the mode just
     * written.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    private void setTotalTimeText(final String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private void setTitleText(final String text)
    {
        // Stored even when no title view exists, so the text still reaches the saved bundle and
        // the no_track comparisons.
        this.statusText = text;
        if (this.titleView == null)
        {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // The pause button shows only when isPlaying is true and the service is playing this screen's
        // playlist; in every other case play shows. Exactly one of the two is visible whenever
        // both views exist.
        final boolean playingCurrentPlaylist = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (playingCurrentPlaylist)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (playingCurrentPlaylist)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets track trackIndex as sound type ringtoneType (1 ringtone, 2 notification, 4 alarm). Missing
     * external storage, a missing playlist, a bad index, a live stream, or a ringtone on a device
     * without telephony each end in a long toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and it reports back through broadcasts.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // A live stream has no fixed file to store as a sound.
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws unless ringtoneType is 1, 2 or 4, so it must
                        // be one of those before the message is built.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the system write-settings grant. The positive button opens the system screen for
     * this package with request code 50, where onActivityResult picks the pending action up again.
     * The negative button, any other button or a cancel drop the pending action.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingTrackIndex)
    {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        Audio166288.this.pendingRequestType = -1;
                        Audio166288.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev587431.app639036"));
                        Audio166288.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        Audio166288.this.pendingRequestType = -1;
                        Audio166288.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialogInterface)
            {
                Audio166288.this.pendingRequestType = -1;
                Audio166288.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Builds and shows the permission dialog with the given message. The click listener gets the button
     * identifier, which the callers switch on, and the cancel listener covers dismissal without a
     * button.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Turns ringtone types 1, 2 and 4 into display names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type)
    {
        switch (type)
        {
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context, click listener and menu
     * listener, and later only swaps its playlist. It then scrolls to the row saved in
     * savePlaybackState and runs a pending first-track start if one is due.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio166288));
            }
            else
            {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // "listIndex" lives in the activity's own preferences; 0, the top row, is the
                // default when nothing has been saved.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingDisplayRefresh && this.playlist != null && this.audioService != null)
            {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Track 0 starts only when the service is idle, or paused on a different playlist,
                // so a paused session of this same playlist is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs))
                {
                    this.playTrackAt(0);
                }
                this.pendingDisplayRefresh = false;
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (Android 6.0) there is no runtime write-settings grant, so the check
        // passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void expandPlaylist()
    {
        // Expansion goes through the playlist manager service. A new playlist with this screen's
        // storage name, saved modes and owner is published through the static setCurrentPlaylist.
        // The EXPAND intent then names the resource arrays and the JSON file and asks for a save
        // afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with an ERROR_EXPANDING
        // status.
        final Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio166288_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio166288/playlist_639036_587431_166288";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio166288_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166288_track_files);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166288_track_titles);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166288_track_descriptions);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166288_track_types);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166288_playlist.json");
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays on until hideRefreshProgress runs on expansion, an expansion error or
        // onStop.
        this.showRefreshProgress();
    }

    private void showRefreshProgress()
    {
        // If the refresh item exists, it is passed with the indeterminate-progress layout to the
        // call below and the pending flag is cleared. Otherwise the flag is raised so
        // onCreateOptionsMenu repeats this once the item exists.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshProgressActive = false;
        }
        else
        {
            this.refreshProgressActive = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            // The refresh item is passed with a null view, and the pending flag is cleared either
            // way.
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshProgressActive = false;
    }

    /**
     * Selects currentIndex, gives the service this playlist and sends a play intent with
     * TRACK_INDEX. Nothing is sent if the adapter has no item at that index or the service is not
     * bound yet, though the selection still moves.
     */
    private void playTrackAt(final int currentIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // title.
            this.titleView = null;
            // If the service is not bound, binding now makes onServiceConnected run the seek-bar
            // sync; otherwise the sync happens at once.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateSeekBar();
            }
        }
    }

    private void savePlaylist()
    {
        // The manager reads the playlist from its static slot, so it is published before the SAVE
        // intent; completion comes back as PLAYLIST_SAVED, which the receiver ignores.
        final Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.SAVE", null, this, Audio166288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166288_playlist.json");
        Audio166288_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is completely visible, for example a single row taller than the
            // list, so the top row is saved instead.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        // The playback state name and current index go to the activity's own
                        // preferences, not to the shared "AudioActivity" file that holds the
                        // shuffle and repeat modes.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE, with SEQUENTIAL as the default. A stored name that is not a ShuffleMode
     * makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks apply only when the
     * preferences object itself is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme for REPEAT_MODE, with OFF as the default; an unknown stored name makes valueOf
     * throw, and the later fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Asks the playlist manager to load the saved JSON file within maxAgeMillisecs. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(final long maxAgeMillisecs)
    {
        final Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.action.LOAD", null, this, Audio166288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166288_playlist.json");
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony is assumed when there is no TelephonyManager; otherwise it is present unless
        // the phone type is 0, PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both objects exist and the service's playlist isSameAs this screen's; the
        // buttons, seeking and broadcast handling all depend on this check.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean hasNewTrackHtml(final String url)
    {
        // True for a non-null url that differs from lastTrackInfoHtml; while that field is null, any
        // non-null URL counts as new.
        return url != null && !url.equals(this.lastTrackInfoHtml);
    }

    private boolean isCachedFilePresent(final String url)
    {
        // Needs the bound cache service to map a URL to its cache file path; a null or empty URL,
        // or an unbound service, gives false.
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens. If the service has no playlist yet,
        // the new one goes straight over.
        if (this.audioService != null && newPlaylist != null)
        {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // The activity field has already been set to newPlaylist by both callers. The
                // realignment below runs only when the service's list does not match it yet still
                // isSameAs it; a different list makes the method return with no hand-over.
                if (!current.matches(this.playlist))
                {
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The old index is kept when it still points at the item the service is
                    // playing. Otherwise the item is searched for in the new list, first as an
                    // item and then by URL. For example, a track playing at 3 that moved to 4
                    // after expansion is found at 4 and selected there.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list rows show
                // the real state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // As with every hand-over, trackIndex is reset to 0 on the service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        // Cleared right away so a cancel or a restore no longer refers to a finished fetch.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null)
        {
            // The dialog work is posted to the handler, so it runs on the UI thread even when this
            // is called from the fetch's completion.
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismisses the progress dialog and discards it, so a later request builds a
                    // new one.
                    Audio166288.this.removeDialog(3);
                    // A null result, or one that is the same reference as ShoutcastInfo.empty(),
                    // leaves an empty stream section; otherwise the station's statistics are
                    // formatted.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        final String property = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            // The stream name goes under the title after a blank line. For
                            // example, title "Jazz" and stream "Radio X" give "Jazz", an empty
                            // line, then "Radio X", using the platform line separator.
                            Audio166288.this.trackInfoTitle = audioItem.title + property + property + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            Audio166288.this.trackInfoTitle = audioItem.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        String text;
                        // A nonzero online value gives the online status line. Listeners, peak,
                        // maximum and bitrate then follow, one per line.
                        if (shoutcastInfo.status != 0)
                        {
                            text = Audio166288.this.getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            text = Audio166288.this.getString(R.string.metadata_status_offline);
                        }
                        sb.append(text).append(property);
                        sb.append(Audio166288.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(property);
                        sb.append(Audio166288.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(property);
                        sb.append(Audio166288.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(property);
                        sb.append(Audio166288.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        Audio166288.this.trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        Audio166288.this.trackInfoTitle = audioItem.title;
                        Audio166288.this.trackInfoShoutcast = "";
                    }
                    // This path leaves artist, album and year blank, so onPrepareDialog hides
                    // those sections; the scroll is reset to the top for the new content.
                    Audio166288.this.trackInfoArtist = "";
                    Audio166288.this.trackInfoAlbum = "";
                    Audio166288.this.trackInfoYear = "";
                    Audio166288.this.trackInfoDescription = audioItem.description;
                    Audio166288.this.trackInfoScrollY = 0;
                    Audio166288.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog(2), which copies these fields into the
                    // dialog view.
                    Audio166288.this.showDialog(2);
                    Audio166288.this.hasNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * presetColor of -1 takes the active tint from the toolbar theme style; if that attribute is missing,
     * the previous activeTint stays. The inactive tint is the theme's dimmed form of the active
     * one. Shuffle and repeat start dimmed here, and the indicator methods recolour them later.
     */
    private void applyThemeColors(final int presetColor)
    {
        if (presetColor == -1)
        {
            final int attrResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (attrResId != 0)
            {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
            }
        }
        else
        {
            this.activeTint = presetColor;
        }
        // The inactive tint starts equal to the active one, so without a toolbar theme all
        // controls share one tint.
        this.inactiveTint = this.activeTint;
        final int attrResId2 = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (attrResId2 != 0)
        {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrResId2), this.activeTint);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.activeTint);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(this.activeTint);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.activeTint);
        }
    }

    private void showToast(final String message)
    {
        // Null or empty messages are skipped, which is how callers passing null avoid a toast.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The group id carries the action and the item id carries the track position;
     * onContextItemSelected reads both back. Actions: 6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag, matching the check in
            // setAsRingtone.
            if (this.ringtoneEnabled && this.hasTelephony())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(final int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0)
        {
            this.playTrackAt(position);
        }
    }

    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }
        switch (view.getId())
        {
            case R.id.play:
            {
                // Play hands this playlist to the service and asks it to play the current index (0
                // when there is no playlist) with player type 0. Without a bound service the click
                // does nothing.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null)
                    {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else
                    {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
                break;
            }
            case R.id.pause:
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.prev:
            {
                // If the service plays this playlist, it is told to move; otherwise only the local
                // selection moves and the list is redrawn, and nothing plays.
                if (this.isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                if (this.isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    // The MANUAL reason tells the playlist the step came from the user rather than
                    // from the end of a track.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null)
                    {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // The toggle reads the saved mode, not the playlist field, because the preference
                // is the authority the indicator shows.
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // Each click moves repeat one step: OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast for each.
                switch (this.getSavedRepeatMode())
                {
                    case OFF:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        // The item id is the track position set in onCreateTrackMenu; -1 means the item is not a
        // track action, so the base class handles it.
        final int position = menuItem.getItemId();
        boolean result = true;
        if (position != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1:
                {
                    // The ringtone, notification and alarm groups first need the write-settings
                    // grant, then the storage permission, and only then call setAsRingtone. Both
                    // paths carry the same action number and position along.
                    if (this.ringtoneEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.handleStoragePermission(1, position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (this.notificationSoundEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.handleStoragePermission(2, position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (this.alarmSoundEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.handleStoragePermission(3, position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (this.shareEnabled)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            final AudioItem item = this.playlist.getItem(position);
                            if (item != null)
                            {
                                String shareText;
                                // The share text comes from buildNowPlayingText; the default-title
                                // text replaces it only when it is empty.
                                final String nowPlayingText = shareText = this.buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0)
                                {
                                    shareText = this.getString(R.string.listening_to, AppInfoHelper.getLabel(this, this.labelResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null)
                        {
                            item2.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // reads it to start the fetch.
                            this.gettingTrackInfoItem = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem item3 = this.playlist.getItem(position);
                        // Groups 11 and 12 download a cacheable, non-stream track, with and
                        // without autoplay. When the cache service is not bound, a DOWNLOAD intent
                        // carries the URL and the AUTOPLAY flag to it instead.
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(item3.uri, false, true);
                            }
                            else
                            {
                                final Intent intent2 = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", item3.uri);
                                intent2.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", true);
                                this.startService(intent2);
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem item4 = this.playlist.getItem(position);
                        if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(item4.uri, false, false);
                            }
                            else
                            {
                                final Intent intent3 = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", item4.uri);
                                intent3.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", false);
                                this.startService(intent3);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        final AudioItem item5 = this.playlist.getItem(position);
                        if (item5 != null)
                        {
                            this.audioCacheService.cancelDownload(item5.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    this.playTrackAt(position);
                    break;
                }
                case 16:
                {
                    // Pause (16) and stop (17) act only when the service plays this playlist and
                    // the position can be played.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17:
                {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18:
                {
                    // Group 18 rewinds a track. For the service's current playlist it seeks to 0
                    // and zeroes the cached progress; otherwise it only zeroes the cached
                    // progress, which needs the cache service. The list is redrawn whenever either
                    // path ran.
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem item6 = this.playlist.getItem(position);
                        if (item6 != null)
                        {
                            // Removing a track from the cache uses the bound service, or else a
                            // DELETE intent carrying the track's URL.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteFromCache(item6.uri);
                            }
                            else
                            {
                                final Intent intent4 = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", item6.uri);
                                this.startService(intent4);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    result = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else
        {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned with its icon when shareOnActionBar is set, and removed otherwise.
        if (this.shareOnActionBar)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when a refresh makes sense; any spinner
        // requested before the menu existed is shown now.
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive)
            {
                this.showRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Runs each time the menu opens, so the checked shuffle and repeat entries always mirror
        // the saved preferences.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item2;
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    item2 = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    item2 = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item2 != null)
                {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null)
        {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null)
            {
                MenuItem item4;
                switch (this.getSavedRepeatMode())
                {
                    default:
                    {
                        item4 = subMenu2.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        item4 = subMenu2.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        item4 = subMenu2.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    case OFF:
                    {
                        item4 = subMenu2.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item4 != null)
                {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here, not in onStop, records the scroll row and playback state on every trip to
        // the background.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return. If the manager's last status is
        // EXPANDED, the playlist is expanded again; if it is SAVED, it is reloaded with the
        // 24-hour maximum age. Any other status triggers nothing.
        if (this.playlistExpandable)
        {
            AdManager.resumeAds();
            final PlaylistStatus playlistStatus = Audio166288_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, since an
        // expansion saves by itself.
        if (this.playlistExpandable && !Audio166288_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding and unregistering mirror onStart, so each start-stop pair registers each
        // receiver exactly once. The cached title and seek views are dropped so onStart looks them
        // up again.
        if (this.serviceBound || this.serviceBinding)
        {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A fetch that is still running is cancelled, so its result never reaches a destroyed
        // activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
            case R.id.share:
            {
                String nowPlayingText = "";
                // Share text prefers the service's current title unless it is empty or the
                // no_track text, then appends a remote item's URL. Without media it uses the
                // playlist's current item, and as a last resort the default title.
                if (this.audioService != null && this.audioService.isPrepared())
                {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                    {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText;
                if (shareText.length() == 0)
                {
                    shareText = this.getString(R.string.listening_to, AppInfoHelper.getLabel(this, this.labelResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            // The shuffle entries report the event as unhandled, so super.onOptionsItemSelected
            // still runs for them. The repeat entries report it handled only when a playlist
            // exists.
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 50 is the code requestWriteSettingsPermission used. If the grant is now present and an
        // action is pending, it continues to the storage step; otherwise the pending action is
        // dropped. Every code still reaches super.
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1)
                {
                    this.handleStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on each show. Dialog 3 starts the fetch that
     * ends in showTrackInfo. Running this on every show means each showDialog(3) starts a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title gives the track_has_no_title text instead of a
                    // blank.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section's heading, divider and text show together for a non-empty
                // value and are hidden together otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio166288.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
            if (gettingTrackInfoItem != null)
            {
                // For streams, metadata is fetched only when the URL differs from
                // lastTrackInfoHtml; otherwise the dialog opens at once with no station section.
                if (gettingTrackInfoItem.type.isLiveStream())
                {
                    if (this.hasNewTrackHtml(gettingTrackInfoItem.uri))
                    {
                        this.gettingTrackInfoItem = gettingTrackInfoItem;
                        final Audio166288TrackLookupListener htmlCallback = new Audio166288TrackLookupListener(this, gettingTrackInfoItem);
                        final HtmlTrackInfoTask fetchTask = new HtmlTrackInfoTask(htmlCallback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{ gettingTrackInfoItem.uri });
                    }
                    else
                    {
                        this.showTrackInfo(gettingTrackInfoItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.gettingTrackInfoItem = gettingTrackInfoItem;
                    final TrackInfoCallback trackInfoCallback = new Audio166288TrackInfoLoadedCallback(this, gettingTrackInfoItem);
                    // Bundled assets are opened by file descriptor under the playlist's folder:
                    // folder "audio" and URL "a.mp3" open "audio/a.mp3", while a null or empty
                    // folder uses the URL alone.
                    if (gettingTrackInfoItem.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            final String url = gettingTrackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        }
                        catch (IOException ex)
                        {
                            // If the asset can't be opened, the fetch state is cleared and an
                            // error runnable is posted, because no task will call back.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Audio166288TrackInfoFallbackTask(this, gettingTrackInfoItem));
                            }
                        }
                    }
                    else
                    {
                        // Any other track is fetched from its URL in the background.
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ gettingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null)
            {
                // With no item to describe, a runnable is posted that tells the user no info is
                // available.
                this.handler.post(new Audio166288TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState reach into it. Both the button and a cancel mark the dialog
                // as closed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        Audio166288.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        Audio166288.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and removes the dialog, so the
                // next request builds a fresh one instead of reusing this instance.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        if (Audio166288.this.trackInfoTask != null)
                        {
                            Audio166288.this.trackInfoTask.cancel(true);
                            Audio166288.this.trackInfoTask = null;
                            Audio166288.this.gettingTrackInfoItem = null;
                            Audio166288.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The description's scroll offset is captured only while the info dialog shows; otherwise
        // the saved bundle holds no offset and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // The spinner, refresh-item and expandable flags are saved so the menu and the loading
        // choice in onCreate act the same way after recreation.
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is re-read on each start in case the preference changed while the
        // activity was stopped.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 0. The serviceBinding guard stops a
        // second bind when onStart runs again before the first connection arrives.
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev587431.app639036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
        {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop cleared it; all three filters add
        // the DEFAULT category.
        if (this.audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev587431.app639036.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Syncs the seek bar with whatever the service reports; before the first connection this
        // just disables the bar.
        this.updateSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is raised before handing over to the base class; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Request codes 1 to 3 come from handleStoragePermission. A grant (result 0,
        // PERMISSION_GRANTED) runs setAsRingtone with type 1, 2 or 4; a denial or an empty result
        // does nothing. The pending action is cleared for every code, including the ones passed to
        // super.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev587431.app639036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the
     * activity's, take the saved modes and are synced with the service. A playlist that was not
     * loaded triggers an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            boolean applyToService = true;
            final String action = intent.getAction();
            if ("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // applyToService is computed against the playlist the activity held before this
                // broadcast. It is false when there is no service, or when the service plays a
                // different list, so that playback is not taken over.
                if (Audio166288.this.audioService == null
                        || Audio166288.this.audioService.getPlaylist() != null && !Audio166288.this.audioService.getPlaylist().isSameAs(Audio166288.this.playlist))
                {
                    applyToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio166288.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio166288.this.getSavedShuffleMode();
                final Playlist loaded = Audio166288_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    Audio166288.this.playlist = loaded;
                    // The saved preference modes override whatever modes were stored in the loaded
                    // file.
                    Audio166288.this.playlist.repeatMode = repeatMode;
                    Audio166288.this.playlist.shuffleMode = shuffleMode;
                    Audio166288.this.syncServicePlaylist(Audio166288.this.playlist);
                    Audio166288.this.refreshPlaylistView();
                    Audio166288.this.updateShuffleIndicator(Audio166288.this.getSavedShuffleMode());
                    Audio166288.this.updateRepeatIndicator(Audio166288.this.getSavedRepeatMode());
                    // The loaded playlist is saved back at once, so the file holds the current
                    // modes.
                    Audio166288.this.savePlaylist();
                    if (applyToService)
                    {
                        Audio166288.this.audioService.setPlaylist(Audio166288.this.playlist);
                        Audio166288.this.audioService.startPosition = 0;
                    }
                    Audio166288.this.updateSeekBar();
                    // After the refresh, a paused session of this playlist should not keep the
                    // time label blinking.
                    if (Audio166288.this.audioService != null && Audio166288.this.isPlayingCurrentPlaylist()
                            && Audio166288.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio166288.this.progressAnimator != null)
                        {
                            Audio166288.this.progressAnimator.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Audio166288.this.expandPlaylist();
            }
            else if ("com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (Audio166288.this.audioService == null
                        || Audio166288.this.audioService.getPlaylist() != null && !Audio166288.this.audioService.getPlaylist().isSameAs(Audio166288.this.playlist))
                {
                    applyToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio166288.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio166288.this.getSavedShuffleMode();
                // The expanded branch mirrors the loaded one without a save, since the EXPAND
                // request asked the manager to save afterwards. The spinner is hidden even if no
                // playlist came back.
                final Playlist expanded = Audio166288_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    Audio166288.this.playlist = expanded;
                    Audio166288.this.playlist.repeatMode = repeatMode;
                    Audio166288.this.playlist.shuffleMode = shuffleMode;
                    Audio166288.this.syncServicePlaylist(Audio166288.this.playlist);
                    Audio166288.this.refreshPlaylistView();
                    Audio166288.this.updateShuffleIndicator(Audio166288.this.getSavedShuffleMode());
                    Audio166288.this.updateRepeatIndicator(Audio166288.this.getSavedRepeatMode());
                    if (applyToService)
                    {
                        Audio166288.this.audioService.setPlaylist(Audio166288.this.playlist);
                        Audio166288.this.audioService.startPosition = 0;
                    }
                }
                Audio166288.this.hideRefreshProgress();
            }
            else if (!"com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev587431.app639036.Audio166288.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR broadcast whose status is ERROR_EXPANDING hides the spinner. A
                // status name that is not a PlaylistStatus makes valueOf throw.
                final String status = intent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            Audio166288.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this screen's
     * playlist; events about any other playlist are dropped whole.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (Audio166288.this.isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED".equals(action))
                {
                    final String state = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; a missing or unknown value
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                        {
                            // Preparing shows the new title, the pause button, a blinking 0:00 and
                            // an empty bar before any position exists.
                            if (Audio166288.this.audioService != null)
                            {
                                Audio166288.this.setTitleText(Audio166288.this.audioService.getNowPlayingText());
                            }
                            Audio166288.this.updatePlayPauseButtons(true);
                            if (Audio166288.this.progressAnimator != null && Audio166288.this.currentTimeView != null)
                            {
                                Audio166288.this.progressAnimator.start();
                                Audio166288.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio166288.this.seekBar != null)
                            {
                                Audio166288.this.seekBar.setProgress(0);
                            }
                            Audio166288.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped:
                        {
                            // Stopped may arrive after onStop cleared the cached bar, so it is
                            // looked up again. The title is blanked unless it already shows
                            // no_track.
                            if (Audio166288.this.seekBar == null)
                            {
                                Audio166288.this.seekBar = (SeekBar) Audio166288.this.findViewById(R.id.seekbar);
                            }
                            if (Audio166288.this.seekBar != null)
                            {
                                Audio166288.this.seekBar.setProgress(0);
                            }
                            Audio166288.this.setCurrentTimeText("0:00");
                            Audio166288.this.updatePlayPauseButtons(false);
                            if (Audio166288.this.progressAnimator != null && Audio166288.this.currentTimeView != null)
                            {
                                Audio166288.this.progressAnimator.start();
                                Audio166288.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio166288.this.statusText != null && !Audio166288.this.statusText.equals(Audio166288.this.getString(R.string.no_track)))
                            {
                                Audio166288.this.setTitleText("");
                            }
                            break;
                        }
                        case Playing:
                        {
                            // Playing goes through updateSeekBar, which re-reads the duration and
                            // restarts the once-a-second polling.
                            Audio166288.this.updateSeekBar();
                            Audio166288.this.updatePlayPauseButtons(true);
                            if (Audio166288.this.progressAnimator != null && Audio166288.this.currentTimeView != null)
                            {
                                Audio166288.this.progressAnimator.start();
                                Audio166288.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused:
                        {
                            Audio166288.this.updatePlayPauseButtons(false);
                            if (Audio166288.this.progressAnimator != null)
                            {
                                Audio166288.this.progressAnimator.stop();
                            }
                            // The blink may have stopped with the label hidden.
                            if (Audio166288.this.currentTimeView != null)
                            {
                                Audio166288.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the list so the row icons match the new playback
                    // state.
                    final RecyclerView.Adapter adapter = Audio166288.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Audio166288.this.seekBar != null)
                    {
                        // A missing SEEK_POSITION extra reads as 0.
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev587431.app639036.extra.SEEK_POSITION", 0);
                        Audio166288.this.seekBar.setProgress(seekPosition);
                        Audio166288.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text becomes no_track. While the service is stopped, any
                    // other text is blanked unless the title already reads no_track.
                    if (text == null || text.length() == 0)
                    {
                        text = Audio166288.this.getString(R.string.no_track);
                    }
                    else if (Audio166288.this.audioService != null && Audio166288.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio166288.this.statusText != null && !Audio166288.this.statusText.equals(Audio166288.this.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    Audio166288.this.setTitleText(text);
                }
                else if (!"com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev587431.app639036.broadcast.ERROR".equals(action))
                {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        Audio166288.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the live
     * playback state, then redraws the list if anything changed. activity must be assigned before
     * execute, because doInBackground uses it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio166288 activity;

        @Override
        protected final Object doInBackground(final Object[] array)
        {
            boolean changed;
            // With no playlist or no bound cache service there is nothing to reconcile and the
            // result is false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                final boolean shouldKeepFiles = CachePrefs.shouldKeepFiles();
                final boolean shouldDownloadQueued = CachePrefs.shouldDownloadQueued();
                if (this.activity.audioService != null)
                {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used for
                    // comparison, so no row counts as current.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // ends the pass early.
                    for (int i = 0; i < size && !this.isCancelled(); i++)
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(url))
                            {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A record marked downloaded loses that mark unless keep-files is
                                // on and the cache file still exists. With keep-files off, every
                                // downloaded record is reset.
                                if (cacheItem.downloaded && !(shouldKeepFiles && this.activity.isCachedFilePresent(url)))
                                {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start a download without autoplay when queued
                                // downloads are allowed and the track can be cached.
                                if (shouldDownloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record takes the live service state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Each of these writes
                            // counts as a change.
                            if (samePlaylist && isCurrent)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded marks are checked, since there
                    // is no playback state to mirror.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++)
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.contains(url) && this.activity.audioCacheService.getItem(url).downloaded && !(shouldKeepFiles && this.activity.isCachedFilePresent(url)))
                            {
                                this.activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            // The flag is boxed because this raw AsyncTask returns Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object o)
        {
            final Boolean changed = (Boolean) o;
            // Runs on the UI thread; the list is redrawn only for an uncancelled pass that changed
            // something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
