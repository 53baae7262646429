/*
 * Keeps a map of audio files keyed by source URI and drives other services that download, delete,
 * save and load that map, re-sending their results as this app's own broadcasts. Requests come in
 * as onStartCommand intents or as calls on the bound instance, which also implements CacheControls
 * by forwarding each call to the current map. Three inner receivers, registered in onCreate and
 * unregistered in onDestroy, turn FileDownloader, AudioCacheSaver and AudioCacheLoader broadcasts
 * into map updates and outgoing broadcasts. Switching files through selectFile saves the loaded
 * map first, queues the new name, and loads it only once the save reports back. Each status change
 * from the map is broadcast as STATUS_CHANGE and also passed to the optional external listener.
 */
package com.mivorio.dev587431.app639036;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev587431.app639036.CacheItem.CacheState;
import com.mivorio.dev587431.app639036.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheControls {

	/**
	 * Name of the file whose contents are in cache; stays empty until a load succeeds, and
	 * selectFile compares against it to decide between loading directly, saving first, or doing
	 * nothing.
	 */
	private String loadedName = "";
	/**
	 * File to load once the current save ends; emptied when that load is requested, when it
	 * completes, or when the already loaded file is selected again.
	 */
	private String queuedName = "";
	private boolean saving;
	/**
	 * Name last sent to the saver; saver replies carrying any other name are ignored, and
	 * saveCache will not resend this name while it is pending.
	 */
	private String pendingSaveName;
	private boolean loading;
	private String pendingLoadName;
	/**
	 * Starts as a fresh map and is replaced wholesale by each successful load; set to null in
	 * onDestroy, which is why every forwarding method below checks it first.
	 */
	private CacheControls cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	/**
	 * Outside listener, called after the STATUS_CHANGE broadcast for each status change in the
	 * map.
	 */
	private CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Mirrors FileDownloader progress into the map; a broadcast is acted on only when its FROM_URI
	 * is non-empty and already in the map, so downloads for other URIs are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev587431.app639036.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& cache.contains(uri)) {
					String path = intent
							.getStringExtra("com.mivorio.dev587431.app639036.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					broadcastDownloading(uri, path);
				}
			}

			if ("com.mivorio.dev587431.app639036.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& cache.contains(uri)) {
					String path = intent
							.getStringExtra("com.mivorio.dev587431.app639036.extra.TO_PATH");
					// The downloaded flag is set alongside the DOWNLOADED status; AUTOPLAY
					// defaults to false when the downloader omits it and is passed on unchanged.
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra(
							"com.mivorio.dev587431.app639036.extra.AUTOPLAY",
							false);
					broadcastDownloaded(uri, path, autoPlay);
				}
			}

			else if ("com.mivorio.dev587431.app639036.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& cache.contains(uri)) {
					// A cancelled download only changes the status; nothing is broadcast from
					// here.
					cache.setStatus(uri, CacheState.CANCELLED);
				}
			}

			else if ("com.mivorio.dev587431.app639036.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& cache.contains(uri)) {
					cache.setStatus(uri, CacheState.ERROR);
					String message = intent
							.getStringExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE");
					// A non-empty message yields an ERROR carrying the URI and message; otherwise
					// the generic ERROR with an empty FILE extra is sent.
					if (message != null && message.length() > 0) {
						broadcastError(uri, message);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Handles the saver's replies; saved, cancelled and failed alike clear the pending save and
	 * then start loading queuedName, which is how a switch deferred by selectFile completes.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev587431.app639036.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
				// equals on the pending name rejects replies for a save that was superseded by a
				// later saveCache call with another name.
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastSaved(filename);
					saving = false;
					pendingSaveName = "";
					if (queuedName != null && queuedName.length() > 0) {
						// loadCache may decline, for example when the same name is already being
						// loaded; queuedName is emptied on the next line either way, so a queued
						// file is requested at most once.
						loadCache(queuedName);
						queuedName = "";
					}
				}
			}

			else if ("com.mivorio.dev587431.app639036.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastCancelled(filename);
					saving = false;
					pendingSaveName = "";
					if (queuedName != null && queuedName.length() > 0) {
						loadCache(queuedName);
						queuedName = "";
					}
				}
			}

			else if ("com.mivorio.dev587431.app639036.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastError();
					saving = false;
					pendingSaveName = "";
					if (queuedName != null && queuedName.length() > 0) {
						loadCache(queuedName);
						queuedName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's replies; only a LOADED reply for the pending name changes loadedName
	 * and the map, while cancelled and failed loads leave both as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev587431.app639036.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadName)) {
					loadedName = filename;
					// The map read from the intent replaces the current one, so the listener
					// attached to the old map no longer applies and a new one is attached below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev587431.app639036.extra.AUDIO_CACHE");
					// Drops the queued name when it is the file just loaded, so a later save reply
					// does not load it again.
					if (filename.equals(queuedName)) {
						queuedName = "";
					}
					cache.setListener(new CacheListener() {

						@Override
						public void onStatusChanged(String uri,
													CacheState state) {
							broadcastStatus(uri, state);
							if (listener != null) { listener.onStatusChanged(uri, state); }
						}

					});
					// LOADED goes out after the new map is wired to the listener, so receivers of
					// it can already query the service.
					broadcastLoaded(filename);
					loading = false;
					pendingLoadName = "";
				}
			}

			else if ("com.mivorio.dev587431.app639036.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadName)) {
					broadcastCancelled(filename);
					loading = false;
					pendingLoadName = "";
				}
			}

			else if ("com.mivorio.dev587431.app639036.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadName)) {
					broadcastError();
					loading = false;
					pendingLoadName = "";
				}
			}
		}
	}

	/**
	 * Sends the current map and a file name to AudioCacheSaver; the outcome arrives through
	 * AudioCacheSaverReceiver. Skipped for an empty name, a null map, or a name already pending; a
	 * different name replaces pendingSaveName, so replies for the earlier save are then ignored.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0
				&& cache != null
				&& !filename.equals(pendingSaveName)) {
			Intent intent = new Intent(
					AudioCacheService.this,
					AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev587431.app639036.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.mivorio.dev587431.app639036.extra.FILENAME", filename);

			saving = true;
			pendingSaveName = filename;
			startService(intent);
		}
	}

	/**
	 * This and the following CacheControls methods forward to the map; while it is null, getters
	 * return an empty item, empty string, false or NONE, and setters do nothing.
	 */
	@Override
	public CacheItem getItem(String uri) {
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int size) {
		if (cache != null) {
			cache.setProgress(uri, size);
		}
	}

	@Override
	public void setItem(String uri, int size, CacheState status) {
		if (cache != null) {
			cache.setItem(uri, size, status);
		}
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		if (cache != null) {
			cache.setFilePath(uri, filePath);
		}
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	/**
	 * Returns true when the request is handled: either the file is already on disk or a download
	 * is started. Example: overwrite false, item known, file exists, so status becomes READY,
	 * ALREADY_IN_CACHE is sent and no download runs; if that file is missing it falls through to a
	 * fresh download. Returns false for an empty URI, a null map, or unwritable storage.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoPlay) {
		boolean result = false;
		if (cache != null && uri != null && uri.length() > 0) {
			result = true;

			if (!overwrite && cache.hasItem(uri)) {
				String fileTo = cache.getFilePath(uri);
				if (new File(fileTo).exists()) {
					cache.setStatus(uri, CacheState.READY);
					broadcastAlreadyInCache(uri, fileTo, autoPlay);
					return result;
				}
			}

			if (CachePrefs.isStorageWritable()) {
				// QUEUED marks a request that has not started; FileDownloaderReceiver moves it to
				// DOWNLOADING, and cancelDownload leaves QUEUED items alone.
				cache.setStatus(uri, CacheState.QUEUED);

				File cacheDir = new File(cache.getCacheDirPath());
				// The result of mkdirs is not checked; an existing directory is fine.
				cacheDir.mkdirs();

				// The assigned path is stored in the map before the intent is built, so TO_PATH is
				// read back from the map's own record.
				String filePath = cache.assignPath(uri);
				cache.setFilePath(uri, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev587431.app639036.extra.TO_PATH", cache.getFilePath(uri));
				intent.putExtra("com.mivorio.dev587431.app639036.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.mivorio.dev587431.app639036.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptables = new ArrayList<String>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev587431.app639036.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptables);
				startService(intent);

				return result;
			}
		}
		return false;
	}

	/**
	 * Carries the same extras as DOWNLOADED, so receivers can treat a cached hit like a finished
	 * download, including AUTOPLAY.
	 */
	void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	
	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FILENAME", filename);	
		sendBroadcast(intent);
	}

	/**
	 * The empty FILE extra marks an error not tied to a particular file.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * One-argument overload: sends only FILE, without ERROR_MESSAGE; the two-argument form below
	 * adds the message.
	 */
	void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	@Override
	public boolean contains(String uri) {
		return (cache != null) ? cache.contains(uri) : false;
	}

	@Override
	public boolean hasItem(String uri) {
		return (cache != null) ? cache.hasItem(uri) : false;
	}

	@Override
	public CacheState getStatus(String uri) {
		return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public String getFilePath(String uri) {
		return (cache != null) ? cache.getFilePath(uri) : "";
	}

	@Override
	public String getTempPath(String uri) {
		return (cache != null) ? cache.getTempPath(uri) : "";
	}

	@Override
	public String assignPath(String uri) {
		return (cache != null) ? cache.assignPath(uri) : "";
	}
	
	/**
	 * Asks AudioCacheLoader to read the named file; the map arrives later through
	 * AudioCacheLoaderReceiver. Skipped for an empty name, a null map, or a name already pending,
	 * so repeated requests for one file send one intent.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0
				&& cache != null
				&& !filename.equals(pendingLoadName)) {
			Intent intent = new Intent(
					AudioCacheService.this,
					AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev587431.app639036.extra.FILENAME", filename);

			loading = true;
			pendingLoadName = filename;
			startService(intent);
			
			// Empties queuedName when it names this file, so the next saver reply does not request
			// it again.
			if (filename.equals(queuedName)) {
				queuedName = "";
			}
		}
	}

	/**
	 * filename must be non-null; an empty name is ignored. Example: with "a.dat" loaded, selecting
	 * "b.dat" queues b.dat and saves a.dat, and b.dat is loaded when the saver replies; selecting
	 * "a.dat" again only clears the queue.
	 */
	public void selectFile(String filename) {
		if (filename.length() > 0) {
			if (loadedName == null || loadedName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedName)) {
				// save the current cache first; the queued file is loaded once saving ends
				queuedName = filename;
				saveCache(loadedName);				
			} else {
				queuedName = "";
			}
		}
	}

	/**
	 * Only a DOWNLOADING item produces a CANCEL request to FileDownloader; QUEUED and other states
	 * are left unchanged. The status update comes later from the downloader's CANCELLED broadcast.
	 */
	public void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState status = cache.getStatus(uri);
			if (status != CacheState.QUEUED) {
				if (status == CacheState.DOWNLOADING) {
					Intent intent = new Intent(
							"com.mivorio.dev587431.app639036.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true once the item is known and storage is writable, before any deletion happens;
	 * DeleteTask runs later and reports a failure only through an ERROR broadcast. If the file is
	 * already gone, the item is reset at once without a DELETED broadcast; with an empty path it
	 * returns true and changes nothing.
	 */
	public boolean deleteFromCache(final String uri) {
		boolean result = false;
		if (cache != null && uri != null && uri.length() > 0
				&& CachePrefs.isStorageWritable()) {
			
			if (cache.hasItem(uri)) {
				result = true;
				final String filePath = cache.getFilePath(uri);
				if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()){
						DeleteCallback callback = new DeleteCallback() {
		
							@Override
							public void onResult(boolean success) {
								// On success the entry stays in the map, marked not downloaded and
								// READY, so it can be fetched again.
								if (success) {
									cache.setDownloaded(uri, false);
									cache.setStatus(uri, CacheState.READY);
									broadcastDeleted(uri, filePath);
								} else {
									// The error text comes from a string resource formatted with
									// the file path.
									String message = getString(R.string.unable_to_delete_file, filePath);
									broadcastError(uri, message);
								}
							}
						};
						new DeleteTask(callback).execute(filePath);
					} else {
						cache.setDownloaded(uri, false);
						cache.setStatus(uri, CacheState.READY);
					}
				}
			}
		}
		return result;
	}

	void broadcastDeleted(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.TO_PATH", filePath);
		sendBroadcast(intent);
	}
	
	/**
	 * Two-argument overload: sends the message as ERROR_MESSAGE and the URI as FILE, on the same
	 * ERROR action as the other overloads.
	 */
	void broadcastError(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	/**
	 * The status travels as its enum constant name string.
	 */
	void broadcastStatus(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev587431.app639036.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev587431.app639036.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev587431.app639036.extra.FILE", file);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands out a binder wrapping this instance, so bound clients call its methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // Use onRebind
	}

	/**
	 * Sets CachePrefs up, replaces a null or EMPTY map, and attaches the listener that relays
	 * status changes. Each receiver is created and registered only if absent, and the saver and
	 * loader pending state is reset when their receiver is registered.
	 */
	@Override
	public void onCreate() {
		CachePrefs.setContext(this);
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		cache.setListener(new CacheListener() {
			
			@Override
			public void onStatusChanged(String uri, CacheState status) {
				broadcastStatus(uri, status);
				if (listener != null) { listener.onStatusChanged(uri, status); }
			}
		});

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev587431.app639036.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev587431.app639036.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev587431.app639036.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev587431.app639036.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev587431.app639036.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev587431.app639036.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev587431.app639036.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev587431.app639036.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev587431.app639036.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev587431.app639036.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				pendingLoadName = "";
			}
		}
	}
	
	/**
	 * On Android 13 and later the receiver is registered as not exported, so only broadcasts from
	 * this app reach it.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Unregisters the receivers and clears pending state, then saves the loaded map under
	 * loadedName; saveCache needs the map, so it must run before cache is set to null. With
	 * nothing loaded, loadedName is empty and no save is sent.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			pendingLoadName = "";
		}
		saveCache(loadedName);
		if (cache != null) { cache.setListener(null); }
		cache = null;
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
	 * use a default file name when FILENAME is missing or empty. START_NOT_STICKY keeps the system
	 * from restarting the service after a kill unless intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev587431.app639036.AudioCache.action.START")) {
		}
		
		else if (action.equals("com.mivorio.dev587431.app639036.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev587431.app639036_cache.dat";
			}
			saveCache(filename);
		}

		else if (action.equals("com.mivorio.dev587431.app639036.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev587431.app639036_cache.dat";
			}
			loadCache(filename);
		}

		else if (action.equals("com.mivorio.dev587431.app639036.AudioCache.action.SET_ITEM")) {
		}

		else if (action.equals("com.mivorio.dev587431.app639036.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev587431.app639036.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", false);
			download(uri, overwrite, autoPlay);
		}

		else if (action.equals("com.mivorio.dev587431.app639036.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI");
			deleteFromCache(uri);
		}

		return START_NOT_STICKY;
	}

}
