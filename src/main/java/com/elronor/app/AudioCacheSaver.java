/*
 * Writes a registered cache map to a private file on a background thread while a foreground
 * notification shows. The start copies the map on the main thread. The worker saves the copy,
 * broadcasts SAVED or ERROR, leaves the foreground and stops only its own start id.
 */
package com.elronor.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR when there is no such map or the file can't be written.
 */
public class AudioCacheSaver extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Services started with startForegroundService must enter the foreground soon after.
	 */
	static void showForeground(Service service, int id, String text)
	{
		// Shared with AudioCacheUpdater. Each passes its own notification id, and the text is the
		// cache file name.
		service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentText(text)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Entering the foreground comes first, so it happens even when no map is registered.
		showForeground(this, R.id.audio_cache_save_notification, filename);
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		// The copy is made here, on the main thread, where the service changes the map, and is
		// written on another.
		final AudioCacheMap copy = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		// With no registered map, the copy stays empty and is never written.
		if(cache != null) copy.merge(cache);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "SAVED";
				try {
					// Throwing here sends the missing-map case through the same ERROR broadcast as
					// a failed write.
					if(cache == null) throw new IOException("No cache is registered as " + filename);
					copy.save(getFileStreamPath(filename));
				} catch (IOException e) {
					result = "ERROR";
				}
				Intent broadcast = new Intent("com.elronor.app.AudioCacheSaver.broadcast." + result);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcast);
				// true also removes the notification before the service stops.
				stopForeground(true);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
}
