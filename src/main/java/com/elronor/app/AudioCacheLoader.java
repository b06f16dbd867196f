/*
 * Loads a cache map from a private file on a background thread and announces the result by local
 * broadcast. The start intent supplies the file name and a merge flag. The worker reads the file
 * with AudioCacheMap.load, hands the map to AudioCacheService.registerCache, broadcasts, then
 * stops only its own start id, so a load started later keeps the service running.
 */
package com.elronor.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the app's private cache file named EXTRA_FILENAME, registers the map with
 * AudioCacheService.registerCache, then broadcasts LOADED; FILE_NOT_FOUND for a missing file and
 * ERROR for one it can't read. Each result carries the name and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final boolean mergeAndDelete = intent.getBooleanExtra("com.elronor.app.extra.MERGE_AND_DELETE", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "LOADED";
				File file = getFileStreamPath(filename);
				// A missing file is reported as FILE_NOT_FOUND without any attempt to read it.
				if(!file.exists())
				{
					result = "FILE_NOT_FOUND";
				}
				else try {
					AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
				} catch (Exception e) {
					result = "ERROR";
				}
				Intent broadcast = new Intent("com.elronor.app.AudioCacheLoader.broadcast." + result);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				// The flag is passed back unchanged, so whoever receives the result decides what
				// merging means.
				broadcast.putExtra("com.elronor.app.extra.MERGE_AND_DELETE", mergeAndDelete);
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(broadcast);
				// stopSelf with this id ends the service only if no newer start has arrived since.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
}
