/*
 * A plain mutable record held by reference in AudioCacheMap. It starts with an empty file name,
 * status READY, not saved, and progress 0.
 */
package com.elronor.app;

/**
 * The cache's record of one audio item: the name of its file in the cache folder, its status,
 * whether the file is saved, and its download progress.
 */
public class CacheItem {

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Empty means there is no file; getFilePath then gives an empty path.
	 */
	public String fileName = "";
	public CacheStatus status = CacheStatus.READY;
	public boolean saved;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
