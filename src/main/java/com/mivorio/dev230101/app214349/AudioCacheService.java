/*
 * Holds the in-memory audio cache map for the current cache file and runs its downloads, saves and
 * loads by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, then
 * listening for their local broadcasts in four inner receivers. Callers reach it through the
 * AudioCacheApi methods on a bound instance or through start intents that onStartCommand
 * dispatches by action, and results go back out as this service's own local broadcasts. The static
 * caches map, keyed by cache filename, is how maps are handed to the saver and found again after a
 * load. currentFilename decides which downloader events update cacheMap, and lastModifiedTime
 * against lastSyncTime decides whether saveIfChanged writes anything. onCreate must run before any
 * broadcast helper, because it assigns broadcastManager.
 */
package com.mivorio.dev230101.app214349;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev230101.app214349.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * The actions this service sends through broadcastManager; every sender below also adds
	 * CATEGORY_DEFAULT, so receivers must filter on that category.
	 */
	private static final String BROADCAST_ACTION_ERROR =         "com.mivorio.dev230101.app214349.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_ACTION_LOADED =        "com.mivorio.dev230101.app214349.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_ACTION_SAVED =         "com.mivorio.dev230101.app214349.AudioCache.broadcast.SAVED";
	protected static final String BROADCAST_ACTION_DOWNLOADED =     "com.mivorio.dev230101.app214349.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_ACTION_DOWNLOADING =   "com.mivorio.dev230101.app214349.AudioCache.broadcast.DOWNLOADING";
	protected static final String BROADCAST_ACTION_DELETED =        "com.mivorio.dev230101.app214349.AudioCache.broadcast.DELETED";
	protected static final String BROADCAST_ACTION_CANCELLED =      "com.mivorio.dev230101.app214349.AudioCache.broadcast.CANCELLED";
	protected static final String BROADCAST_ACTION_ALREADY =        "com.mivorio.dev230101.app214349.AudioCache.broadcast.ALREADY_IN_CACHE";
	protected static final String BROADCAST_ACTION_STATUS_CHANGE =  "com.mivorio.dev230101.app214349.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Extra keys shared by the outgoing broadcasts and the intents exchanged with the helper
	 * services; EXTRA_FROM_URI carries the download URL used as the map key, and EXTRA_TO_PATH the
	 * local file path.
	 */
	protected static final String EXTRA_STATUS = "com.mivorio.dev230101.app214349.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214349.extra.FILENAME";
	private static final String EXTRA_FILE = "com.mivorio.dev230101.app214349.extra.FILE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214349.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app214349.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app214349.extra.TO_PATH";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app214349.extra.OVERWRITE";
	@SuppressWarnings("WeakerAccess")
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev230101.app214349.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev230101.app214349.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev230101.app214349.extra.ONLY_IF_CHANGED";
	
	/**
	 * Actions handled in onStartCommand; START and SET_ITEM have empty branches there, so they
	 * only start the service and create it if needed.
	 */
	@SuppressWarnings("WeakerAccess")
    static final String ACTION_START = "com.mivorio.dev230101.app214349.AudioCache.action.START";
	protected static final String ACTION_SET_ITEM = "com.mivorio.dev230101.app214349.AudioCache.action.SET_ITEM";
	@SuppressWarnings("WeakerAccess")
    static final String ACTION_SAVE_CACHE = "com.mivorio.dev230101.app214349.AudioCache.action.SAVE_CACHE";
	@SuppressWarnings("WeakerAccess")
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev230101.app214349.AudioCache.action.LOAD_CACHE";
	@SuppressWarnings("WeakerAccess")
    static final String ACTION_DOWNLOAD = "com.mivorio.dev230101.app214349.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.mivorio.dev230101.app214349.AudioCache.action.DELETE";

	/**
	 * Used both for the notification builder and for the channel that onCreate creates on API 26
	 * and later.
	 */
	static final String CHANNEL_ID = "audio_cache";
	
    /**
     * Static, so it outlives a destroyed instance; putCache creates it lazily as a
     * ConcurrentHashMap and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;
	/**
	 * URLs that this service started or saw reported as DOWNLOADING. Removal sites set it back to
	 * null once it is empty, so null and empty both mean nothing is pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Incremented by every startDownload call that gets past the pending check. Each finished
	 * download that this service counts, and each call that starts none, decrements it, and the
	 * value is clamped at zero. When it reaches zero the service saves if changed and leaves the
	 * foreground.
	 */
	private int activeDownloads;
    /**
     * Each receiver is registered in onCreate only while its field is null, and unregistered and
     * nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose load is in flight; loadCache will not start a second load for
     * the same name, and the loader receiver clears it on the matching LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR result.
     */
    private String loadingFilename;
    LocalBroadcastManager broadcastManager;
    /**
     * When non-empty after a saver result, the saver receiver loads this file and clears it;
     * loadCache also clears it when it starts that same file.
     */
    private String pendingFilename = "";
	/**
	 * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private StatusListener listener;
	/**
	 * Created once and reused, so each progress update rebuilds the same notification rather than
	 * a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;
	/**
	 * Name of the file being saved. startSaver skips a request for the same name, so a second save
	 * of one file while the first runs is dropped, not queued.
	 */
	private String savingFilename;
	
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
	    return 1024;
	}

	/**
	 * Each call must be matched by one stopForegroundNotification. With two downloads started the
	 * count is 2; the first finish brings it to 1 and the notification stays up.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads ++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * At 0 the service saves and removes the notification through stopForeground(true). Clamping
	 * keeps a surplus decrement from leaving the count negative, which would otherwise delay the
	 * next stop by one finish.
	 */
	private void stopForegroundNotification() {
		activeDownloads --;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

    /**
     * The cache file that cacheMap belongs to. It is sent to FileDownloader and returned on its
     * events, and it is the default name for the save and load actions.
     */
    String currentFilename = "";
    /**
     * lastModifiedTime is stamped on every status change and on each adopted load, and
     * lastSyncTime when the saver reports SAVED. For example, a change at 1000 and a save at 1500
     * leave nothing unsaved; another change at 2000 makes 2000 > 1500, so the next saveIfChanged
     * saves again.
     */
    private long lastModifiedTime;
    private long lastSyncTime;
    
    /**
     * A null or empty filename is ignored. A null cache removes the entry instead of storing it.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
    }

	/**
	 * Reads the flag that markNotFound writes into the "AudioCacheService" preferences; an empty
	 * name, or a name never marked, yields false.
	 */
	static boolean wasNotFound(Context context, String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				result = sharedPreferences.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/**
	 * Registers the map under the filename before starting the saver, so a getCache lookup by that
	 * name finds it. The saver is started as a foreground service. A null or empty name, or a null
	 * map, does nothing.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(filename, cacheMap);
				intent.putExtra(EXTRA_FILENAME, filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any putCache, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (caches != null) {
				return caches.get(filename);
			}
		}
		return null;
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so a
	 * following wasNotFound already sees true.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Always saves under currentFilename; startSaver ignores an empty name, so nothing is saved
	 * before a cache file has been opened or loaded.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Called by AudioCacheMap with a delete result; it turns the result into a DELETED broadcast
	 * or an ERROR broadcast that carries the localized message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String from, String to, boolean deleted) {
			if (deleted) {
				broadcastDeleted(from, to);
			} else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};

	/**
	 * Sent by startDownload when the URL is already cached and its file is still on disk, in place
	 * of starting a download.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ALREADY);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * This initializer runs before onCreate and before the statusListener field below is
	 * assigned, so only deleteListener is attached here. deleteListener is declared above this
	 * line and is therefore already set. Moving it below would pass null. onCreate attaches
	 * statusListener afterwards.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

	private boolean hasUnsavedChanges() {
		return lastModifiedTime > lastSyncTime;
	}

	/**
	 * Built with low-key settings: ongoing, alert only once, no timestamp. The PROGRESS handler
	 * later sets its text and progress bar.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
    	if (notificationBuilder == null) {
		    notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
	    }
	    return notificationBuilder;
    }

	/**
	 * Adding an already tracked URL changes nothing, since the collection is a set.
	 */
	private void trackPending(String urlString) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(urlString);
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename when
	 * ACTION_SAVE_CACHE names another file.
	 */
	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Each status change marks the map as modified, so hasUnsavedChanges turns true until the next
	 * SAVED result. It then broadcasts STATUS_CHANGE with the enum name and item id.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String id, CacheState status) {
			lastModifiedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, id);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(id, status);
			}
		}
	};

	/**
	 * This method and the setters below pass straight to cacheMap; after onDestroy sets it to null
	 * they do nothing.
	 */
	public final void setProgress2(String id, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(id, percent);
		}
	}

	public final void setProgressState(String id, int percent, CacheState state) {
		if (cacheMap != null) {
			cacheMap.setProgressState(id, percent, state);
		}
	}

	public final void setItemState(String id, CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(id, state);
		}
	}
	
	/**
	 * Used by the downloader receiver for current-file downloads and by the updater receiver once
	 * another cache file has recorded the download.
	 */
	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * If nothing is registered under filename, a fresh empty map is made current and registered,
	 * and a load is started whose contents arrive later through LOADED. Otherwise the registered
	 * map is adopted with this service's listeners. With mergeState, the old current map's entries
	 * are merged into it first. Either way currentFilename becomes filename.
	 */
	final void openCache(String filename, boolean mergeState) {
		AudioCacheMap newCacheMap = getCache(filename);
		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			putCache(filename, cacheMap);
			loadCache(filename);
		} else {
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusListener;
			if (mergeState) {
				AudioCacheMap currentMap = cacheMap;
				if (currentMap != null && newCacheMap != currentMap) {
					newCacheMap.mergeFrom(currentMap);
				}
			}
			cacheMap = newCacheMap;
		}
		currentFilename = filename;
	}

	/**
	 * Returns true when the URL is already pending, when a cached file still exists on disk, or
	 * when a download was started. Returns false when the map is gone, the URL is empty, or the
	 * device is offline. The foreground notification is posted before any of these checks, and
	 * taken down again, unless another download runs, when no download is started.
	 */
	public final boolean startDownload(String urlString, boolean overwrite, boolean autoplay, PendingIntent pendingOnLoad) {
		// Returning before the counter is incremented keeps a repeated request for a running
		// download from holding the foreground one extra finish.
		if (isPending(urlString)) {
			return true;
		}
		// Increments activeDownloads. The already-cached return and the final false return
		// decrement it again, so only a started download keeps it raised.
		startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());

    	// A null map or a null or empty URL skips to the final stop and returns false.
    	if (cacheMap != null && urlString != null && urlString.length() > 0) {
			// With overwrite false and the URL cached at an existing file, the item is set READY
			// and ALREADY_IN_CACHE is sent. If the recorded file is missing, control falls through
			// to a fresh download.
			if (!overwrite && cacheMap.isCached(urlString)) {
	            String toPath = cacheMap.getCachedPath(urlString);
	            if (new File(toPath).exists()) {
		            cacheMap.setState(urlString, CacheState.READY);
	            	broadcastAlreadyInCache(urlString, toPath);
	            	stopForegroundNotification();
	            	return true;
	            }
	        } 
	        // When offline, nothing is queued or broadcast; the method drops the foreground count
	        // and returns false.
	        if (NetworkStatus.isOnline()) {
		        // The item is marked QUEUED and given a new path in the cache directory before the
		        // downloader starts, so the path extra below reads that new path back.
		        cacheMap.setState(urlString, CacheState.QUEUED);
		        new File(cacheMap.getDirectory()).mkdirs();
		        String path = cacheMap.createFilename(urlString);
		        cacheMap.setPath(urlString, path);
		        Intent intent = new Intent(this, FileDownloader.class);
		        intent.putExtra(EXTRA_FROM_URI, urlString);
		        intent.putExtra(EXTRA_TO_PATH, cacheMap.getCachedPath(urlString));
		        intent.putExtra("com.mivorio.dev230101.app214349.extra.ACCEPT_HEADER", "audio/*");
		        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		        // FileDownloader echoes this name back as AUDIO_CACHE_FILENAME on its events, and
		        // the receiver compares it with currentFilename to tell which cache file the
		        // download belongs to.
		        intent.putExtra("com.mivorio.dev230101.app214349.extra.AUDIO_CACHE_FILENAME", currentFilename);
		        intent.putExtra("com.mivorio.dev230101.app214349.extra.TIMESTAMP", System.currentTimeMillis());
		        if (pendingOnLoad != null) {
		            intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingOnLoad);
			    }
		        // The downloader always receives overwrite false; the overwrite argument only
		        // decides whether the cached-file check above is skipped.
		        intent.putExtra(EXTRA_OVERWRITE, false);
		        ArrayList<String> invalidTypes = new ArrayList<>();
		        invalidTypes.add("text/html");
		        intent.putStringArrayListExtra("com.mivorio.dev230101.app214349.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
	            // From here the raised count is released only when a DOWNLOADED, CANCELLED or
	            // ERROR event, or an updater result, removes this URL from pendingUrls.
	            startService(intent);
	        	trackPending(urlString);
	        	return true;
	      	}
        }
    	stopForegroundNotification();
    	return false;
	}

    /**
     * Returns an empty string once the map is gone, after onDestroy.
     */
    public final String getCacheDirectory() {
    	if (cacheMap != null) {
    		return cacheMap.getDirectory();
    	}
    	return "";
    }

	/**
	 * A repeat request for the file already loading is ignored until a loader result clears
	 * loadingFilename. Unlike the saver, the loader is started with plain startService.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

    final void broadcastDeleted(String from, String to) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ACTION_DELETED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, from);
	    intent.putExtra(EXTRA_TO_PATH, to);
	    broadcastManager.sendBroadcast(intent);
	}

    public final void setPinned(String id, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(id, pinned);
		}
	}

	/**
	 * Sends ERROR with an empty file extra and no message; broadcastErrorMessage is the variant
	 * that names the item and the reason.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String from, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, from);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null URL is never pending.
	 */
	final boolean isPending(String urlString) {
		return pendingUrls != null && urlString != null && pendingUrls.contains(urlString);
	}

	/**
	 * Same as startDownload with no overwrite, no autoplay and no callback intent.
	 */
	public final boolean enqueueDownload(String url) {
		return startDownload(url, false, false, null);
	}

    /**
     * Returns true as soon as the key is cached, even when its path is empty and nothing is done.
     * When the file exists, FileDeleteTask deletes it in the background and the callback unpins
     * the item, sets it READY and broadcasts DELETED, or broadcasts an error. When the file is
     * already gone, the same state reset happens at once with no broadcast. Returns false for a
     * null map, an empty key or an uncached key.
     */
    public final boolean deleteCached(final String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0) {
            if (cacheMap.isCached(filename)) {
                final String cachedPath = cacheMap.getCachedPath(filename);
                if (cachedPath != null && cachedPath.length() > 0) {
                    if (new File(cachedPath).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setPinned(filename, false);
                                    cacheMap.setState(filename, CacheState.READY);
                                    broadcastDeleted(filename, cachedPath);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, cachedPath));
                                }
                            }
                        }).execute(cachedPath);
                    } else {
                        cacheMap.setPinned(filename, false);
                        cacheMap.setState(filename, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	public final CacheItem getCacheItem(String id) {
		if (cacheMap != null) {
			return cacheMap.getItem(id);
		}
		return CacheItem.empty();
	}

	public final boolean isDownloading(String filename) {
		if (cacheMap != null) {
			return cacheMap.isDownloading(filename);
		}
		return false;
	}

    public final boolean isCached(String id) {
        if (cacheMap != null) {
            return cacheMap.isCached(id);
        }
        return false;
    }

    public final String getCachedPath(String id) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(id);
        }
        return "";
    }

    public final String getCacheFilename(String id) {
        if (cacheMap != null) {
            return cacheMap.getCacheFilename(id);
        }
        return "";
    }

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each bind wraps this instance in a new ServiceBinder. onUnbind returns true, so later binds
	 * after all clients unbind go through onRebind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first; every broadcast helper and receiver registration below uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. This one is low importance, hidden on the
		// lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
        // The field initializer normally supplied cacheMap; it is replaced only when it is null or
        // is the shared AudioCacheMap.defaultMap. Either way statusListener is attached next,
        // which the initializer could not do.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
		cacheMap.statusListener = statusListener;
		if (downloaderReceiver == null) {
			// Subscribes to the five FileDownloader events that FileDownloaderReceiver handles.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214349.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev230101.app214349.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev230101.app214349.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev230101.app214349.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app214349.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214349.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev230101.app214349.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app214349.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starting from an empty name ensures the first startSaver call is not skipped.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214349.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev230101.app214349.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev230101.app214349.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers go first, so no helper result reaches a half-torn-down instance. savingFilename is
	 * emptied before saveIfChanged, so the final save is not skipped even while another save is in
	 * flight. The map stays reachable through the static caches, while this instance detaches its
	 * listeners and nulls cacheMap, after which the public getters return defaults.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returns START_NOT_STICKY, so the system does not recreate the service after killing it
	 * unless start requests are still pending. An empty filename extra falls back to
	 * currentFilename for save and load.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String filename;
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes; without
			// it, it always runs. A name that is still empty is ignored by startSaver.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// The requested file becomes the current one, so its LOADED result is adopted.
			if (filename != null) {
				currentFilename = filename;
			}
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			
		} else if (action.equals(ACTION_DOWNLOAD)) {
			// The boolean result is dropped; callers learn the outcome from the broadcasts.
			startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else if (action.equals(ACTION_DELETE)) {
            // Deletion is keyed by the URL passed in EXTRA_FROM_URI.
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts to record a
	 * finished download in a cache file that is not current. SAVED runs any autoplay intent, then
	 * broadcasts DOWNLOADED. CANCELLED and ERROR only release a pending URL and broadcast nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app214349.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String urlString = intent.getStringExtra("com.mivorio.dev230101.app214349.extra.KEY");
				if (urlString != null && urlString.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev230101.app214349.extra.PATH");
					// The autoplay extras come from the updater's result; the request sent to the
					// updater carried all of the downloader's extras.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent onClick = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (onClick != null) {
							try {
								onClick.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// The count is dropped only if the URL is still pending here. For example, if
					// the DOWNLOADED event already removed it because the current map showed it
					// downloading, this result broadcasts without a second decrement. If that
					// event left it pending, the decrement happens here.
					if (isPending(urlString)) {
						if (pendingUrls != null) {
							pendingUrls.remove(urlString);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(urlString, path);
						stopForegroundNotification();
					} else {
						broadcastDownloaded(urlString, path);
					}
				}
				return;
			}
			if ("com.mivorio.dev230101.app214349.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String urlString = intent.getStringExtra("com.mivorio.dev230101.app214349.extra.KEY");
				if (urlString != null && urlString.length() > 0) {
					if (isPending(urlString)) {
						if (pendingUrls != null) {
							pendingUrls.remove(urlString);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						stopForegroundNotification();
					}
				}
				return;
			}
			if ("com.mivorio.dev230101.app214349.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String urlString = intent.getStringExtra("com.mivorio.dev230101.app214349.extra.KEY");
				if (urlString != null && urlString.length() > 0) {
					if (isPending(urlString)) {
						if (pendingUrls != null) {
							pendingUrls.remove(urlString);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						stopForegroundNotification();
					}
				}
			}
		}
	}

	/**
	 * An event is handled when its cache filename matches currentFilename, or when the current map
	 * reports the URL as downloading. The local downloadingInMap holds only that second test.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * The cache filename and isCurrent are read once for every action, since all branches
		 * filter on them.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean countedHere;
			boolean downloadingInMap;
			String urlString;
			String filename = intent.getStringExtra("com.mivorio.dev230101.app214349.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);
			// Marks the item DOWNLOADING and adds the URL to pendingUrls without incrementing
			// activeDownloads. This branch has no return, but no later test matches the same
			// action.
			if ("com.mivorio.dev230101.app214349.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				urlString = intent.getStringExtra(EXTRA_FROM_URI);
				if (urlString != null && urlString.length() > 0) {
					downloadingInMap = false;
					if (isCurrent) {
					} else {
						downloadingInMap = cacheMap.isDownloading(urlString);
					}
					if (isCurrent || downloadingInMap) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setState(urlString, CacheState.DOWNLOADING);
						trackPending(urlString);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI, urlString);
						downloadingIntent.putExtra(EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.mivorio.dev230101.app214349.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				countedHere = false;
				downloadingInMap = false;
				urlString = intent.getStringExtra(EXTRA_FROM_URI);
				if (urlString != null && urlString.length() > 0) {
					if (isCurrent) {
						countedHere = true;
					} else {
						// For a download belonging to another cache file, both flags mean the
						// current map also reports the URL as downloading. countedHere is cleared
						// again below unless the URL is pending here, so only downloads started or
						// seen by this service decrement activeDownloads.
						countedHere = downloadingInMap = cacheMap.isDownloading(urlString);
					}
					if (countedHere || downloadingInMap) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// A finished download is pinned and set DOWNLOADED in the current map
						// before any autoplay intent is sent.
						cacheMap.setPinned(urlString, true);
						cacheMap.setState(urlString, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent onClick = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (onClick != null) {
								try {
									onClick.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						if (!isCurrent && !isPending(urlString)) {
							countedHere = false;
						}
						// The URL leaves pendingUrls whether or not it decrements the count here,
						// so a later updater result for it will not decrement again.
						if (pendingUrls != null) {
							pendingUrls.remove(urlString);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(urlString, path);
						if (countedHere) {
							stopForegroundNotification();
						}
					}
					// Downloads for another cache file are recorded in that file by the updater
					if (!isCurrent) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && !filename.isEmpty() &&
								urlString != null && !urlString.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent serviceIntent = new Intent("com.mivorio.dev230101.app214349.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All downloader extras are copied first, then the cache filename,
								// key and path are set explicitly. The updater is started as a
								// foreground service.
								serviceIntent.putExtras(intent.getExtras());
							}
							serviceIntent.putExtra("com.mivorio.dev230101.app214349.extra.AUDIO_CACHE_FILENAME", filename);
							serviceIntent.putExtra("com.mivorio.dev230101.app214349.extra.KEY", urlString);
							serviceIntent.putExtra("com.mivorio.dev230101.app214349.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
				return;
			}
			// Updates the foreground notification under the same id with the last path segment and
			// the byte progress. For example, "/a/b/song.mp3" shows "song.mp3"; a backslash is
			// searched only when the path has no '/'. The byte counts are cast to int, and missing
			// extras default to 0.
			if ("com.mivorio.dev230101.app214349.FileDownloader.broadcast.PROGRESS".equals(action)) {
				long progress;
				long length;
				String filenameOnly;
				urlString = intent.getStringExtra(EXTRA_FROM_URI);
				if (urlString != null && urlString.length() > 0) {
					downloadingInMap = false;
					if (isCurrent) {
					} else {
						downloadingInMap = cacheMap.isDownloading(urlString);
					}
					if (isCurrent || downloadingInMap) {
						progress = intent.getLongExtra("com.mivorio.dev230101.app214349.extra.PROGRESS_BYTES", 0);
	                    length = intent.getLongExtra("com.mivorio.dev230101.app214349.extra.TOTAL_BYTES", 0);
	                    String path = intent.getStringExtra(EXTRA_TO_PATH);
	                    if (path != null) {
	                    	int slash = path.lastIndexOf('/');
							if (slash < 0) {
								slash = path.lastIndexOf('\\');
							}
							if (slash >= 0) {
								filenameOnly = path.substring(slash + 1);
							} else {
								filenameOnly = path;
							}
	                    } else {
	                    	filenameOnly = "";
	                    }
	
						Notification notification = getNotificationBuilder()
								.setContentText(filenameOnly)
								.setProgress((int)length, (int)progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					} 
				}
				return;
			}
			// A cancel for the current file, or for a URL pending here, releases it and drops the
			// foreground count. Otherwise, if the current map shows it downloading, only its state
			// is changed.
			if ("com.mivorio.dev230101.app214349.FileDownloader.broadcast.CANCELLED".equals(action)) {
				urlString = intent.getStringExtra(EXTRA_FROM_URI);
				if (urlString != null && urlString.length() > 0) {
					downloadingInMap = false;
					if (isCurrent) {
					} else {
						downloadingInMap = cacheMap.isDownloading(urlString);
					}
					if (isCurrent || downloadingInMap) {
						cacheMap.setState(urlString, CacheState.CANCELLED);
						if (isCurrent || isPending(urlString)) {
							if (pendingUrls != null) {
								pendingUrls.remove(urlString);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							stopForegroundNotification();
						}
					}
				}
				return;
			}
			// Sets the item to ERROR and sends an ERROR broadcast that names the item with its
			// message, or a generic one when the message is missing or empty. The pending URL and
			// the count are released under the same rule as for a cancel.
			if ("com.mivorio.dev230101.app214349.FileDownloader.broadcast.ERROR".equals(action)) {
				urlString = intent.getStringExtra(EXTRA_FROM_URI);
				if (urlString != null && urlString.length() > 0) {
					downloadingInMap = false;
					if (isCurrent) {
					} else {
						downloadingInMap = cacheMap.isDownloading(urlString);
					}
					if (isCurrent || downloadingInMap) {
						cacheMap.setState(urlString, CacheState.ERROR);
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(urlString, message);
						} else {
		                    broadcastError();
						}
						if (isCurrent || isPending(urlString)) {
							if (pendingUrls != null) {
								pendingUrls.remove(urlString);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							stopForegroundNotification();
						}
					}
				}
			}
		}
	}

	/**
	 * Results for any file other than savingFilename are ignored. Only SAVED stamps lastSyncTime
	 * and broadcasts SAVED, but all three outcomes clear savingFilename and start a waiting
	 * pendingFilename load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev230101.app214349.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					lastSyncTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev230101.app214349.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev230101.app214349.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A normal LOADED is adopted only for currentFilename and
	 * merged with the current map through openCache. A MERGE_AND_DELETE load folds another file
	 * into the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev230101.app214349.extra.MERGE_AND_DELETE", false)) {
						boolean deleted = false;
						if (filename != null && filename.length() > 0) {
							// The other file's registered map becomes the current map, with the
							// old current map's entries merged in, and is registered under
							// currentFilename. The other file is then deleted, marked not found
							// and dropped from caches.
							if (!filename.equals(currentFilename)) {
								AudioCacheMap cache = AudioCacheService.getCache(filename);
								if (cache != null) {
									if (cache != null) {
										cache.deleteListener = deleteListener;
										cache.statusListener = statusListener;
										AudioCacheMap currentMap = cacheMap;
										if (cache != currentMap && currentMap != null) {
											cache.mergeFrom(currentMap);
										}
										cacheMap = cache;
										putCache(currentFilename, cacheMap);
									}
									// getFileStreamPath names a file with that name in the app's
									// private files directory; the delete runs in the background
									// and its result is not used.
									File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									if (file.exists()) {
										new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override
											public void onResult(boolean success) {

											}
										}).execute(path);
									}
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0) {
										if (caches != null) {
											caches.remove(filename);
										}
									}
									deleted = true;
								}
							}
						}
						// Stamping lastModifiedTime makes the next saveIfChanged write the merged
						// map under currentFilename. LOADED is broadcast with the absorbed file's
						// name.
						if (deleted) {
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFilename)) {
							openCache(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							// An adopted load counts as a change, so the merged contents are
							// written on the next saveIfChanged.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			// For a merge load, a missing file is only flagged through markNotFound. For a normal
			// load it is reported as a generic error, but only if it is the file currently
			// loading.
			if ("com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra("com.mivorio.dev230101.app214349.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
			// Errors from merge loads are ignored; only an error for the file currently loading is
			// broadcast and clears loadingFilename.
			if ("com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (!intent.getBooleanExtra("com.mivorio.dev230101.app214349.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
}
