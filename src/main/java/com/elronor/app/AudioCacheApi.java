package com.elronor.app;

import android.app.PendingIntent;

import com.elronor.app.CacheItem.CacheStatus;

/**
 * What a bound caller uses of AudioCacheService.
 */
public interface AudioCacheApi {
	boolean requestDownload(String fromUri);
	boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean deleteItem(String fileName);
	void setItemStatus(String key, CacheStatus status);
	void setProgress2(String key, int progress2);
	void setProgressStatus(String key, int progress2, CacheStatus status);
	CacheItem getItem(String key);
	void setItemSaved(String key, boolean saved);
	boolean isLoaded(String key);
	boolean isCached(String key);
	String getCacheDirectory();
	String getFilePath(String key);
	String getItemName(String key);
}
