/*
 * Shows a list of audio tracks with a control bar and drives a separate AudioService, which does
 * the playback. The activity sends it action intents through startService and also holds a bound
 * reference to read its state. The playlist is either built straight from resource arrays or
 * loaded and expanded by Audio166289_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * turns into a new local list that is then handed to the service. onStart binds and registers
 * receivers and onStop undoes both, so code using audioService must tolerate null. Shuffle and
 * repeat modes are kept in a shared preferences file.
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

public class Audio166289 extends MivorioActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.OnTrackClickListener,
                                     PlaylistAdapter.TrackMenuListener {
    /**
     * Stays -1 until onCreate fills it from AppInfoHelper.getLabelResId. Share actions pass it to
     * AppInfoHelper.getLabel for the fallback text used when no track text is available.
     */
    int labelResId = -1;

    private int toolbarColor;
    /**
     * Request code of a ringtone action waiting on a permission: 1 ringtone, 2 notification sound,
     * 3 alarm sound, the same numbers as the context menu groups. -1 means nothing is pending. It
     * and pendingTrackIndex outlive the confirm dialog, the system settings screen and the
     * permission callback, and every way out resets both.
     */
    private int pendingRequest = -1;
    /**
     * Playlist row that the pending ringtone action applies to, read back in
     * onRequestPermissionsResult and onActivityResult; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Copy of the last text given to setTrackTitle, kept even when the title view is missing. It
     * is saved across recreation and compared with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so every message goes through the same Toast
     * instance instead of a new one per call.
     */
    private Toast toast = null;
    private static boolean sAutoCache = true;

    /**
     * Full-strength color for the transport icons and time labels; applyToolbarTint replaces this
     * starting value with the toolbar text color.
     */
    private int iconTint = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators in their off state. applyToolbarTint derives it
     * from iconTint through ThemeUtils.getInactiveColor, and it equals iconTint when no toolbar
     * theme is found.
     */
    private int iconTintInactive = 0xDFFFFFFF;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; checked before
     * binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is issued, so onStart does not issue a second bind while the first
     * is still connecting; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches checked both when the row context menu is built and when its items are
     * handled; shareMenuEnabled decides whether the toolbar share action stays in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the next service connection or refreshList starts the first track and then clears
     * it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Whether the track resources need expansion by the playlist manager. It decides whether
     * onStop saves the playlist and onRestart reloads it, and it is kept in the saved instance
     * state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Flipped on every blink tick. The tick shows timeCurrent when this is true and hides it when
     * false, so the label alternates while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Content view of the track info dialog: inflated in onCreateDialog(2), filled in
     * onPrepareDialog(2) and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed. onCreateOptionsMenu
     * replays it through showProgressIndicator, and it is saved across recreation.
     */
    private boolean progressRunning;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track whose info lookup is under way, from the context menu until showTrackInfo or a cancel
     * clears it. It is saved as a parcelable so a recreated activity can run the lookup again.
     */
    AudioItem pendingTrack;
    boolean showingTrackInfo;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream uri; a stream whose uri equals this value gets
     * an empty result instead of a metadata fetch. Volatile so a value written on one thread is
     * seen on others.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description is laid out; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo sets them, and onPrepareDialog(2) hides
     * each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The activity's own playlist. After a service connection it may be the very object the
     * service holds, so index changes made here are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * Set only in playbackConnection.onServiceConnected and cleared in onDestroy; null before the
     * first connection.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Every cache action checks it for null and otherwise falls back to an
     * intent addressed to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheControls pendingLoader;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitle;
    private TextView timeCurrent;
    private TextView timeTotal;

    /**
     * Created with the looper of the thread building the activity, the main thread, so runnables
     * posted from lookup callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Blink ticker for the elapsed-time label. It is started when playback is paused and stopped
     * in every other state, with the label then forced visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not be looked up yet, and ticks before then do nothing.
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Binding callbacks for AudioService. onServiceConnected also reconciles the two playlists and
     * refreshes the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is fetched and cast
            // here.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Runs only after audioService is set, because updateSeekBar returns early without it.
            updateSeekBar();

            // A service that is already paused when the activity connects gets the paused blink
            // straight away, instead of waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the activity's list and
                // starts from position 0 with no resume pending.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already has a list that matches ours, the activity adopts
                    // the service's object and gives it to the adapter, so both share one current
                    // index and state. A service list that does not match is left playing
                    // untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that was waiting for the service starts the first track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Repaints both indicators from the persisted modes once the service is available.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; losing the service also drops pendingLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // Points the cache service at this activity's own cache file name.
            cacheService.selectFile("Audio166289_cache.dat");

            // Brings the rows' cache states in line with the files on disk and with playback.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Builds the share text for a row: the title, then any of album, artist and year in
     * parentheses, then the uri when isRemote is true, all wrapped in the listening_to string.
     * For example, title "Intro", album "Live", no artist and year "2001" give "Intro (Live,
     * 2001)". With none of the three, the title stays bare. No title and no uri give "".
     */
    private String describeTrack(AudioItem track) {
        StringBuilder builder;
        String words;

        words = "";
        if (track != null) {
            String album;
            String artist;
            boolean haveAlbum;
            boolean haveArtist;
            boolean haveYear;
            String title;
            String year;

            title = track.title;
            if (title != null && title.length() > 0) {
                haveAlbum = false;
                haveArtist = false;
                haveYear = false;
                album = track.album;
                artist = track.artist;
                year = track.year;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    builder = new StringBuilder(title);
                    builder.append(" (");
                    if (haveAlbum) {
                        builder.append(album);
                        if (haveArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (haveYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (haveArtist) {
                        builder.append(artist);
                        if (haveYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }

                // The uri follows the title after one space, or with no space when the title text
                // is empty.
                if (track.isRemote()) {
                    builder = new StringBuilder(title);
                    if (title.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(track.uri);

                    title = builder.toString();
                }

                words = title;
            } else {
                String uri;

                uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    words = track.uri;
                }
            }
        }

        return words.length() > 0 ? getString(R.string.listening_to, words) : words;
    }

    /**
     * Colors the control bar. An origColor of -1 asks for the toolbar theme's text color, and any
     * other value is used as is. onCreate calls it with -1, and onToolbarSwatchReady passes the
     * swatch text color.
     */
    private void applyToolbarTint(int origColor) {
        ImageView imageView;
        int baseThemeRes;

        // -1 means: take the text color from the toolbar theme
        if (origColor == -1) {
            baseThemeRes = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (baseThemeRes != 0) {
                iconTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseThemeRes));
            }
        } else {
            iconTint = origColor;
        }

        // The indicator color starts equal to iconTint and is dimmed only when a toolbar theme is
        // found.
        iconTintInactive = iconTint;

        baseThemeRes = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (baseThemeRes != 0) {
            iconTintInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, baseThemeRes), iconTint);
        }

        // Play, pause, prev, next and the time labels get the full iconTint. The shuffle and
        // repeat indicators get the dimmed color until their update methods repaint them by mode.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(iconTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintInactive, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintInactive, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
    }

    /**
     * Shows pause only when playing is true and the service's playlist matches ours, otherwise
     * play, so the two buttons are never both visible. Views are looked up lazily because the
     * controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forThis;

        forThis = playing && isPlayingCurrentPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( forThis ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( forThis ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex, which refreshList scrolls back to,
     * together with the playlist's player state and current index. commit writes synchronously, so
     * the values are on disk before the pause or refresh goes on.
     */
    private void saveListPosition() {
        int listIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        if (layoutManager == null) {
            return;
        }

        // NO_POSITION comes back when no row is fully visible, for example on an empty list, and
        // is stored as row 0.
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putInt("listIndex", listIndex);
        if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        prefsEditor.commit();
    }

    /**
     * True when the service exists and its playlist matches ours, whether or not anything is
     * actually playing. Most controls use it to choose between commanding the service and acting
     * on the local list only.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the persisted shuffle mode from the preferences file shared with setShuffleMode,
     * defaulting to SEQUENTIAL when nothing was stored. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name. The fallbacks to the playlist, the service and
     * SEQUENTIAL apply only when no preferences object comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs;

        shuffleMode = null;

        prefs = getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity",
                                     Context.MODE_PRIVATE);
        if (prefs != null) {
            String text;

            text = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(text);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme for the repeat mode under REPEAT_MODE, defaulting to OFF. The fallbacks to the
     * playlist, the service and OFF apply only when there is no preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs;

        repeatMode = null;

        prefs = getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity",
                                     Context.MODE_PRIVATE);
        if (prefs != null) {
            String text;

            text = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(text);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer there is always
     * true. From API 23 on, the user must allow it on a system screen.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(Audio166289.this);
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE cannot take calls, so ringtone
     * options are hidden and refused. When the telephony service itself is missing, the device is
     * treated as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMan;

        telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ( telMan == null ) {
            return true;
        }

        if ( telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
            return false;
        }
        return true;
    }

    /**
     * Requires the cache service and a non-empty uri before asking the service for the cached
     * file's path and checking that the file is on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Second step of a ringtone action, reached once canWriteSettings passes. The request id and
     * row are stored first because the rationale dialog and onRequestPermissionsResult finish the
     * work later. When WRITE_EXTERNAL_STORAGE is already granted, the action runs at once and the
     * pending values are cleared.
     */
    private void requestStoragePermission(int requestId, int itemIndex) {
        pendingRequest = requestId;
        pendingTrackIndex = itemIndex;
        int permissionCheck;

        permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            // When a rationale is due, the system request is made only after the user accepts the
            // confirmation; declining or cancelling drops the pending action.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio166289.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    default:
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code equals the action id, which onRequestPermissionsResult maps
                // back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Ids 1, 2 and 3 map to ringtone, notification and alarm sounds, the same numbering
            // used by the context menu groups.
            switch (requestId) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of a ringtone action when writing system settings is not yet allowed. After
     * confirmation it opens the system screen for this package with request code 50.
     * onActivityResult then goes on to the storage permission step with the stored ids.
     */
    private void requestWriteSettingsPermission(final int requestId, int itemIndex) {
        pendingRequest = requestId;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev587431.app639036"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the label up lazily and drops the text when the label is not in the layout;
     * setTimeTotal below works the same way.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the text is kept even when the title view is
     * absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as item click and context menu
     * listener; later calls swap in the current playlist. It then scrolls to the row saved by
     * saveListPosition and finally serves a pending refresh.
     */
    private void refreshList() {
        PlaylistAdapter adapter;

        if ( recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio166289));
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs;
        int listIndex;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean sameList;

            sameList = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so track 0 starts when the service is stopped, or when it
            // is paused on a different playlist; a service paused on the same list is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL, like any other value, shows the shuffle drawable in the dimmed color. SHUFFLE
     * keeps the current drawable and switches it to the full iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( imageButton != null ) {
            switch ( mode ) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTintInactive, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTintInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable at full tint and ALL_TRACKS the plain repeat
     * drawable at full tint. OFF, or any other value, shows the plain drawable dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageView != null ) {
            switch ( mode ) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist. It then
     * repaints the indicator, persists the mode under PLAYLIST_MODE and shows the message if it is
     * non-empty. Turning shuffle on reshuffles the local list at once; turning it off changes only
     * the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            boolean shuffle;

            servicePlaylist.shuffleMode = shuffleMode;

            // The service's copy is shuffled only when there is no local list to compare with, or
            // when hasSameOrder returns false for the local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffle = true;
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        prefs = getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                                      shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, repaints the indicator,
     * persists it under REPEAT_MODE and shows a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        prefs = getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity",
                                     Context.MODE_PRIVATE);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                                      repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the label for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String words;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                words = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                words = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                words = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return words;
    }

    /**
     * Both callers pass a click listener that treats every button other than BUTTON_POSITIVE as
     * declining, and a cancel listener that does the same, so pendingRequest and pendingTrackIndex
     * are cleared on every way out except acceptance.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Makes the given row current and fetches its item through the adapter. When both the item and
     * the service exist, it hands the playlist to the service and sends the play action with the
     * row index. recyclerView must already be set, as onCreate does. When the row has no item or
     * the service is not connected yet, only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter listAdapter;
        AudioItem item;

        listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( listAdapter != null ) {
            item = listAdapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forgetting the title view makes the next updateSeekBar fetch the service's
            // now-playing text again.
            trackTitle = null;

            // An unbound activity binds with the same intent, so the connection callback refreshes
            // the controls later; a bound one refreshes them at once.
            if ( ! serviceBound ) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * When the refresh item exists, its action view becomes an indeterminate progress spinner.
     * Otherwise progressRunning records the request so onCreateOptionsMenu can show it once the
     * menu exists.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Restores the refresh item and clears any deferred request.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * expander with this list's id, the persisted modes and this activity's class is first parked
     * in the manager. The intent names the four arrays and the JSON file, and asks for a save
     * afterwards. The answer arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and
     * both paths hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio166289_PlaylistManager.class);

        Playlist.PlaylistBuilder expander;

        expander = new Playlist.PlaylistBuilder(this);

        expander.id = "Audio166289/playlist_639036_587431_166289";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio166289_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio166289_track_files);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio166289_track_titles);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio166289_track_descriptions);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio166289_track_types);

        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME",
                        "Audio166289_playlist.json");
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgressIndicator();
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, no older than maxAgeMillis. It
     * answers with PLAYLIST_LOADED, which replaces the local list, or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist. Callers pass 86400000 ms, one day, or 0 from onCreate when track
     * info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.action.LOAD", null,
                this, Audio166289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME",
                        "Audio166289_playlist.json");
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Parks the local playlist in the manager's static slot before the SAVE intent goes out, so
     * the manager has the list when it writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.action.SAVE", null,
                this, Audio166289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME",
                "Audio166289_playlist.json");
        Audio166289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Final step of a ringtone action, reached once both permissions are held. The checks run in
     * order: external storage mounted, a playlist, a valid row, not a live stream, and for
     * ringtones a phone-capable device. Each failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist's audio folder and the ringtone type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ( ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        } else {
            item = null;
        }
        if ( item == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (! hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent;

            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * bar is disabled when there is no service or the service plays another list, and the buttons
     * are then left as they are. For a prepared track the bar's maximum becomes the duration and
     * the progress and labels follow the position. progressUpdater is scheduled one second later
     * if playback is running.
     */
    private void updateSeekBar() {
        // Looked up anew on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || ! isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The now-playing text is fetched only when the title view was forgotten, as playTrack
            // and onStop do.
            if (trackTitle == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition;

            seekPosition = audioService.getCurrentPosition();
            // -1 means the service has no position yet, shown as progress 0 and 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setTimeCurrent(TimeFormat.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }

            int length;

            length = audioService.getDuration();
            if (length != -1) {
                setTimeTotal(TimeFormat.format(length));
            } else {
                setTimeTotal("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is installed again on every call. Only drags by the user seek, and only
        // while this activity's playlist is the one playing; the elapsed label follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        boolean playing;

        playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    /**
     * Ticks once a second while the service plays: it moves the bar and the elapsed label, then
     * posts itself again only if playback is still running, so the chain ends on pause or stop.
     * Clearing seekBar in onStop also ends it at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int seekPosition;

                seekPosition = audioService.getCurrentPosition();
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()){
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Hands the newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service or a new list. A service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist;

            oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list already equals the activity's, only the player state is
                // copied. Otherwise the current index is carried over, but a service list that
                // does not match the new one makes the method return without handing anything
                // over.
                if (! oldPlaylist.matches(playlist)) {
                    int itemIndex;
                    AudioItem playingTrack;

                    if (! oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the item the service is playing.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri. For example, a track playing at index 2 of the old list
                    // that sits at index 4 of the new one makes 4 the new current index. When it
                    // is not found, the new list's own index stays unchanged.
                    itemIndex = oldPlaylist.getCurrentIndex();
                    if (itemIndex == -1
                            || ! AudioItem.isSameTrack(oldPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            itemIndex = newPlaylist.indexOf(playingTrack);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Every path that reaches here replaces the service's playlist and resets its start
            // position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int itemPosition) {
        if (itemPosition >= 0) {
            playTrack(itemPosition);
        }
    }

    /**
     * Menu items carry the action as group id and the row as item id, and onContextItemSelected
     * decodes both: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Track
     * info needs a non-null item, and the ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu,
                                       int itemPosition) {
        AudioItem item;

        // Rows outside the playlist get no entries at all.
        if (playlist == null || ! playlist.isValidIndex(itemPosition)) {
            return;
        }

        item = playlist.getItem(itemPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system's write-settings screen
        if (requestCode == 50) {
            // Back from the settings screen: if the user now allows writing settings, the pending
            // action goes on to the storage permission step; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if ( view == null ) {
            return;
        }

        switch ( view.getId() ) {
            case R.id.play:
                // Play always hands the local playlist to the service and starts at the local
                // current index, or 0 without a playlist, even if the service was playing
                // something else.
                if ( audioService != null ) {
                    Intent playIntent;

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0 ));
                    playIntent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
                break;

            case R.id.pause:
                if ( audioService != null ) {
                    Intent pauseIntent;

                    pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    Intent stopIntent;

                    stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // When the service is on this playlist, previous and next are sent to it.
                // Otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if ( isPlayingCurrentPlaylist() ) {
                    Intent prevIntent;

                    prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if ( playlist != null ) {
                        playlist.previous();

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if ( isPlayingCurrentPlaylist() ) {
                    Intent nextIntent;

                    nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with a toast
            // naming the new state.
            case R.id.indicator_shuffle:
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
                repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id; an item id of -1, or an
     * unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex;
        int groupId;

        rowIndex = item.getItemId();
        if ( rowIndex == -1 ) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();

        switch(groupId) {
            case 1:
                // Ringtone actions first need permission to write system settings and then storage
                // permission. Both steps keep the action id and row in pendingRequest and
                // pendingTrackIndex.
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(1, rowIndex);
                    } else {
                        requestWriteSettingsPermission(1, rowIndex);
                    }
                }
                break;

            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(2, rowIndex);
                    } else {
                        requestWriteSettingsPermission(2, rowIndex);
                    }
                }
                break;

            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(3, rowIndex);
                    } else {
                        requestWriteSettingsPermission(3, rowIndex);
                    }
                }
                break;

            case 4:
                // Shares describeTrack's text for the row through an ACTION_SEND intent; a missing
                // playlist or item shows only an error toast.
                if ( shareEnabled ) {
                    AudioItem audioItem;
                    String words;
                    Intent shareIntent;

                    shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            words = describeTrack(audioItem);
                            if (words.length() == 0) {
                                words = getString(R.string.listening_to,
                                        AppInfoHelper.getLabel(this, labelResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, words);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Stores the track and shows the progress dialog; onPrepareDialog(3) then starts
                // the lookup for pendingTrack.
                if (playlist != null) {
                    AudioItem track;

                    track = playlist.getItem(rowIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 download a downloadable, non-live track, with and without autoplay.
            // They use the bound cache service when present and otherwise a DOWNLOAD intent to
            // AudioCacheService.
            case 11:
                if ( playlist != null ) {
                    AudioItem track;

                    track = playlist.getItem(rowIndex);
                    if ( track != null
                            && track.isDownloadable()
                            && ! track.type.isLiveStream() ) {
                        if ( cacheService != null ) {
                            cacheService.download(track.uri, false, true);
                        } else {
                            Intent downloadIntent;

                            downloadIntent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 12:
                if ( playlist != null ) {
                    AudioItem track;

                    track = playlist.getItem(rowIndex);
                    if ( track != null
                            && track.isDownloadable()
                            && ! track.type.isLiveStream() ) {
                        if ( cacheService != null ) {
                            cacheService.download(track.uri, false, false);
                        } else {
                            Intent downloadIntent;

                            downloadIntent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track;

                    track = playlist.getItem(rowIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(rowIndex);
                break;

            case 15:
                playTrack(rowIndex);
                break;

            // Pause here and stop in group 17 act only when the row is the current one in the list
            // the service is playing; other rows are ignored.
            case 16:
                if (audioService != null
                        && playlist != null) {
                    boolean active;

                    active = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowIndex);
                    if (active) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null) {
                    boolean active;

                    active = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowIndex);
                    if (active) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;

            // Rewinds the row. The playing row is sought to 0, and a bound cache service resets
            // the stored position for the row's uri. The list redraws whenever either happened.
            case 18:
                if (audioService != null
                        && playlist != null) {
                    boolean active;
                    boolean changed;

                    active = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowIndex);
                    if (active) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(rowIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(rowIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound cache service or, without it,
            // through a DELETE intent.
            case 19:
                if ( playlist != null ) {
                    AudioItem track;

                    track = playlist.getItem(rowIndex);
                    if ( track != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteFromCache(track.uri);
                        } else {
                            Intent deleteIntent;

                            deleteIntent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI",
                                    track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its checks made it do
        // nothing.
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, then gets the playlist. When the
     * playlist manager has not started, expandable track resources are loaded from the saved file;
     * otherwise the list is built straight from the resource arrays. When the manager has already
     * started, no request is sent, and the progress indicator is shown if it is still expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio166289_activity_title);

        ViewStub stub;

        // The control bar lives in a ViewStub that is inflated here before any of its views is
        // looked up; it is hidden if inflation gives no view.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in the layout, since these calls and later playTrack use it
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance.
        if (labelResId == -1) {
            labelResId = AppInfoHelper.getLabelResId(this);
        }

        boolean restoringTrackInfo;

        // Restores the fields written in onSaveInstanceState; the keys, including LastBad7Html,
        // must match the ones written there.
        if (savedInstanceState != null) {
            boolean wasShowing;

            wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was in progress or the info dialog was
            // showing; the playlist load below then passes a maximum age of 0.
            restoringTrackInfo = pendingTrack != null ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        // Only a manager that has not started gets a load request or is bypassed by a direct
        // build.
        if (!Audio166289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio166289_track_types,
                    R.array.Audio166289_track_files);
            // Expandable resources always offer the refresh action, and the saved file is tried
            // before any expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlist may be up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder expander;
                Playlist.PlaylistBuilder filledExpander;

                expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio166289/playlist_639036_587431_166289";
                filledExpander = expander.addTracks(this, R.array.Audio166289_track_files,
                        R.array.Audio166289_track_titles,
                        R.array.Audio166289_track_descriptions,
                        R.array.Audio166289_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = loadShuffleMode();
                filledExpander.repeatMode = loadRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                // Non-expandable resources give a complete playlist at once, so the list is shown
                // without the manager.
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // After recreation the expandable flags come from the saved state; only a fresh start
            // works them out again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio166289_track_types, R.array.Audio166289_track_files);
            }
            if (Audio166289_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display;

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The controls start tinted from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTint(-1);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.RepeatMode repeatMode;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if ( menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                if ( loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if ( menuItem != null ) {
            subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                int itemId;

                repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share and refresh actions. The refresh item is kept so the progress
     * indicator can use it, and a progress request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;

        if (shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info lookup and drops the references to the pending track and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId;

        result = false;
        itemId = item.getItemId();
        switch(itemId) {
            // Share text prefers the service's now-playing text when a track is prepared, ignoring
            // the no_track placeholder, and appends the current item's uri when it is a web uri.
            // Without a prepared track it describes the local current track. If both give nothing,
            // the app label is used.
            case R.id.share:
                String words;
                AudioItem audioItem;
                Intent shareIntent;

                words = "";
                if ( audioService != null
                        && audioService.isPrepared() ) {
                    String title;

                    title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track)) ) {
                        words = getString(R.string.listening_to, title);
                    }

                    audioItem = audioService.getCurrentItem();
                    if ( audioItem != null ) {
                        if ( audioItem.isRemote() ) {
                            StringBuilder builder;

                            builder = new StringBuilder(words);
                            if ( words.length() > 0 ) {
                                builder.append(" ");
                            }
                            builder.append(audioItem.uri);
                            words = builder.toString();
                        }
                    }
                } else if ( playlist != null
                        && playlist.getCurrentIndex() != -1 ) {
                    words = describeTrack(playlist.getCurrentItem());
                }
                if (words.length() == 0) {
                    words = getString(R.string.listening_to, AppInfoHelper.getLabel(this, labelResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, words);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    Intent stopIntent;

                    stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // The list position is saved first so refreshList can scroll back once the expanded
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        // Items not handled here go to the superclass.
        if ( ! result ) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position on every pause so the next refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Writes the state that onCreate reads back. The track info fields are saved even without a
     * visible dialog, so a lookup in progress can run again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingTrack != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback service unless a bind is done or under way, and the cache service unless
     * bound, registers the three receivers once each and syncs the seek bar; onStop reverses all of
     * this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound
                && ! serviceBinding) {
            serviceBinding = true;

            Intent startIntent;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            startIntent = new Intent("com.mivorio.dev587431.app639036.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null again after onStop, so a receiver is registered once per
        // start.
        if (audioReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev587431.app639036.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels cache syncing, unbinds and
     * unregisters the receivers. It then forgets the title and seek bar views, so the one-second
     * ticker stops and the next updateSeekBar looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistExpandable
                && ! Audio166289_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ( serviceBound || serviceBinding ) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if ( audioReceiver != null ) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitle = null;
        seekBar = null;

        hideProgressIndicator();
    }

    /**
     * Dialog 2 shows the track info, and dismissing or cancelling it clears showingTrackInfo.
     * Dialog 3 is the indeterminate progress shown during the lookup; cancelling it cancels the
     * task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progressDialog;

        switch(dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields every time it is shown; dialog 3 starts the
     * lookup for pendingTrack every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when the text is non-empty, and hides all three
                // otherwise; a missing title shows track_has_no_title.
                if (showingTrackInfo
                        && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle
                                .length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading;
                    View line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView;

                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new description
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // A live stream gets its station's statistics unless its uri equals lastBadHtml,
                // which gives an empty result. Other tracks have their tags read from the app's
                // assets when isAsset is true and from their uri otherwise. Every path removes this
                // dialog, and all but a missing track then show dialog 2.
                final AudioItem audioItem = pendingTrack;

                if ( audioItem != null ) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            HtmlTrackInfoTask metadataTask;

                            pendingTrack = audioItem;
                            metadataTask = new HtmlTrackInfoTask(new TrackLookupListener(this, audioItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask;

                            assetTask = new AssetInfoTask(new TrackInfoLoadedCallback(this, audioItem));
                            trackInfoTask = assetTask;
                            try {
                                String filePath;
                                String uri;

                                // The asset path joins the playlist's audio folder and the uri
                                // with a slash, so folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3"; a null or empty folder leaves the uri alone.
                                uri = audioItem.uri;
                                filePath = (playlist != null) ? playlist.folder : null;
                                if (filePath != null && !"".equals(filePath)) {
                                    filePath = filePath + "/" + uri;
                                } else {
                                    filePath = uri;
                                }
                                assetTask.execute(getAssets().openFd(filePath));
                            } catch (IOException exception) {
                                // A missing asset still removes the progress dialog and shows the
                                // track's title and description; posting keeps that work out of
                                // onPrepareDialog.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, audioItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask downloadTask;

                            downloadTask = new RemoteTrackInfoTask(new TrackInfoLoadedCallback(this, audioItem));
                            trackInfoTask = downloadTask;
                            downloadTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Without a pending track the progress dialog is removed, and a toast tells
                    // that no info is available, on a later pass of the message loop, after
                    // onPrepareDialog has returned.
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Receives the lookup result. It clears the task and the pending track at once, then on the
     * main thread removes the progress dialog, fills the trackInfo fields and shows dialog 2. A
     * null result, or the object ShoutcastInfo.empty() returns compared by reference, keeps only
     * the track title and clears the stream section.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String linefeed;
                        String rawTitle;
                        StringBuilder builder;

                        linefeed = System.getProperty("line.separator");
                        rawTitle = metadata.getSongTitle();
                        // A non-empty stream title goes below the track title after a blank line,
                        // made from two line separators.
                        if (rawTitle.length() > 0) {
                            trackInfoTitle = track.title + linefeed + linefeed + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // Shoutcast
                        builder = (new StringBuilder()).append(
                                metadata.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(linefeed)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(linefeed)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(linefeed)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(linefeed)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        // The statistics text has five lines: online or offline from a nonzero
                        // status, then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = builder.toString();
                    }

                    // Artist, album and year are always blanked, so those sections stay hidden;
                    // the description comes from the track and the dialog opens scrolled to the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    // Entry points for the track info classes: TrackLookupListener hands on the station's
    // statistics; TrackInfoLoadedCallback and TrackInfoFallbackTask clear the task and the pending
    // track and reset the scroll offset, as showTrackInfo does.
    static void showStationInfo(Audio166289 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Audio166289 audio) {
        audio.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio166289 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearPendingTrack(Audio166289 audio) {
        audio.pendingTrack = null;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is never new.
     */
    private boolean isNewHtml( final String html ) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED".equals(action)) {
                    String text;
                    AudioService.PlaybackState state;

                    text = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
                    // valueOf turns the state name carried in the extra back into the enum
                    // constant.
                    state = AudioService.PlaybackState.valueOf(text);

                    switch (state) {
                        // Preparing shows the pause button and resets the progress to 0:00 with a
                        // steady label. Stopped resets the same way, shows play and blanks the
                        // title unless it is the no_track text. Playing restarts the seek bar
                        // ticking, and Paused starts the blinking label.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkController != null) {
                                if ( timeCurrent != null ) {
                                    blinkController.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                if (timeCurrent != null) {
                                    blinkController.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null
                                    && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null) {
                                if ( timeCurrent != null ) {
                                    blinkController.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter;

                    // Rows redraw after every state change so the per-row states follow the
                    // service.
                    adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED".equals(action)) {
                    int seekPosition;

                    if (seekBar == null) {
                        return;
                    }

                    // Position updates are dropped while seekBar is null, as it is after onStop.
                    seekPosition = intent.getIntExtra("com.mivorio.dev587431.app639036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                } else if ("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text;

                    text = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. Non-empty text is blanked while
                    // the service is stopped and a real title is showing.
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev587431.app639036.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with its message; TRACK_CHANGED and any other
                    // action change nothing.
                    String message;

                    message = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ( ! "com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.mivorio.dev587431.app639036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded playlist replaces the local
     * one, a failed load starts an expansion, and an expansion error hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            Playlist managerPlaylist;
            boolean wasPlaying;

            action = intent.getAction();

            if ("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Computed before the local playlist is replaced, since it compares the service's
                // list with the old local one; it is also true when the service has no list.
                wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The persisted modes override whatever the loaded file carried.
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                managerPlaylist = Audio166289_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the adopted list back to the JSON file.
                    savePlaylist();

                    // A service that was on the old list, or had none, is moved to the new list
                    // object.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // The blink resumes when the service is paused on this list.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if ( blinkController != null ) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is built from the resources instead.
                expandPlaylist();

            } else if ("com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                managerPlaylist = Audio166289_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // No save is needed here, because expandPlaylist already set
                    // SAVE_AFTER_EXPANDING.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            } else if (!"com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev587431.app639036.Audio166289.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Shadows the statusText field; only this local is read here.
                String statusText;

                statusText = intent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS");
                if ( statusText != null) {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusText);

                    // Only ERROR_EXPANDING is handled, by hiding the progress started in
                    // expandPlaylist.
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and with playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread; with a connected service it also syncs the per-track play
         * states. The loops check isCancelled on every step, so the cancel in onStop stops them
         * between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (playlist != null && cacheService != null) {
                boolean storageAvailable;
                boolean networkAvailable;

                storageAvailable = CachePrefs.shouldKeepFiles();
                networkAvailable = CachePrefs.shouldDownloadQueued();
                if (audioService != null) {
                    boolean currentList;
                    AudioItem playingItem;
                    int count;

                    currentList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // playing item.
                    playingItem = currentList ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track;

                        track = playlist.getItem(i);
                        if (track != null) {
                            String uri;
                            boolean isPlayingTrack;

                            uri = track.uri;
                            isPlayingTrack = track.isSameAs(playingItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem;
                                CacheItem.CacheState state;

                                cacheItem = cacheService.getItem(uri);
                                // The downloaded flag is cleared when storage is unavailable or
                                // the cached file is no longer on disk.
                                if (cacheItem.downloaded && !(storageAvailable && cachedFileExists(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                // Queued downloads resume once the network is up, for downloadable
                                // non-live tracks only. PLAYING or STREAMING states left on tracks
                                // the service is not playing are reset to STOPPED.
                                state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentList || !isPlayingTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service plays on this list takes STREAMING, PLAYING or
                            // PAUSED from the service; a stopped service changes nothing here.
                            if (currentList && isPlayingTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count;

                    count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track;

                        track = playlist.getItem(i);
                        if (track != null) {
                            String uri;

                            uri = track.uri;
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && cachedFileExists(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The result tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed;

            changed = (Boolean) result;
            // Redraws only when something changed, the task was not cancelled and the list still
            // exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity inflates.
        setContentView(R.layout.audio_main);
    }

    /**
     * Returning to a stopped activity with an expandable playlist refreshes the ads and brings the
     * list up to date. An EXPANDED manager status triggers another expansion, and SAVED reloads
     * the file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            PlaylistStatus status;

            AdManager.resumeAds();

            status = Audio166289_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Maps the request code back to a ringtone type and runs setRingtone for the stored row when
     * the first result is granted; an empty result array counts as denied. The pending values are
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A toolbarColor of -1 leaves the control bar background alone, and any other value paints it.
     * textColor goes to applyToolbarTint, where -1 again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if ( toolbarColor != -1 ) {
            LinearLayout ll;

            this.toolbarColor = toolbarColor;

            ll = (LinearLayout)findViewById(R.id.music_controls);
            if ( ll != null ) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(textColor);
    }
}
