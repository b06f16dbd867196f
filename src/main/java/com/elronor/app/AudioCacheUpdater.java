/*
 * Records a finished download in a cache file that is not the active one, on a background thread
 * under a foreground notification. The worker uses that file's registered map if there is one,
 * else loads the file, else starts an empty map. It marks the key saved and DOWNLOADED under the
 * file name taken from PATH, then saves. It broadcasts the outcome with KEY and stops its own
 * start id.
 */
package com.elronor.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.elronor.app.CacheItem.CacheStatus;

import java.io.File;

/**
 * Records a finished download in the cache file it was asked for when that file is no longer the
 * active one: KEY is marked saved and DOWNLOADED with PATH's file name in that file's map (the
 * registered one, else the one in the file, else a new one), and the file is written. Broadcasts
 * SAVED with KEY, PATH and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra("com.elronor.app.extra.KEY");
		final String path = intent.getStringExtra("com.elronor.app.extra.PATH");
		AudioCacheSaver.showForeground(this, R.id.audio_cache_update_notification, filename);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent broadcast = new Intent("com.elronor.app.AudioCacheUpdater.broadcast.SAVED");
				try {
					File file = getFileStreamPath(filename);
					AudioCacheMap map = AudioCacheService.getCache(filename);
					// A registered map is changed in place from this worker thread. A loaded or
					// new map exists only until it is saved.
					if(map == null) map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					// Only the last path segment is kept, since the map stores names relative to
					// its folder; for example, /sdcard/AudioCache/track.mp3 gives track.mp3.
					map.setFileName(key, new File(path).getName());
					map.setSaved(key, true);
					// Status goes last, so a status listener sees the name and saved flag already
					// set.
					map.setStatus(key, CacheStatus.DOWNLOADED);
					map.save(file);
					// The success extras are added only after save returns, so a failed write
					// never carries PATH or autoplay.
					broadcast.putExtra("com.elronor.app.extra.PATH", path);
					broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
					PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
					broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				} catch (Exception e) {
					// Replacing the intent drops any extras already put on it, leaving the ERROR
					// result with only KEY.
					broadcast = new Intent("com.elronor.app.AudioCacheUpdater.broadcast.ERROR");
				}
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.elronor.app.extra.KEY", key);
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcast);
				stopForeground(true);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
}
