/*
 * Playlist screen with player controls that drives a bound AudioService and shows cache state from
 * a bound AudioCacheService. The playlist is built from resource arrays or, when expandable,
 * loaded or expanded by Audio166293_PlaylistManager. That service returns its result through a
 * static slot and a broadcast, and PlaylistManagerReceiver adopts the list and syncs it into the
 * playback service. Track info is a two-dialog flow: the context menu stores pendingItem and opens
 * the wait dialog, onPrepareDialog starts a fetch task, and its callback fills the trackInfo
 * fields and opens the info dialog. Services and receivers are bound in onStart and released in
 * onStop; shuffle and repeat modes persist in shared preferences.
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

/**
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener.
 */
public class Audio166293 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean sFirstRun = true;
	/**
	 * -1 means the label resource id is not yet known; onCreate fills it, and
	 * AppInfoHelper.getLabel falls back to the loaded label when the id is 0.
	 */
	int appInfoId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * On connect, the screen and the service are brought to one shared list. If the service
	 * already holds a non-empty list that isSameAs the local one, the screen adopts the service's
	 * object so both see one current index and state. If the service holds nothing, it receives
	 * the local list. A different non-empty list is left alone. Autoplay is switched off in both
	 * cases, so binding alone never starts playback.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service makes the elapsed-time label blink, as it does after a Paused
			// broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();
				if (svcList != null && svcList.size() != 0) {
					if (playlist.isSameAs(svcList)) {
						playlist = svcList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending reattach starts track 0 once, then the flag is cleared so a later
				// reconnect does not restart playback.
				if (needsReattach) {
					playTrack(0);
					needsReattach = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, so later calls still
			// reach the old object.
			serviceBound = false;
		}
	};
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * On connect, the cache service is pointed at this screen's cache file, and then
	 * CheckCacheTask runs to bring the cache entries in line with the playlist and the playback
	 * state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.selectFile("Audio166293_cache.dat");
			cacheCheckTask = new CheckCacheTask();
			cacheCheckTask.activity = Audio166293.this;
			cacheCheckTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheControls = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TrackInfoTask loadTask;
	private CheckCacheTask cacheCheckTask;
	private CacheControls cacheControls;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private Toast toast = null;
	/**
	 * Both tints keep this start value until applyColors replaces them with theme or toolbar
	 * colors.
	 */
	private int accentColor = -536870913;
	private int neutralColor = -536870913;
	/**
	 * These flags decide which context-menu entries onCreateTrackMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private View trackInfoView;
	private static final int WAIT_FOR_TRACK_INFO_DIALOG = 3;
	/**
	 * The trackInfo fields hold what the info dialog shows. They are filled by setTrackInfo or the
	 * callback classes and read by onPrepareDialog. onSaveInstanceState stores them, so the dialog
	 * can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackTitleText;
	String trackAlbumText;
	String trackArtistText;
	String trackYearText;
	String trackShoutcastText;
	String trackDescriptionText;
	/**
	 * The item whose info is being fetched while the wait dialog is up; null otherwise. It is
	 * saved as a parcelable, and when it is present on restore, onCreate asks the playlist load
	 * for a maximum age of 0.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * A live stream whose uri equals this value skips the HTML lookup in onPrepareDialog and shows
	 * empty station info instead; the value is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager; such a list is saved in onStop and
	 * reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needsReattach;
	private boolean retained;
	private boolean blinkVisible = false;
	/**
	 * The last text given to setTrackTitle, saved and restored so the title survives recreation
	 * and Stopped broadcasts can compare against it.
	 */
	private String statusText;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu sees
	 * it and shows the spinner then.
	 */
	private boolean progressWhenReady;
	private static final String LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Whether the refresh menu entry is kept; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Together with pendingTrackIndex, this holds a ringtone, notification or alarm request across
	 * the permission dialogs and the settings screen. -1 means nothing is pending, and every
	 * outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * The file and keys where setShuffleMode and setRepeatMode store enum names that
	 * currentShuffleMode and currentRepeatMode read back.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev587431.app639036.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * Codes 1 to 3 name the kind of sound to set, both for permission requests and in
	 * checkStoragePermission; 50 marks the return from the system write-settings screen.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_SOUND_REQUEST = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Each tick flips the elapsed-time label. blinkVisible starts false, so the first tick hides
	 * the label and the next one shows it again. stopBlinking ends the cycle and forces the label
	 * visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and elapsed-time label to the service position, then reschedules itself
	 * every 1000 ms only while the service reports playing. After a pause or stop the chain
	 * therefore ends on its own. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Entry point for the track info callback classes.
	static void showStationInfo(Audio166293 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	// For the track info callbacks: the finished task is cleared,
	static void clearTrackInfoTask(Audio166293 audio) {
		audio.loadTask = null;
	}

	// the dialog opens at its top,
	static void resetTrackInfoScroll(Audio166293 audio) {
		audio.trackInfoScrollY = 0;
	}

	// and no item waits for its info any more.
	static void clearPendingTrack(Audio166293 audio) {
		audio.pendingItem = null;
	}

	/**
	 * Builds the sharing text for an item. The title comes first, then the non-empty artist, album
	 * and year in brackets, joined by ", ". For example, title "Song", artist "A" and year "1999"
	 * with no album give "Song (A, 1999)", and a remote item then gets " " plus its uri. A null or
	 * empty title falls back to the uri alone, and with no uri the result is the empty string.
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if (item != null) {
			s = item.title;
			if (s != null && s.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					s += " (";
					if (haveArtist) {
						s += artist;
						if (haveAlbum) {
							s += ", " + album;
						}
						if (haveYear) {
							s += ", " + year;
						}
					} else {
						if (haveAlbum) {
							s += album;
							if (haveYear) {
								s += ", " + year;
							}
						} else {
							if (haveYear) {
								s += year;
							}
						}
					}
					s += ")";
				}
				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				} else {
					s = "";
				}
			}
		}
		// Only non-empty text is wrapped in the listening_to string. Callers test for length 0 to
		// choose their own fallback text.
		return s.length() > 0 ? getString(R.string.listening_to, s) : s;
	}

	/**
	 * Stores the request and then checks storage permission. If the permission is missing, either
	 * a rationale dialog appears whose OK button requests it, or it is requested at once; the
	 * answer arrives in onRequestPermissionsResult. If the permission is already granted, the
	 * sound is set immediately and the pending request cleared.
	 */
	private void checkStoragePermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The listener runs later, so it reads the request code from the
								// field set on entry rather than from the parameter.
								ActivityCompat.requestPermissions(Audio166293.this, new String[] {
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Maps request codes 1, 2 and 3 to the RingtoneManager types. Any other code sets
			// nothing but still clears the pending request.
			switch (requestCode) {
				case SET_RINGTONE_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				case SET_NOTIFICATION_SOUND_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case SET_ALARM_SOUND_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one starts expandPlaylist.
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.action.LOAD", null, this, Audio166293_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166293_playlist.json");
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a stream. With station info, the title becomes the item title,
	 * two line separators and the song title, for example "Radio" + "\n\n" + "Song". The stream
	 * text is five lines: status, listeners, peak, maximum and bitrate. Artist, album and year are
	 * always cleared, and the description comes from the item.
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The test against ShoutcastInfo.empty() compares references, so only that shared
		// instance, which onPrepareDialog passes for a skipped lookup, counts as no info.
		if (info != null && info != ShoutcastInfo.empty()) {
			String property = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackTitleText = item.title + property + property + info.getSongTitle();
			} else {
				trackTitleText = item.title;
			}
			// A status of 0 reads as offline; any other value reads as online.
			trackShoutcastText = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(property)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(property)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(property)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(property)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackTitleText = item.title;
			trackShoutcastText = "";
		}
		trackArtistText = "";
		trackAlbumText = "";
		trackYearText = "";
		trackDescriptionText = item.description;
	}

	/**
	 * Clears the task and pending item at once on the calling thread. The dialog work is posted to
	 * the handler, so it runs on the main thread after the current callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The wait dialog is removed before the info dialog opens, so only one of them
					// is on screen.
					removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml; a null url counts as not new, so
	 * that stream gets no lookup.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Checks whether the cache service's path for the uri exists on disk. It is false while the
	 * cache service is unbound or the uri is empty. CheckCacheTask calls it from its background
	 * thread.
	 */
	private boolean isCached(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * One Toast object is reused, so quick repeated toggles replace its text instead of queueing
	 * new toasts; null or empty messages are ignored.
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
	 * Shuffle tints the icon with the accent colour; sequential or any other mode restores the
	 * icon and tints it neutral.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, shuffling when the mode is
	 * SHUFFLE. The service's list is shuffled again only when hasSameOrder is false against the
	 * local list, and always when there is no local list. The mode is then written to preferences,
	 * and the indicator and toast follow.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcList = null;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		}
		if (svcList != null) {
			svcList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!svcList.hasSameOrder(playlist)) {
						svcList.shuffle();
					}
				} else {
					svcList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so currentShuffleMode reads the new value right after this
		// returns.
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ALL_TRACKS shows the repeat icon in the accent colour, ONE_TRACK shows the repeat-one icon
	 * in the accent colour, and OFF or any other mode shows the repeat icon in the neutral colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				case OFF:
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the local list, updates the indicator, stores the enum
	 * name in preferences and shows the optional toast; each part is skipped when its target is
	 * null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed and a
	 * request is pending, the storage check is run again with that request. Otherwise the request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (REQUEST_MANAGE_WRITE_SETTINGS == requestCode) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button id it
	 * receives.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Pause shows only when the caller says playing and this screen's list is the service's list;
	 * otherwise play shows. A service playing another screen's list therefore leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean show = (isPlaying && isPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the request and asks the user to grant write-settings. OK opens the system settings
	 * screen for this package with request code 50, and onActivityResult continues from there.
	 * Cancel, dismissal or any other button drops the request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev587431.app639036"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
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
	 * Hands a freshly loaded list to the service while keeping its position. The field playlist
	 * here is already newList, because PlaylistManagerReceiver sets it before calling. If the
	 * service's list does not match it, the service keeps a list that is not isSameAs newList.
	 * Otherwise the service's current track is located in newList and made current. newList then
	 * takes the service's playback state and replaces the service's list.
	 */
	private void syncServicePlaylist(final Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newList)) {
						return;
					}
					// The service's own index is kept only when the item at that index is the item
					// it is actually playing. Otherwise newList is searched by item and then by
					// uri, and -1 means not found.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in newList leaves its current index unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Sets the accent and neutral tints and applies them to the controls. The value -1 means the
	 * accent is taken from the text colour of the toolbar theme; any other value is the accent
	 * itself. Neutral starts equal to the accent and becomes the theme's inactive variant when a
	 * toolbar theme exists. Play, pause, prev, next, title and time labels get the accent; shuffle
	 * and repeat get the neutral tint.
	 */
	private void applyColors(final int color) {
		if (color == -1) {
			final int themeId = ThemeUtils.getAttrResId(Audio166293.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio166293.this, themeId));
			}
		} else {
			accentColor = color;
		}
		neutralColor = accentColor;
		final int theme_id = ThemeUtils.getAttrResId(Audio166293.this, R.attr.toolbar_theme);
		if (theme_id != 0) {
			neutralColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio166293.this, theme_id), accentColor);
		}
		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(accentColor);
		}
		final ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(neutralColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(accentColor);
		}
	}

	/**
	 * Starts SetRingtoneService for the track at index only when external storage is mounted, the
	 * index is valid, the track is not a live stream, and, for a ringtone, the device has
	 * telephony. Each refusal shows a long toast naming the problem.
	 */
	private void setAsSound(final int index, final int type) {
		String media_state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(media_state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes index the current track and, when the adapter has an item there, hands the list to the
	 * service with autoplay off and sends its play action with the index. Binds first if not yet
	 * bound, otherwise refreshes the seek bar. Nothing happens while audioService is still null.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", index);
				startService(intent);
				// updateSeekBar writes the now-playing text only while titleView is null, so
				// clearing it here makes the next prepared update refresh the title.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(final int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
			break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Keeps the text in statusText for saving and for the Stopped checks in AudioServiceReceiver.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current list. It scrolls to the row
	 * saved by saveListState in the activity's own preferences file, which is separate from
	 * PREFERENCES_NAME. A pending reattach starts track 0 when the service is stopped, or paused
	 * on another list, and is then cleared.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Audio166293.this, Audio166293.this, Audio166293.this, playlist, R.layout.audio_list_row_audio166293));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsReattach && playlist != null && audioService != null) {
				boolean sameLists = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameLists)) {
					playTrack(0);
				}
				needsReattach = false;
			}
		}
	}

	/**
	 * The stored enum name wins, with OFF when nothing is stored; valueOf throws for a stored name
	 * that is not a constant. The list, then the service, are consulted only when no mode was read
	 * from preferences.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as currentRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Starts a full rebuild of the list from the resource arrays. A shell playlist with id, stored
	 * modes and owner class is put into the manager's static slot before the EXPAND service is
	 * started, and the result is saved after expanding. The refresh spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166293_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio166293/playlist_639036_587431_166293";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio166293_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166293_track_files);
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166293_track_titles);
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166293_track_descriptions);
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166293_track_types);
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166293_playlist.json");
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the list's player state and current
	 * index. The row is what refreshList scrolls back to. Nothing is written before the layout
	 * manager exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when this screen's list isSameAs the service's list, whether or not audio is sounding.
	 * Much of the screen uses it to mean that this screen owns playback.
	 */
	private boolean isPlaying() {
		boolean isPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		return isPlaying;
	}

	/**
	 * Below Android M the write-settings permission is not separate, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean retval = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retval = Settings.System.canWrite(this);
		}
		return retval;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	/**
	 * Puts an indeterminate progress view in place of the refresh action. Before the menu exists,
	 * it only sets progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores the refresh action and cancels any spinner still waiting for the menu.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on every call, because onStop drops the reference. The bar is
	 * enabled only while this screen owns playback. When the service is prepared, the bar takes
	 * the duration as its maximum, the elapsed and total labels are set (-1 shows "0:00"), and the
	 * updater starts while playing. The listener passes only user drags to seekTo, and only while
	 * this screen owns playback.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaying()){
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The play and pause buttons follow the service's own playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The current list goes into the manager's static slot before the SAVE service starts.
	 * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.action.SAVE", null, this, Audio166293_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.FILENAME", "Audio166293_playlist.json");
		Audio166293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	/**
	 * Negative positions, such as an adapter's NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
		}
	}

	/**
	 * Group ids serve as action codes: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4 share.
	 * The item id carries the track index back to onContextItemSelected. The ringtone entry also
	 * requires a phone, and an invalid index adds no entries.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled){
				if (hasPhone()){
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled){
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled){
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled){
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the id of the clicked view. Play hands the local list to the service and plays
	 * its current index, or 0 without a list. Pause and stop send the service's actions. Prev and
	 * next go to the service while this screen owns playback; otherwise they only move the local
	 * selection and redraw the list, without playing.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev587431.app639036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					} else {
						if (id == R.id.prev) {
							if (isPlaying()){
								startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
							} else {
								if (playlist != null) {
									playlist.previous();
									final RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.next) {
								if (isPlaying()) {
										startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
								} else {
									if (playlist != null) {
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										final RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat
									// cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
									final Playlist.ShuffleMode smode = currentShuffleMode();
									if (smode == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										final Playlist.RepeatMode rmode = currentRepeatMode();
										switch (rmode) {
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;
											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The item id is the track index, and -1 passes the item to super. Groups 1 to 3 set a sound,
	 * 4 shares, 6 opens track info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16
	 * pauses, 17 stops, 18 rewinds, and 19 deletes from cache. Unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean superRetval = false;
		int index = item.getItemId();
		boolean consumed = false;
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Write-settings access is secured first, and only then is storage
						// permission checked; either path may end in a dialog instead of an
						// immediate result.
						if (canWriteSettings()) {
							checkStoragePermission(SET_RINGTONE_REQUEST, index);
						} else {
							requestWriteSettings(SET_RINGTONE_REQUEST, index);
						}
					}
					consumed = true;
				break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(SET_NOTIFICATION_SOUND_REQUEST, index);
						} else {
							requestWriteSettings(SET_NOTIFICATION_SOUND_REQUEST, index);
						}
					}
					consumed = true;
				break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(SET_ALARM_SOUND_REQUEST, index);
						} else {
							requestWriteSettings(SET_ALARM_SOUND_REQUEST, index);
						}
					}
					consumed = true;
				break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String message = describeItem(trackItem);
								if (message.length() == 0) {
									// An item that describes to nothing is shared as listening to
									// the app's label.
									message = getString(R.string.listening_to, AppInfoHelper.getLabel(this, appInfoId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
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
					consumed = true;
				break;
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							final boolean mediaPlayerIsActive = (trackItem.type.isLiveStream());
							// onPrepareDialog reads pendingItem to choose the fetch task, so it
							// must be set before showDialog; if it is null there, the error toast
							// is shown instead.
							pendingItem = trackItem;
							showDialog(WAIT_FOR_TRACK_INFO_DIALOG);
						}
					}
					consumed = true;
				break;
				case 11:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (cacheService != null) {
								// The bound cache service is called directly. Without it, a
								// DOWNLOAD intent with the same uri and autoplay flag starts the
								// service. Live streams and items that are not downloadable are
								// skipped.
								cacheService.download(trackItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					consumed = true;
				break;
				case 12:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					consumed = true;
				break;
				case 13:
					if (playlist != null && cacheService != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					consumed = true;
				break;
				case 14:
					playTrack(index);
					consumed = true;
				break;
				case 15:
					playTrack(index);
					consumed = true;
				break;
				case 16:
					// Pause and stop act only on the track that is current in the list this screen
					// shares with the service; any other track is left alone.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					consumed = true;
				break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					consumed = true;
				break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean doRefresh = false;
						// For the current track of the shared list, the service seeks to 0 and the
						// cached progress is reset. For other tracks only the cached progress is
						// reset, which needs the bound cache service. The list is redrawn only if
						// something was reset.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							doRefresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								doRefresh = true;
							}
						}
						if (doRefresh) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					consumed = true;
				break;
				case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteFromCache(trackItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev587431.app639036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					consumed = true;
				break;
				default:
					superRetval = super.onContextItemSelected(item);
				break;
			}
		} else {
			superRetval = super.onContextItemSelected(item);
		}
		// Reports handled when this method consumed the item or super did.
		return (consumed || superRetval);
	}

	/**
	 * Ignores every broadcast while this screen does not own playback, so another screen's player
	 * leaves these controls untouched. STATE_CHANGED updates buttons, blinking and seek bar for
	 * the new state, then redraws the list. POSITION_CHANGED moves the bar,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaying()) {
				if ("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.STATE");
					intent.getIntExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
					// A missing or unknown state string makes valueOf throw here.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
						break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop, the title is cleared unless it already shows the no-track
							// text.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
						break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
						break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
						break;
						default:
						break;
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					if ("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED".equals(action)) {
						if (seekBar != null) {
							int progress = intent.getIntExtra("com.mivorio.dev587431.app639036.extra.SEEK_POSITION", 0);
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					} else {
						if ("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							String text = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.NOW_PLAYING_TEXT");
							// Empty text is replaced by the no-track string. Non-empty text
							// arriving while stopped is blanked, unless the title shows the
							// no-track text.
							if (text == null || text.length() == 0) {
								text = getString(R.string.no_track);
							} else {
								if (audioService != null) {
									if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
										if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
											text = "";
										}
									}
								}
							}
							setTrackTitle(text);
						} else {
							// Only ERROR broadcasts get past this test; TRACK_CHANGED is
							// registered in onStart but changes nothing here.
							if (!"com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED".equals(action)
									&& "com.mivorio.dev587431.app639036.broadcast.ERROR".equals(action)) {
								final String message = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE");
								if (message != null) {
									setTrackTitle(message);
								}
							}
						}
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

	/**
	 * Background pass that brings cache entries in line with the playlist. A downloaded flag is
	 * cleared unless kept files are allowed and the file exists. QUEUED entries start downloading
	 * when queued downloads are enabled. Entries marked playing or streaming that are not the
	 * current track become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. It
	 * returns whether anything changed and stops early once cancelled.
	 */
	final class CheckCacheTask extends AsyncTask<Object, Object, Object> {
		Audio166293 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keep = CachePrefs.shouldKeepFiles();
				boolean download = CachePrefs.shouldDownloadQueued();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (sameList) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, the empty item is the current item,
						// so no track here matches it as current.
						currentItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean sameTrack = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag survives only when the keep-files
									// preference is on and the cached file still exists.
									final boolean foundItem = (keep && activity.isCached(uri));
									if (!foundItem) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								final CacheItem.CacheState cstatus = cacheItem.state;
								if (download && cstatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else {
									// Playing and streaming marks are reset for every entry that
									// is not the current track of this screen's list.
									if ((cstatus == CacheItem.CacheState.PLAYING || cstatus == CacheItem.CacheState.STREAMING) && (!sameList || !sameTrack)) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (sameList && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without the playback service, only the downloaded flags are checked.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(keep && activity.isCached(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			// A cancelled run, for example one cancelled by onStop, changes nothing on screen;
			// otherwise the list is redrawn only when an entry changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The info dialog inflates audio_track_info and keeps the view in trackInfoView for
	 * onPrepareDialog and for saving the scroll position. OK or cancel clears showingTrackInfo, so
	 * a recreated screen does not reopen it. The wait dialog is indeterminate, and cancelling it
	 * stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
			final LayoutInflater inflater = LayoutInflater.from(Audio166293.this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio166293.this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			break;
			case WAIT_FOR_TRACK_INFO_DIALOG:
			final ProgressDialog waitDialog = new ProgressDialog(Audio166293.this);
			dialog = waitDialog;
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling acts only while a task runs; the task is cancelled, the pending
					// item dropped, and the managed dialog discarded.
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingItem = null;
						removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
			default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the control bar stub, wires the buttons and sets up the list. It restores any saved
	 * dialog and menu state. The list is either built at once from resource arrays or requested
	 * from the playlist manager; then the banner ad loads and the theme colours apply.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio166293_activity_title);
		final ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			playerStub.setInflatedId(View.NO_ID);
			final View playerView = playerStub.inflate();
			if (playerView == null) {
				playerStub.setVisibility(View.GONE);
			}
		}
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appInfoId == -1) {
			appInfoId = AppInfoHelper.getLabelResId(this);
		}
		boolean hasAlreadyGotTrackInfo = false;
		if (savedInstanceState != null) {
			final Bundle state = savedInstanceState;
			showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = state.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem) state.getParcelable(GETTING_TRACK_INFO);
			// True when a fetch was in progress or the info dialog was open before recreation.
			hasAlreadyGotTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackTitleText = state.getString(TRACK_INFO_TITLE);
			trackAlbumText = state.getString(TRACK_INFO_ALBUM);
			trackArtistText = state.getString(TRACK_INFO_ARTIST);
			trackYearText = state.getString(TRACK_INFO_YEAR);
			trackShoutcastText = state.getString(TRACK_INFO_SHOUTCAST);
			trackDescriptionText = state.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = state.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = state.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		needsReattach = false;
		// When the manager is idle, an expandable list is loaded from its file, with a maximum age
		// of 0 if track info was open or pending and 86400000 otherwise. A fixed list is built
		// here from the four resource arrays, with the stored modes.
		if (!Audio166293_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio166293_track_types, R.array.Audio166293_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad((showingTrackInfo || hasAlreadyGotTrackInfo) ? 0 : 86400000);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio166293/playlist_639036_587431_166293";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio166293_track_files, R.array.Audio166293_track_titles, R.array.Audio166293_track_descriptions, R.array.Audio166293_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the list. The expandable flag
			// is recomputed only on a fresh start, and the spinner is shown when an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio166293_track_types, R.array.Audio166293_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio166293_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(Audio166293.this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the accent come from the toolbar theme; onToolbarSwatchReady may recolour
		// later.
		applyColors(-1);
	}

	/**
	 * The share entry is pinned to the action bar with its icon, or removed. The refresh entry is
	 * kept only when needRefreshAction is set, and a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running fetch and drops the pending item and the service reference, so late
	 * callbacks find nothing to act on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Share uses the service's now-playing text plus a remote uri when the service is prepared,
	 * otherwise the description of the local current item, and finally the app label. Refresh
	 * saves the list position and then expands. The shuffle entries still fall through to super,
	 * and the repeat entries are handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doSuper = true;
		switch (item.getItemId()) {
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += currentItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem trackItem = playlist.getCurrentItem();
							message = describeItem(trackItem);
						}
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfoHelper.getLabel(this, appInfoId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				doSuper = false;
			break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				doSuper = false;
			break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				doSuper = false;
			break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					doSuper = false;
				}
			break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					doSuper = false;
				}
			break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					doSuper = false;
				}
			break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				doSuper = false;
			break;
		}
		boolean superOK = false;
		if (doSuper) {
			superOK = super.onOptionsItemSelected(item);
		}
		// True when handled here; otherwise whatever super returned.
		return (!doSuper || superOK);
	}

	/**
	 * Saves the list position so refreshList can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retained = false;
	}

	/**
	 * For the info dialog, the title gets a placeholder when it is empty. Artist, album, year,
	 * stream and description each show their heading, divider and text only when the text is
	 * non-empty. For the wait dialog, a fetch starts that matches the pending item's type.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final TextView titleTextView;
		TextView artistTextView;
		View artistHeadingView;
		View artistLineView;
		TextView albumTextView;
		View albumHeadingView;
		View albumLineView;
		TextView yearTextView;
		View yearHeadingView;
		View yearLineView;
		TextView shoutcastTextView;
		View shoutcastHeadingView;
		View shoutcastLineView;
		TextView descriptionTextView;
		View descriptionHeadingView;
		View descriptionLineView;
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackTitleText != null && trackTitleText.length() > 0) {
							titleTextView.setText(trackTitleText);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					artistLineView = trackInfoView.findViewById(R.id.artist_line);
					artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtistText != null && trackArtistText.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtistText);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					albumLineView = trackInfoView.findViewById(R.id.album_line);
					albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbumText != null && trackAlbumText.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbumText);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					yearLineView = trackInfoView.findViewById(R.id.year_line);
					yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYearText != null && trackYearText.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYearText);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcastText != null && trackShoutcastText.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcastText);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescriptionText != null && trackDescriptionText.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescriptionText);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the description is laid out;
							// the saved offset is restored only when a description is shown.
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public final void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else {
			// A live stream gets an HTML station lookup, unless its uri equals lastBadHtml, in
			// which case empty station info is shown at once. An asset is read with AssetInfoTask,
			// and any other item with RemoteTrackInfoTask. A missing pending item posts the error
			// toast instead.
			if (id == WAIT_FOR_TRACK_INFO_DIALOG) {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							Audio166293TrackLookupListener callbacks = new Audio166293TrackLookupListener(this, item);
							HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callbacks);
							loadTask = htmlTask;
							htmlTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						Audio166293TrackInfoLoadedCallback callbacks = new Audio166293TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(callbacks);
							loadTask = assetTask;
							try {
								String relpath = item.uri;
								// A non-empty playlist folder is prefixed, so folder "music" and
								// uri "a.mp3" open "music/a.mp3"; a null or empty folder uses the
								// uri as is.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									relpath = playlist.folder + "/" + relpath;
								}
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(relpath)});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio166293TrackInfoFallbackTask(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callbacks);
							loadTask = remoteTask;
							remoteTask.execute(new String[] {item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio166293TrackInfoErrorTask(this));
					}
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
	 * repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int selectedResId = -1;
				final Playlist.RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode) {
					case OFF:
						selectedResId = R.id.repeat_mode_off;
					break;
					case ALL_TRACKS:
						selectedResId = R.id.repeat_mode_all;
					break;
					case ONE_TRACK:
						selectedResId = R.id.repeat_mode_single;
					break;
					default:
						selectedResId = R.id.repeat_mode_off;
					break;
				}
				item = submenu.findItem(selectedResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result counts. A grant sets the sound for pendingTrackIndex, and the
	 * pending request is cleared on every outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case SET_NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			case SET_ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists, it resumes ads and follows the manager's stored status: EXPANDED
	 * starts a new expansion, SAVED reloads with a maximum age of 86400000, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resumeAds();
			PlaylistStatus psl = Audio166293_PlaylistManager.readStatus(Audio166293.this);
			if (psl == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (psl == PlaylistStatus.SAVED) {
					startPlaylistLoad(86400000);
				}
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending item, lastBadHtml, the info dialog fields and menu flags under the keys
	 * onCreate reads. The info dialog's current scroll offset is captured only while it is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackTitleText);
		outState.putString(TRACK_INFO_ALBUM, trackAlbumText);
		outState.putString(TRACK_INFO_ARTIST, trackArtistText);
		outState.putString(TRACK_INFO_YEAR, trackYearText);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcastText);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescriptionText);
		outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * The playback service is bound only when it is neither bound nor already binding, so two
	 * binds never overlap. cacheBound takes the result of bindService. Each receiver is registered
	 * once and stays registered until onStop. The seek bar is then synced to the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Audio166293.this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev587431.app639036.audio.action.START", null, Audio166293.this, AudioService.class);
				intent.putExtra("com.mivorio.dev587431.app639036.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev587431.app639036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev587431.app639036.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev587431.app639036.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev587431.app639036.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev587431.app639036.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Mirrors onStart. An expandable list is saved unless the manager is already saving or
	 * expanding. The cache check is cancelled, both services are unbound, the receivers are
	 * unregistered, and view references are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio166293_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		// A bind still in progress is unbound too, since bindService was already called for it.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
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
		// The cached views are dropped, so setTrackTitle and updateSeekBar look them up again
		// after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A primary colour of -1 leaves the control bar unchanged. The accent is passed on, and -1
	 * there makes applyColors use the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			final LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev587431.app639036.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's list, reapply the stored modes,
	 * sync it into the service and redraw; a loaded list is also saved, and the seek bar and
	 * blinking are updated. PLAYLIST_NOT_LOADED starts an expansion. An ERROR broadcast with
	 * status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean sameLists = true;
			String action = intent.getAction();
			if ("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameLists is computed against the old list before it is replaced. It turns false
				// when there is no service or the service holds a different non-null list, and a
				// service with no list keeps it true.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					sameLists = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedList = Audio166293_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (sameLists) {
						// sameLists true implies audioService is non-null, because a null service
						// set it to false above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					sameLists = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedList = Audio166293_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (sameLists) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager delivered no list.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev587431.app639036.Audio166293.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev587431.app639036.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					final PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
					switch (pstatus) {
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
