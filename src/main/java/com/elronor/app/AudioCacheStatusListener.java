/*
 * Receives each status that AudioCacheMap.setStatus assigns, together with the item's key.
 */
package com.elronor.app;

import com.elronor.app.CacheItem.CacheStatus;

public interface AudioCacheStatusListener {
	void onStatusChanged(String key, CacheStatus status);
}
