package com.norrevan.samo;

/**
 * A screen's callback that waits for the cache service's status changes; the screen drops it
 * when the service goes away.
 */
interface CacheListener extends AudioCacheCallbacks.StatusListener {
}
