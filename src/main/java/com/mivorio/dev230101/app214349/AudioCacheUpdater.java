package com.mivorio.dev230101.app214349;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.mivorio.dev230101.app214349.CacheItem.CacheState;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes DOWNLOADED
 * and pinned with PATH in the map registered for AUDIO_CACHE_FILENAME, or else in the map that
 * file holds, and the file is written. Then, in the foreground while it works, it broadcasts
 * SAVED, or ERROR when it can't, carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app214349.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_BASE = "com.mivorio.dev230101.app214349.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app214349.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app214349.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app214349.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && !TextUtils.isEmpty(filename) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(path)) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (getFileStreamPath(filename).exists()) {
                        cacheMap.load(this, filename);
                    }
                }
                cacheMap.setPath(key, path);
                cacheMap.setPinned(key, true);
                cacheMap.setState(key, CacheState.DOWNLOADED);
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, BROADCAST_BASE + result, intent);
        stopForeground(true);
    }
}
