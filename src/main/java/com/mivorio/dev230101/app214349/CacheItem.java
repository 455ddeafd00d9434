package com.mivorio.dev230101.app214349;

/** What the cache map keeps for one id: the cached file's path, its state, progress and pin. */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    CacheState state = CacheState.READY;
    int progress;
    boolean pinned;

    static CacheItem empty() {
        return new CacheItem();
    }
}
