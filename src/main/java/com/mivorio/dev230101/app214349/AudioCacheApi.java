/*
 * Declares what a component bound to the cache service can call. It can look up an id's item,
 * path, file name and download state. It can set pin, state and progress, and it can start, queue
 * or delete a download.
 */
package com.mivorio.dev230101.app214349;

import android.app.PendingIntent;

import com.mivorio.dev230101.app214349.CacheItem.CacheState;

/** What a bound component may call on AudioCacheService. */
public interface AudioCacheApi {
    boolean isCached(String id);

    String getCachedPath(String id);

    String getCacheFilename(String id);

    CacheItem getCacheItem(String id);

    boolean isDownloading(String filename);

    String getCacheDirectory();

    void setPinned(String id, boolean pinned);

    void setItemState(String id, CacheState state);

    void setProgress2(String id, int percent);

    void setProgressState(String id, int percent, CacheState state);

    boolean startDownload(String urlString, boolean overwrite, boolean autoplay, PendingIntent pendingOnLoad);

    /**
     * The tests expect false and no started service while NetworkStatus reports offline. When
     * online, they expect true and a started service.
     */
    boolean enqueueDownload(String url);

    boolean deleteCached(String filename);
}
