package com.mivorio.dev230101.app214349;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, registers it with
 * AudioCacheService.putCache under that name, then broadcasts LOADED; FILE_NOT_FOUND for a
 * missing file and ERROR for an unreadable one. Each broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_BASE = "com.mivorio.dev230101.app214349.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        try {
            cacheMap.load(this, filename);
            AudioCacheService.putCache(filename, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, BROADCAST_BASE + result, intent);
    }
}
