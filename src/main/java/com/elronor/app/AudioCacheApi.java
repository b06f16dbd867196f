/*
 * Declares what a caller bound to the cache service can do: queue, start and delete downloads,
 * change an item's status, progress and saved flag, and look up an item, whether it is loaded or
 * cached, and its file name, path and folder.
 */
package com.elronor.app;

import android.app.PendingIntent;

import com.elronor.app.CacheItem.CacheStatus;

/**
 * What a bound caller uses of AudioCacheService.
 */
public interface AudioCacheApi {
	boolean requestDownload(String fromUri);
	boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean deleteItem(String key);
	void setItemStatus(String key, CacheStatus status);
	void setProgress2(String key, int progress);
	void setProgressStatus(String key, int progress, CacheStatus status);
	CacheItem getItem(String key);
	void setItemSaved(String key, boolean saved);
	boolean isLoaded(String key);
	boolean isCached(String key);
	String getCacheDirectory();
	String getFilePath(String key);
	String getItemName(String key);
}
