/*
 * Activity that lists an audio playlist and drives playback through a bound AudioService, with
 * AudioCacheService supplying per-track cache state. In onCreate the playlist is either built
 * straight from resource arrays or requested from the Audio166292_PlaylistManager service. That
 * service answers with broadcasts, and PlaylistManagerReceiver installs the list, reconciles it
 * with the list the AudioService already holds, and saves it. onStart binds both services and
 * registers three receivers, and onStop undoes each of these steps, so the service references are
 * only usable between those two calls. Shuffle and repeat modes live in a shared preferences file
 * and are copied into both the local and the service playlists. The context menu, the permission
 * flows and dialogs 2 and 3 handle ringtones, sharing, cache actions and track-info lookup.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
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

public class Audio166292 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean resumeEnabled = true;
    /**
     * Holds a track uri that isNewErrorHtml compares against. A live stream whose uri equals this
     * value skips the HTML lookup and gets empty stream info instead. It is saved and restored
     * under the bundle key "LastBad7Html". Being volatile, a write from any thread is seen by the
     * UI thread.
     */
    volatile String lastFailedHtml;
    /**
     * Holds the track whose details dialog 3 is fetching. It is saved as the "GettingTrackInfo"
     * parcelable so that a recreated activity can run the lookup again. showTrackInfo,
     * clearPendingTrack, onDestroy and a cancelled progress dialog reset it to null.
     */
    AudioItem pendingTrack;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService cacheService;
    /**
     * Set from the boolean that bindService returns in onStart and set again on connect. onStop
     * unbinds the cache connection only while this is true.
     */
    private boolean cacheBound;
    /**
     * -1 means the label resource has not been looked up yet. onCreate fills it once from
     * AppInfoHelper, and the share actions use it to build their fallback "listening to" text.
     */
    int labelResId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int swatchColor;
    /**
     * These flags gate which context-menu entries appear and whether onContextItemSelected acts on
     * them. The ringtone entry also needs hasTelephony to be true.
     */
    private boolean shareInMenu = true;
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Records whether the resource track list has to be expanded by the playlist manager. It
     * decides between loading and building in onCreate, whether onStop saves, and whether
     * onRestart reloads. It survives recreation under the key "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true when the framework asks for a non-configuration instance, meaning a recreation is
     * under way. Set false again in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * serviceBinding means bindService has been called but onServiceConnected has not yet run.
     * serviceBound means the connection is live. onStart checks both flags to avoid binding twice,
     * and onStop unbinds if either one is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Holds the ringtone action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, and
     * -1 for none. The same number is sent as the runtime-permission request code, so
     * onRequestPermissionsResult can map the answer back to the action.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position waiting on the permission flow, or -1 for none. It is always set and
     * cleared together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheControls cacheListener;
    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyColors(-1) in onCreate and the toolbar swatch callback
     * replace this starting value.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyColors derives it
     * from activeColor.
     */
    private int inactiveColor = -536870913;
    private int displayRotation = -1;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. It starts on the Paused state. Preparing, Playing and Stopped stop
     * it and force the label back to visible, so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means the next tick shows the opposite state. The first
                // tick hides the label, because the flag starts out false.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it binds to the main
     * looper. Work posted to it, such as the dialog steps in showTrackInfo and the track-info
     * fallbacks, therefore runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder, and the AudioService instance is read from its
            // service holder.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Brings the controls into line with the service before the playlist is reconciled. If
            // the service is playing another list, this disables the seek bar.
            updateSeekBar();
            // If playback is already paused when the activity binds, the time label starts
            // blinking at once instead of waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }
            // Reconciles the two lists. If the service has no list or an empty one, it receives
            // ours without auto-play. If it holds the same list, we adopt the service's instance
            // so that the current index and player state are shared, and the adapter is pointed at
            // that instance. Otherwise the service keeps playing its own list untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(serviceList);
                    }
                }
                // A refresh requested before the connection existed is carried out now, by playing
                // from the first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons are read back from preferences, because the modes may have changed while the
            // service was unbound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // Selects this activity's cache file before the refresh task reads cache entries.
            // Without it, the task would query whichever file was selected before.
            cacheService.selectFile("Audio166292_cache.dat");
            // A new task is started on every connect, because an AsyncTask can run only once.
            // onStop cancels it.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio166292.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Refreshes the seek bar and time label, then posts itself again after 1000 ms only while the
     * service reports playing. The loop therefore ends by itself on pause or stop, and
     * updateSeekBar starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekTo = audioService.getCurrentPosition();
                if (seekTo != -1) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormat.format(seekTo));
                } else {
                    seekBar.setProgress(seekTo);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Scroll offset of the details dialog. It is saved in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2. They are saved and restored so the
     * dialog can be rebuilt after recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open. Its OK button and cancel listener clear it, and onCreate uses
     * it to choose the maxAge passed to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;
    /**
     * The lookup running for dialog 3. It is cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Last text put in the title view. onSaveInstanceState saves it, and the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu then starts the spinner once the menu item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it true for
     * playlists that can be expanded.
     */
    private boolean refreshNeeded;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static entry points that reach private state of a given instance: showing the details
     * dialog, resetting its scroll, and clearing the lookup task or the pending track.
     */
    static void showStationInfo(Audio166292 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(Audio166292 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio166292 audio) {
        audio.trackInfoTask = null;
    }

    static void clearPendingTrack(Audio166292 audio) {
        audio.pendingTrack = null;
    }

    /**
     * Stores mode and position first, so the rationale dialog and onRequestPermissionsResult can
     * finish the action later. Without the storage permission it either explains and then asks, or
     * asks directly with mode as the request code, and then returns. With the permission it sets
     * the sound at once and clears the pending pair.
     */
    private void setRingtoneAfterPermission(int mode, int position) {
        this.pendingRequestCode = mode;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK sends the request using the stored code. Cancel and any other button
                        // fall through to clearing the pending pair, so a refused prompt leaves
                        // nothing waiting.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio166292.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mode);
                return;
            }
        }
        // Maps mode 1 to the ringtone type, 2 to notification and 3 to alarm. Any other mode only
        // clears the pending pair.
        switch (mode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.action.LOAD", null, this, Audio166292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166292_playlist.json");
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds share text from whichever of album, artist and year are non-empty, in that order. For
     * example, title "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)".
     * A remote track then gets a space and its uri appended. With no title, only the uri is used.
     */
    private String buildTrackDescription(AudioItem track) {
        String trackName = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = title + " (";
                    if (hasAlbum) {
                        trackName = trackName + album;
                        if (hasArtist) {
                            trackName = trackName + ", " + artist;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                } else {
                    trackName = title;
                }
                if (track.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = track.uri;
                }
            }
        }
        // An empty result stays empty and is not wrapped in listening_to, so callers can detect it
        // and fall back to the app label.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of NONE returns
     * false, and that false hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 on, writing system settings needs the user's explicit grant. Older releases
     * grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending action, then, on OK, opens the system screen for this package's
     * write-settings access with request code 50. onActivityResult checks the grant and runs
     * setRingtoneAfterPermission again with the stored pair.
     */
    private void promptWriteSettings(int mode, int position) {
        this.pendingRequestCode = mode;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev587431.app639036"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages. The one Toast is created lazily and its text is replaced on
     * each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, and reshuffles the service
     * list only when its order differs from ours. When the service holds our own instance, the
     * local shuffle has already changed it, so it is not shuffled a second time. The mode is
     * stored under "PLAYLIST_MODE" in a named preferences file, which is separate from the
     * activity's getPreferences store.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrder(this.playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after already
                // reads the new value.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service setter and directly on the local list, then stores it
     * under "REPEAT_MODE" in the same named preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument.
     * Dismissing the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and apply the inactive tint. SHUFFLE only
     * changes the tint and keeps the drawable that is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS take the active
     * tint, while OFF and unknown modes take the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The call with the SRC_IN mode on the next line replaces this filter, so the
                    // active tint is what stays.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The argument is whether the service is playing. Pause is shown only when that is true and
     * the service is on this playlist, otherwise Play is shown. For example, playing another
     * playlist shows Play here. The buttons are looked up lazily because onCreate may run before
     * they are inflated.
     */
    private void updatePlayPauseVisibility(boolean playPauseButtonsHidden) {
        boolean showPause;
        if (playPauseButtonsHidden && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri or one equal to lastFailedHtml, and true for any other uri.
     */
    private boolean isNewErrorHtml(String html) {
        if (html == null || html.equals(this.lastFailedHtml)) {
            return false;
        }
        return true;
    }

    /**
     * An argument of -1 means the color is taken from the text color of the toolbar theme, and any
     * other value is used as given. inactiveColor starts equal to the active color and is then
     * derived through ThemeUtils when a toolbar theme exists. The transport controls and time
     * labels get the active color, while the shuffle and repeat indicators get the inactive one
     * until their update methods run.
     */
    private void applyColors(int colorToolbarItems) {
        if (colorToolbarItems == -1) {
            int resIdToolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resIdToolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resIdToolbarTheme));
            }
        } else {
            this.activeColor = colorToolbarItems;
        }
        this.inactiveColor = this.activeColor;
        int resIdToolbarTheme2 = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (resIdToolbarTheme2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resIdToolbarTheme2), this.activeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView icon2 = (ImageView) findViewById(R.id.pause);
        if (icon2 != null) {
            icon2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        TextView text2 = (TextView) findViewById(R.id.time_current);
        if (text2 != null) {
            text2.setTextColor(this.activeColor);
        }
        ImageView icon3 = (ImageView) findViewById(R.id.prev);
        if (icon3 != null) {
            icon3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView icon4 = (ImageView) findViewById(R.id.next);
        if (icon4 != null) {
            icon4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView icon5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon5 != null) {
            icon5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView icon6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon6 != null) {
            icon6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text3 = (TextView) findViewById(R.id.time_total);
        if (text3 != null) {
            text3.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type, telephony present. Each failed check shows its own long
     * toast. When every check passes, SetRingtoneService receives the item, the playlist folder
     * and the type, and SetRingtoneReceiver gets its result.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean allowSettingRingtone = hasTelephony();
                    // Notification and alarm sounds are allowed without telephony. Only the
                    // ringtone type needs it.
                    if (allowSettingRingtone || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the lookup state right away, then posts the dialog work to the main-thread handler,
     * because this may be called from a lookup callback. When stream info is present, the song
     * title goes under the item title after two line separators, and the stream statistics are
     * joined line by line. A non-zero status reads as online.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog 3 before opening dialog 2, so that both are
                    // never shown at once.
                    Audio166292.this.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + getString(R.string.metadata_max_listeners, info.maxListeners) + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll because this is new content. Restoring an old offset would
                    // open the new text part-way down.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears the cached reference. It is
     * enabled only while the service is playing this playlist. Maximum and times come from the
     * service once it is prepared, and the progress loop starts if it is playing. In all other
     * cases the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled from the service only when the view has not been cached
                    // yet. playTrack clears the cache so that a newly started track updates the
                    // title here.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int value = this.audioService.getCurrentPosition();
                    if (value != -1) {
                        this.seekBar.setProgress(value);
                        setCurrentTime(TimeFormat.format(value));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Reacts only to user drags. The service is told to seek only when it is
                        // playing this list, but the label shows the dragged time in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes the playing state on, so the play and pause buttons follow the service
                // after every refresh.
                boolean playing = this.audioService.isPlaying();
                updatePlayPauseVisibility(playing);
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Only the ringtone, notification and alarm constants of RingtoneManager map to labels. Any
     * other value, including 3, throws IllegalArgumentException, so callers must pass one of those
     * three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist slot, not through the
     * intent, and it must be placed there before the SAVE request is started. The PLAYLIST_SAVED
     * reply is received but triggers nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.action.SAVE", null, this, Audio166292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166292_playlist.json");
        Audio166292_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Puts an empty playlist shell with this activity's id, current modes and owner class into the
     * manager's static slot. The intent then names the four resource arrays the manager fills it
     * from and asks it to save afterwards. The application context is used for the intent, and the
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166292_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio166292/playlist_639036_587431_166292";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio166292_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166292_track_files);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166292_track_titles);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166292_track_descriptions);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166292_track_types);
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166292_playlist.json");
        intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void setCurrentTime(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * Records the text in statusText even if the view is missing, so the text survives recreation
     * and the Stopped handler can still compare it.
     */
    private void setTrackTitle(String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * With no refresh menu item yet, only the deferred flag is set, and onCreateOptionsMenu starts
     * the spinner when it builds the menu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * True when the service's playlist is the same list as ours, whether or not anything is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist. It
     * then scrolls to the "listIndex" saved in the activity's own preferences. A pending refresh
     * plays track 0 when the service is stopped, or paused on a different list, so paused playback
     * of this same list is not restarted.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio166292));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean synced = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !synced)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible and the layout
     * manager returns -1. It also saves the player state name and the current index in the
     * activity's own preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The stored preference wins. Because the default string is OFF, the result is never null
     * while preferences are available, and the fallback chain below only runs without them.
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, reading "PLAYLIST_MODE" with SEQUENTIAL as the default. A
     * stored name must be a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev587431.app639036.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the local cursor, then reads the item through the adapter, so refreshList must already
     * have installed an adapter. Nothing further happens unless the item exists and the service
     * reference is set. The service receives our list with auto-play off and a play intent
     * carrying TRACK_INDEX. If the service is not bound, binding starts again and updateSeekBar
     * waits for the connection.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text of the
            // new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 has the same value as BIND_AUTO_CREATE. serviceBinding stops onStart from
                // binding a second time while this one is pending.
                bindService(intent, this.audioConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to this.playlist before calling, so the matches test
        // compares the service's list with newPlaylist itself. When they do not match and the
        // service's list is not the same list either, the method returns and leaves the service
        // alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri. If it is not found, or the service has no
                    // current item, the index is -1 and the new list's cursor stays unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem savedItem = this.audioService.getCurrentItem();
                        if (savedItem != null) {
                            index = newPlaylist.indexOf(savedItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(savedItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state onto the new list before the new list replaces
                // the one in the service.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Reached without the checks above when the service has no playlist, so the new list
            // is then installed directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        // The group id of each entry encodes the action and the item id carries the row position,
        // and onContextItemSelected decodes both. The info entry is added only when the track
        // exists, and a null track gets the generic header instead.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a click on a row the adapter no longer places, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Handles the playlist manager's replies to load, expand, save and error requests. Each
     * successful reply replaces this.playlist with the list the manager holds in its static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced. It is true only when the service
                // exists and either has no list or holds the same list as our old one, so a
                // service playing a different list keeps that list.
                boolean syncPlaylist = true;
                if (Audio166292.this.audioService == null || (Audio166292.this.audioService.getPlaylist() != null && !Audio166292.this.audioService.getPlaylist().isSameAs(Audio166292.this.playlist))) {
                    syncPlaylist = false;
                }
                // Modes are read from preferences and applied to the loaded list, so the user's
                // current settings override whatever modes the saved file held.
                Playlist.RepeatMode repeatMode = Audio166292.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio166292.this.getShuffleMode();
                Playlist playlist = Audio166292_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio166292.this.playlist = playlist;
                    Audio166292.this.playlist.repeatMode = repeatMode;
                    Audio166292.this.playlist.shuffleMode = shuffleMode;
                    Audio166292.this.syncServicePlaylist(Audio166292.this.playlist);
                    Audio166292.this.refreshList();
                    Audio166292.this.updateShuffleIcon(Audio166292.this.getShuffleMode());
                    Audio166292.this.updateRepeatIcon(Audio166292.this.getRepeatMode());
                    // The loaded list is saved again at once, so a later onRestart load sees it
                    // stored.
                    Audio166292.this.savePlaylist();
                    if (syncPlaylist) {
                        Audio166292.this.audioService.setPlaylist(Audio166292.this.playlist);
                        Audio166292.this.audioService.startPosition = 0;
                    }
                    Audio166292.this.updateSeekBar();
                    // Restarts the blinking time label when the service is paused on the list just
                    // loaded.
                    if (Audio166292.this.audioService != null && Audio166292.this.isPlayingThisPlaylist() && Audio166292.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio166292.this.blinker != null) {
                        Audio166292.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the playlist is rebuilt from resources through
                // expansion.
                Audio166292.this.expandPlaylist();
            } else if ("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded branch, except for saving. The manager was asked
                // to save after expanding, so this branch does not save again.
                boolean syncPlaylist2 = true;
                if (Audio166292.this.audioService == null || (Audio166292.this.audioService.getPlaylist() != null && !Audio166292.this.audioService.getPlaylist().isSameAs(Audio166292.this.playlist))) {
                    syncPlaylist2 = false;
                }
                Playlist.RepeatMode repeatMode2 = Audio166292.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio166292.this.getShuffleMode();
                Playlist playlist2 = Audio166292_PlaylistManager.getLoadedPlaylist();
                if (playlist2 != null) {
                    Audio166292.this.playlist = playlist2;
                    Audio166292.this.playlist.repeatMode = repeatMode2;
                    Audio166292.this.playlist.shuffleMode = shuffleMode2;
                    Audio166292.this.syncServicePlaylist(Audio166292.this.playlist);
                    Audio166292.this.refreshList();
                    Audio166292.this.updateShuffleIcon(Audio166292.this.getShuffleMode());
                    Audio166292.this.updateRepeatIcon(Audio166292.this.getRepeatMode());
                    if (syncPlaylist2) {
                        Audio166292.this.audioService.setPlaylist(Audio166292.this.playlist);
                        Audio166292.this.audioService.startPosition = 0;
                    }
                }
                // Hides the spinner even when the manager's slot held no playlist.
                Audio166292.this.hideRefreshSpinner();
            } else if (!"com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast whose STATUS extra names ERROR_EXPANDING changes
                // anything, by hiding the spinner. valueOf requires the extra to name a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio166292.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a worker thread and brings the cache service's per-track flags into
     * line with the files on disk and with what the AudioService is doing. It reads activity
     * fields directly from that thread, and the activity reference must be set before execute. The
     * result is a Boolean telling onPostExecute whether any entry changed and the list needs
     * redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio166292 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When shouldKeepFiles is true, a downloaded entry keeps its flag only if its file
                // still exists. In every other case the downloaded flag is cleared.
                boolean autoDelete = CachePrefs.shouldKeepFiles();
                boolean autoDownload = CachePrefs.shouldDownloadQueued();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item is used so that no track here
                    // compares as the one playing.
                    AudioItem trackPlaying = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = activity.playlist.size();
                    // The cancellation check is part of the loop condition, so onStop's
                    // cancel(true) stops the walk between tracks.
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackFilename2 = track.uri;
                            boolean sameTrack = track.isSameAs(trackPlaying);
                            if (activity.cacheService.contains(trackFilename2)) {
                                CacheItem item = activity.cacheService.getItem(trackFilename2);
                                if (item.downloaded) {
                                    boolean unmarkDownloaded = true;
                                    if (autoDelete && activity.cacheService != null && trackFilename2 != null && trackFilename2.length() > 0 && new File(activity.cacheService.getFilePath(trackFilename2)).exists()) {
                                        unmarkDownloaded = false;
                                    }
                                    if (unmarkDownloaded) {
                                        activity.cacheService.setDownloaded(trackFilename2, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // A QUEUED entry, when queued downloads are enabled, starts its
                                // download if the track can be downloaded and is not a live
                                // stream. Any other entry that claims PLAYING or STREAMING is
                                // reset to STOPPED unless it really is the current track of this
                                // list.
                                if (!autoDownload || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingThis || !sameTrack) {
                                            activity.cacheService.setStatus(trackFilename2, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri, false, false);
                                }
                            }
                            // Marks the service's current track as STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service leaves the entry as it is.
                            if (playingThis && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackFilename2, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(trackFilename2, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackFilename2, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the AudioService only the downloaded-flag check runs, because
                    // playback state cannot be known.
                    int nTracks2 = activity.playlist.size();
                    for (int i2 = 0; i2 < nTracks2 && !isCancelled(); i2++) {
                        AudioItem track2 = activity.playlist.getItem(i2);
                        if (track2 != null) {
                            String trackFilename = track2.uri;
                            if (activity.cacheService.contains(trackFilename) && activity.cacheService.getItem(trackFilename).downloaded) {
                                boolean unmarkDownloaded2 = true;
                                if (autoDelete && activity.cacheService != null && trackFilename != null && trackFilename.length() > 0 && new File(activity.cacheService.getFilePath(trackFilename)).exists()) {
                                    unmarkDownloaded2 = false;
                                }
                                if (unmarkDownloaded2) {
                                    activity.cacheService.setDownloaded(trackFilename, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changedObj) {
            Boolean changed = (Boolean) changedObj;
            // A cancelled task or an unchanged cache skips the full redraw.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
            String action = intent.getAction();
            if ("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.mivorio.dev587431.app639036.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Broadcasts are ignored entirely unless the service is on this playlist, so events for
     * another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and must name a PlaybackState constant,
                    // otherwise valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Paused shows Play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                                break;
                            }
                            break;
                        // Stopped resets progress and time, stops the blinking with the label left
                        // visible, and clears the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        // Preparing shows the new track's now-playing text and the Pause button,
                        // and resets progress to zero while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing calls updateSeekBar, which also restarts the once-per-second
                        // progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                    }
                    // Every state change redraws the rows so that per-track indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The service pushes the position directly, which covers seeks made while
                        // the progress loop is idle.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev587431.app639036.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. When the service is stopped and the
                    // title has already moved away from no_track, the new text is replaced by an
                    // empty title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev587431.app639036.broadcast.ERROR".equals(action)) {
                    // Errors take over the title line and are only shown when the ERROR_MESSAGE
                    // extra is present.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio166292_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the stub does not assign an id to the inflated root, so the root keeps
            // the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The recycler view is required. playTrack, onClick and the receivers use it without
        // checking it for null.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.labelResId == -1) {
            this.labelResId = AppInfoHelper.getLabelResId(this);
        }
        // Set when a track-info lookup was in progress before recreation, and read below when
        // choosing maxAge.
        boolean readyPlaylist = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                readyPlaylist = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        // If the manager is already loading or expanding, no second request is made. The broadcast
        // will arrive later, and only the expandable flag and the spinner are restored here.
        if (!Audio166292_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166292_track_types, R.array.Audio166292_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A normal start passes 86400000 ms, or 24 hours. A recreation with the details
                // dialog open or a lookup pending passes 0.
                long maxAge = 0;
                if (!this.showingTrackInfo && !readyPlaylist) {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built straight from the four resource arrays,
                // with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio166292/playlist_639036_587431_166292";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio166292_track_files, R.array.Audio166292_track_titles, R.array.Audio166292_track_descriptions, R.array.Audio166292_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start these flags are not restored from a bundle, so they are
                // computed here. A recreation keeps the restored values.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166292_track_types, R.array.Audio166292_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio166292_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyColors derive the colors from the toolbar theme until onToolbarSwatchReady
        // supplies real colors.
        applyColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished lookup so its callback does not post dialog work for an activity
        // that has been destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        // Cleared here, not in onServiceDisconnected, so the reference stays usable between an
        // unbind and the end of the activity.
        this.audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause, so refreshList can restore them
        // on the next start.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastFailedHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is open. Otherwise the
        // bundle has no "TrackInfoScrollY" key, and onCreate reads 0 in its place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a preference changed elsewhere takes
        // effect here.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding, since onStart runs again after every onStop.
        // Flag 1 has the same value as BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev587431.app639036.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            // Stores the result of bindService, so a bind that fails is not unbound in onStop.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and
        // resets the field, which keeps registrations paired one to one.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev587431.app639036.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setFilter = new IntentFilter("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.mivorio.dev587431.app639036.SetRingtoneService.ERROR");
            setFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, setFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev587431.app639036.Audio166292.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Runs before the service connects, so the seek bar starts disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding, so the
        // requests do not overlap.
        if (this.playlistExpandable && !Audio166292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the cache walk, because it reads services that are about to be unbound.
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Drops the cached views, so the next start looks them up again through updateSeekBar and
        // setTrackTitle.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int colorToolbarItems) {
        // -1 means no swatch colour, and only the control colours are applied in that case.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(colorToolbarItems);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads an expandable list when returning from the background. An EXPANDED status
        // expands again, and a SAVED status loads with the 24-hour maxAge.
        if (this.playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio166292_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from promptWriteSettings. If the grant came through, the stored
        // action runs again, and that call may still ask for the storage permission. Otherwise the
        // pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneAfterPermission and select the sound type. A
        // denied or empty result does nothing. The pending pair is cleared afterwards in every
        // case, including unknown codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                handled = true;
                // Uses the service's now-playing text when the service is prepared, adding the uri
                // for a remote item. Otherwise it builds text from the playlist's current track.
                // If both are empty, it falls back to "listening to" plus the app label.
                String description = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfoHelper.getLabel(this, this.labelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            // The shuffle items leave handled false, so the superclass also receives the selection
            // after the mode has been applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists. Without one, handled stays
                // false and the superclass receives the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.refresh:
                handled = true;
                // Saves the scroll position before a manual expansion, so refreshList can scroll
                // back to it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                break;
        }
        return !handled ? super.onOptionsItemSelected(item) : handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details in a newly inflated view, and either way of closing it
        // clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancellation
        // stops the lookup and removes the dialog, so it is created fresh next time.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show. Each optional section, meaning heading, divider and
        // text, is shown only when its string is non-empty and hidden completely otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            // Scrolling earlier could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio166292.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup. A live stream uses the HTML task, unless its
            // uri equals lastFailedHtml, in which case empty stream info is shown. An asset is
            // read through its file descriptor, inside the playlist folder when one is set. Any
            // other track uses the remote task.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingTrack = item;
                        Audio166292TrackLookupListener onTaskCompleted = new Audio166292TrackLookupListener(this, item);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(onTaskCompleted);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrack = item;
                    Audio166292TrackInfoLoadedCallback trackInfoCallback = new Audio166292TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio166292TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio166292TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with an icon. The refresh item is kept only when
        // refreshNeeded is set, and a spinner requested earlier is started now that the item
        // exists.
        if (this.shareInMenu) {
            MenuItem mi2 = menu.findItem(R.id.share);
            if (mi2 != null) {
                mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi2 != null) {
                    mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi2.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes stored in preferences, so the menu
        // reflects changes made with the toolbar buttons.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu modeMenu = mi.getSubMenu();
            if (modeMenu != null) {
                MenuItem mi2 = modeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu2 = item.getSubMenu();
            if (modeMenu2 != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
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
                MenuItem mi22 = modeMenu2.findItem(itemId);
                if (mi22 != null) {
                    mi22.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        // The item id carries the row position set in onCreateTrackMenu. -1 marks an item that did
        // not come from a track row, and it goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The ringtone, notification and alarm groups first check the write-settings grant and
            // prompt if it is missing. After that, setRingtoneAfterPermission handles the storage
            // permission.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, trackIndex);
                    } else {
                        promptWriteSettings(1, trackIndex);
                    }
                }
                handled = true;
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, trackIndex);
                    } else {
                        promptWriteSettings(2, trackIndex);
                    }
                }
                handled = true;
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, trackIndex);
                    } else {
                        promptWriteSettings(3, trackIndex);
                    }
                }
                handled = true;
                break;
            // Shares the track's description, or the app label fallback when the description is
            // empty. A missing playlist or track shows an error toast instead.
            case 4:
                handled = true;
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem track2 = this.playlist.getItem(trackIndex);
                        if (track2 != null) {
                            String trackName = buildTrackDescription(track2);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppInfoHelper.getLabel(this, this.labelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Stores the track and shows dialog 3, and onPrepareDialog then starts the matching
            // lookup.
            case 6:
                handled = true;
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-live track, with auto-play on and off
            // respectively. They call the bound cache service directly, or start the cache service
            // with a DOWNLOAD intent when it is not bound.
            case 11:
                if (this.playlist != null) {
                    AudioItem track3 = this.playlist.getItem(trackIndex);
                    if (track3 != null && track3.isDownloadable() && !track3.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track3.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", track3.uri);
                            downloadIntent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track4 = this.playlist.getItem(trackIndex);
                    if (track4 != null && track4.isDownloadable() && !track4.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track4.uri, false, false);
                        } else {
                            Intent downloadIntent2 = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", track4.uri);
                            downloadIntent2.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", false);
                            startService(downloadIntent2);
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                handled = true;
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track5 = this.playlist.getItem(trackIndex);
                    if (track5 != null) {
                        this.cacheService.cancelDownload(track5.uri);
                        break;
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                handled = true;
                break;
            case 15:
                playTrack(trackIndex);
                handled = true;
                break;
            // Pause and stop act only when the service is on this list and the row is the current
            // track, so a menu on another row cannot stop unrelated playback.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Resets playback progress. The current track also seeks to 0 in the service, and in
            // both cases the cached progress for the uri goes back to 0 and the rows are redrawn.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshList = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        refreshList = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent to the
            // cache service when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem track6 = this.playlist.getItem(trackIndex);
                    if (track6 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFromCache(track6.uri);
                        } else {
                            Intent downloadIntent3 = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent3.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", track6.uri);
                            startService(downloadIntent3);
                        }
                    }
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Prev and next go through the service when it is on this list. Otherwise they only
            // move the local cursor and redraw the rows, and with no playlist they show an error
            // toast.
            switch (v.getId()) {
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent2 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent2);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Play hands the service our list and starts the current index, or index 0 when
                // there is no playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent3 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent3.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent3.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
                        startService(intent3);
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // Toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current
                // state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
