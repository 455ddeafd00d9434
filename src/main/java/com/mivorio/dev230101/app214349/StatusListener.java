/*
 * AudioCacheMap.setState calls this with the id and new state, after it releases the map's lock.
 */
package com.mivorio.dev230101.app214349;

import com.mivorio.dev230101.app214349.CacheItem.CacheState;

public interface StatusListener {
    void onStatusChanged(String id, CacheState status);
}
