/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, starts helper services
 * (downloader, saver, loader, updater) with explicit intents, and turns their local broadcasts
 * back into map updates and outgoing local broadcasts. Requests arrive as actions through
 * onStartCommand or as direct calls from a bound client, and all of them act on the map held in
 * `cache`, whose status listener stamps lastChangeTime on every change. savingFile, loadingFile
 * and queuedLoadFile order the file work: a load asked for during a save waits until the saver
 * reports back. activeDownloads counts downloads started in the foreground; when the results
 * counted against it bring it back to zero, the service saves if anything changed and leaves the
 * foreground. A static registry keyed by file name holds each map while a helper started with only
 * that name works on it.
 */
package com.elronor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elronor.app.AudioCacheMap.FileDeleteListener;
import com.elronor.app.CacheItem.CacheStatus;
import com.elronor.app.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registered in onCreate and unregistered in onDestroy; a null value means the receiver is not
     * registered, which is how onCreate avoids registering it twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    
	/**
	 * Name of the cache file whose map is in `cache`; it is empty until switchCache sets it. It is
	 * the default file for SAVE_CACHE and LOAD_CACHE, and it is sent with each download so the
	 * receiver can tell whether the result belongs to the current map.
	 */
	String currentFile = "";
	/**
	 * Only queuedLoadFile gets "" from this declaration; loadingFile and savingFile start as null
	 * until onCreate sets them to "" while registering the matching receivers. A non-empty value
	 * means a save or load of that file is in flight, or, for queuedLoadFile, that a load is
	 * waiting.
	 */
	private String loadingFile, savingFile, queuedLoadFile = "";

	/**
	 * Both start at 0, so nothing counts as changed until a status change or a load stamps
	 * lastChangeTime; lastSaveTime is stamped only when the saver reports SAVED.
	 */
	private long lastChangeTime, lastSaveTime;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Attached to every map this service creates or adopts, and turns the map's delete outcome
	 * into a DELETED broadcast or an ERROR broadcast whose message includes the path.
	 */
	private FileDeleteListener deleteListener = new FileDeleteListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if(success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
    
	/**
	 * Java runs field initializers in textual order, so deleteListener above is already set when
	 * this map is built; onCreate keeps this map unless it is null or the EMPTY sentinel, and it
	 * attaches the status listener there.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Static, so maps stay registered across instances of this service within the process;
	 * registerCache creates it on first use, and ConcurrentHashMap is used because helper services
	 * may read it.
	 */
	private static Map<String, AudioCacheMap> caches;
    
    LocalBroadcastManager localBroadcast;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    
    /**
     * Raised by one for each download started through showForeground and lowered by the downloader
     * or updater result handlers; every handler clamps it at 0.
     */
    private int activeDownloads = 0;
    /**
     * URIs with a download in flight; set back to null whenever its last entry is removed, so
     * every reader checks for null first.
     */
    private Set<String> pendingUrls;
    
    /**
     * Uses one notification id for every call, so starting a second download replaces the shown
     * notification instead of adding another.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        
        this.startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Passed to the AudioCacheMap constructor for each map this service creates.
     */
    static int getDefaultCacheSize() { return 1024; }

	/**
	 * Called after the local broadcast for each status change, and only when non-null.
	 */
	private AudioCacheStatusListener clientListener;
	/**
	 * Stamping lastChangeTime here is what marks the map as unsaved: any status change makes
	 * hasChangedSinceSave true until the next SAVED result is handled.
	 */
	private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {

		@Override
		public void onStatusChanged(String key, CacheStatus status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if(clientListener != null)
			{
				clientListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * An empty or null name is ignored; a null map removes the entry instead. The null checks also
	 * keep ConcurrentHashMap from receiving a null key or value, which it would reject with an
	 * exception.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if(filename != null && filename.length() > 0)
		{
			if(caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
			if(caches != null)
			{
				if(cache != null)
				{
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Sets the flag "notfound_" plus the file name in private preferences named after this class;
	 * apply() writes the change to disk in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if(sp != null)
			{
				SharedPreferences.Editor ed = sp.edit();
				if(ed != null)
				{
					ed.putBoolean("notfound_" + filename, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * Skips the request when the same file is already being saved. The map is registered before
	 * the saver starts because the saver only receives the file name; savingFile stays set until
	 * the saver receiver handles a result for that name.
	 */
	private void startSaver(final String filename, final AudioCacheMap cache)
	{
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			savingFile = filename;
			// Started as a foreground service, so on Android O and later the saver has to call
			// startForeground soon after starting.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for an empty name, before anything has been registered, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;
		if(filename != null && filename.length() > 0 && caches != null)
		{
			cache = caches.get(filename);
		}
		return cache;
	}

	/**
	 * Uses currentFile as the target; while that is still empty, startSaver ignores the request
	 * and nothing is saved.
	 */
	private void saveIfChanged()
	{
		if(this.hasChangedSinceSave()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Sets up the local broadcast manager, the notification channel and the four result receivers;
	 * each receiver is registered only if its field is still null.
	 */
	@Override
	public void onCreate() {
        super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android O and later need a channel before any notification can be shown; this one is low
        // importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
		if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		// Status changes made before this line, for example by code running during construction,
		// neither stamp lastChangeTime nor broadcast.
		cache.statusListener = statusListener;

		if(downloaderReceiver == null)
        {
            // These action strings have to match what the downloader sends; LocalBroadcastManager
            // only delivers broadcasts sent within this process.
            IntentFilter filter = new IntentFilter("com.elronor.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elronor.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elronor.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elronor.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elronor.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
		if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elronor.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elronor.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elronor.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // No save result can be handled before the receiver exists, so the service starts
                // with no save in flight.
                savingFile = "";
            }
        }
		if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elronor.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elronor.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elronor.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elronor.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
		}
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elronor.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elronor.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elronor.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }

	}

	/**
	 * Receivers are unregistered first, so the save started by saveIfChanged below reports to no
	 * receiver of this instance. savingFile was cleared just above, which keeps startSaver's
	 * duplicate check from blocking that final save of currentFile.
	 */
	@Override
	public void onDestroy() {

		if(downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

		if(saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

		if(loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        
        if(updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
		saveIfChanged();

		// The map can stay in the static registry after this service is gone, so its listeners are
		// cleared to stop later changes from calling into this instance.
		if(cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

    /**
     * Dispatches on the intent action; START only makes sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless a
     * new start request arrives.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if(action.equals("com.elronor.app.AudioCache.action.START"))
        {

        }
        else if(action.equals("com.elronor.app.AudioCache.action.SAVE_CACHE"))
        {
            // An empty FILENAME extra falls back to currentFile; when both are empty, startSaver
            // ignores the request.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename == null || filename.length() == 0)
            {
                if(currentFile != null && currentFile.length() > 0) filename = currentFile;
            }
            // With ONLY_IF_CHANGED false (the default) the save runs whenever startSaver accepts
            // it; with true it runs only while lastChangeTime is later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elronor.app.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || this.hasChangedSinceSave())
            {
                this.saveCache(filename);
            }
        }
        else if(action.equals("com.elronor.app.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename == null || filename.length() == 0)
            {
                if(currentFile != null && currentFile.length() > 0) filename = currentFile;
            }
            // An empty name is only remembered as queuedLoadFile when a save is in flight; the
            // saver receiver then sees an empty queue and starts nothing.
            this.loadCache(filename);
        }
		else if(action.equals("com.elronor.app.AudioCache.action.SET_ITEM"))
		{
			// The STATUS extra must be the exact name of a CacheStatus constant, as
			// broadcastStatusChange sends it; valueOf throws for any other name and for a missing
			// extra.
			this.setItemStatus(intent.getStringExtra(AudioCacheService.EXTRA_FILE), CacheStatus.valueOf(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)));
		}
        else if(action.equals("com.elronor.app.AudioCache.action.DOWNLOAD"))
        {
			final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra("com.elronor.app.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			// OVERWRITE defaults to false, so a file already cached and present on disk is
			// reported instead of fetched again.
			this.downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.elronor.app.AudioCache.action.DELETE"))
		{
			// The entry to delete is named by the FROM_URI extra, the same key that downloads use.
			final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			this.deleteItem(key);
		}
        return START_NOT_STICKY;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks Android to call onRebind, instead of onBind, when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Makes the map registered under filename current. With no registered map, a new empty one is
	 * registered and a load is requested, and the old map is dropped without merging. With a
	 * registered map, the listeners are moved to it and, when isLoaded is true, merge is called on
	 * it with the previous map.
	 */
	final void switchCache(String filename, boolean isLoaded)
	{
		AudioCacheMap newCache = getCache(filename);
		if(newCache == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			// When called from the loader receiver, loadingFile still equals filename, so the
			// loadCache call here is dropped as a repeat unless a save is in flight, in which case
			// it is queued.
			loadCache(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if(isLoaded && cache != null && newCache != cache)
			{
				newCache.merge(cache);
			}
			cache = newCache;
		}
		// currentFile changes in both branches, so later downloads and saves target the new name.
		currentFile = filename;
	}

	/**
	 * Always saves the current map, whatever name is given, so passing a different name writes the
	 * current entries to that file.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	final void loadCache(String filename)
	{
		// A repeated request for the file already loading is dropped. loadingFile is cleared when
		// a loader result for that file is handled. A load asked for during a save waits for it.
		if(savingFile != null && savingFile.length() > 0) queuedLoadFile = filename;
		else if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(intent);
			// Starting the queued file directly clears the queue, so the saver receiver does not
			// start it a second time.
			if(filename.equals(queuedLoadFile)) queuedLoadFile = "";
		}
	}

	/**
	 * For example, a change at 1000 ms against a save at 900 ms gives true; once SAVED is handled
	 * at 1200 ms it gives false until the next change. Because the save time is stamped when the
	 * result is handled, a change made at 1050 ms while that save was running also counts as
	 * saved.
	 */
	private boolean hasChangedSinceSave()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Null-safe on both sides; null pendingUrls means no download is in flight.
	 */
	final boolean isPending(String url)
    {
        return (this.pendingUrls != null && url != null && this.pendingUrls.contains(url));
    }
    
    /**
     * Same as downloadItem without overwrite or autoplay.
     */
    public final boolean requestDownload(String fromUri) {
		return downloadItem(fromUri, false, false, null);
    }

	/**
	 * Returns true when the URI is already pending, when an existing cached file is reported, or
	 * when a download is started. Returns false when there is no map, the URI is empty, or the
	 * network is down; in that last case the entry's status is left as it was.
	 */
	public final boolean downloadItem(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		// A repeated request for a URI already in flight starts nothing and sends no broadcast.
		if (isPending(fromUri)) return true;

        if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			final boolean skipIfExists = !overwrite;
			// If the entry is marked cached but its file is gone from disk, this falls through and
			// downloads it again.
			if(skipIfExists && (cache.isCached(fromUri)))
			{
				String path = cache.getFilePath(fromUri);
				if(new File(path).exists())
				{
					cache.setStatus(fromUri, CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			// QUEUED is set only once the network check passes, so an offline request leaves no
			// trace in the map.
			if (NetworkUtils.isNetworkAvailable())
			{
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                final File cachedir = new File(cache.getDirectory());
                cachedir.mkdirs();
                // The generated name is stored before building the intent so getFilePath below
                // returns the new target path.
                String tofile = cache.generateFileName(fromUri);
                cache.setFileName(fromUri, tofile);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                downloaderIntent.putExtra("com.elronor.app.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // currentFile at request time travels with the download, so a result that arrives
                // after a switch to another cache file is routed to the updater instead of the new
                // current map.
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                downloaderIntent.putExtra("com.elronor.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // The overwrite argument only decides whether an existing cached file
                // short-circuits the request; the downloader is always sent false here.
                downloaderIntent.putExtra("com.elronor.app.extra.OVERWRITE", false);
                // HTML is listed as unacceptable alongside the audio Accept header above.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.elronor.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The builder is shared, so the text is reset to empty here while the progress bar
                // values from an earlier download stay until the next PROGRESS broadcast replaces
                // them.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Entering the foreground raises activeDownloads; the matching decrement happens
                // in whichever handler receives the final result.
                this.showForeground(notification);
                startService(downloaderIntent);
                // Added after the downloader starts; the DOWNLOADING broadcast adds the URI again,
                // which ArraySet treats as a no-op.
                addPendingUrl(fromUri);
                return true;
			}

		}
		return false;
	}

	/**
	 * Acts only when a map exists, the key is non-empty, the network is available and the key is
	 * cached. It then returns true before any file deletion finishes, so the outcome only shows up
	 * through the later DELETED or ERROR broadcast, and a key with an empty path returns true
	 * without any change.
	 */
	public final boolean deleteItem(final String key)
		{
			if (this.cache != null && key != null && key.length() > 0)
			{
				if (NetworkUtils.isNetworkAvailable())
				{
					// The local copy is read at call time, but the completion callback below uses
					// the field, so a map switch during deletion makes the callback update the new
					// current map.
					AudioCacheMap cache = this.cache;
					if (cache.isCached(key))
					{
                        final String path = cache.getFilePath(key);
                        if(path != null && path.length() > 0)
                        {

                            if (new File(path).exists())
                            {
                                // FileDeleteTask runs the deletion off this call and reports
                                // through onComplete; a success marks the entry unsaved and READY
                                // before broadcasting.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback()
                                    {

                                        @Override
                                        public void onComplete(final boolean success)
                                        {
                                            if (success)
                                            {
                                                AudioCacheService.this.cache.setSaved(key, false);
                                                AudioCacheService.this.cache.setStatus(key, CacheStatus.READY);
                                                broadcastDeleted(key, path);
                                            }
                                        else
                                            {
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                        
                                    });
                                    task.execute(path);

                                } else {
                                // When the file is already missing, the entry is reset straight
                                // away, and no DELETED broadcast is sent.
                                cache.setSaved(key, false);
                                cache.setStatus(key, CacheStatus.READY);
                            }
                        }
						return true;
					}
			}
		}
	return false;
	}
    
    /**
     * Creates the set on first use, matching the rule that pendingUrls is null whenever it is
     * empty.
     */
    private void addPendingUrl(final String url)
    {
        if(this.pendingUrls == null)
        {
            pendingUrls = new ArraySet<String>();
        }
        this.pendingUrls.add(url);
    }

	/**
	 * Each accessor below is a no-op or returns a default (false, "" or CacheItem.empty()) when no
	 * map exists, as happens after onDestroy.
	 */
	public final void setItemStatus(String key, CacheStatus status) {
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public final void setProgress2(String key, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	public final void setProgressStatus(String key, int progress, CacheStatus status)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress, status);
		}
	}

	/**
	 * CacheItem.empty() is returned only when there is no map; otherwise the result is whatever
	 * the map's get returns for the key.
	 */
	public final CacheItem getItem(String key)
	{
		CacheItem item = CacheItem.empty();
		if(cache != null)
			item  = cache.get(key);
		return item;
	}

	public final void setItemSaved(String key, boolean saved)
	{
		if(cache != null)
			cache.setSaved(key, saved);
	}

	/**
	 * True when the key has any entry in the current map; isCached below asks the map's own cached
	 * test instead.
	 */
	public final boolean isLoaded(String key)
	{
		boolean existing = false;
		if(cache != null)
		{
			existing = cache.containsKey(key);
		}
		return existing;
	}

	public final boolean isCached(String key)
	{
		boolean existing = false;
		if(cache != null)
		{
			existing = cache.isCached(key);
		}
		return existing;
	}

    /**
     * Returns "" when no map exists; downloadItem creates this directory before each download.
     */
    public final String getCacheDirectory()
    {
        String path = "";
        if(cache != null)
        {
            path = cache.getDirectory();
        }
        return path;
    }
    
	public final String getFilePath(String key)
	{
		String path = "";
		if(cache != null)
		{
			path = cache.getFilePath(key);
		}
		return path;
	}

	public final String getItemName(String key)
	{
		String fileName = "";
		if(cache != null)
		{
			fileName = cache.getFileName(key);
		}
		return fileName;
	}

	/**
	 * The status travels as its enum name, so receivers rebuild it with CacheStatus.valueOf, as
	 * the SET_ITEM action does.
	 */
	final void broadcastStatusChange(String item, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, item);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Sent instead of starting a download when the cached file already exists; it carries the same
	 * extras as DOWNLOADED.
	 */
	private void broadcastAlreadyInCache(String item, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String item, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}
    
	final void broadcastDeleted(String item, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}
    
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, so receivers cannot tell which entry or file
	 * failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Used for both download failures (key is the URI) and deletion failures (message built from
	 * the path).
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * The FILENAME extra names the cache file whose load or save was cancelled.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}
    
    /**
     * Extras shared with the helper services; the downloader echoes AUDIO_CACHE_FILENAME back so
     * results can be matched to a cache file.
     */
    final static String 
    EXTRA_AUTOPLAY_INTENT      = "com.elronor.app.extra.AUTOPLAY_INTENT",
    EXTRA_AUTOPLAY             = "com.elronor.app.extra.AUTOPLAY",
    EXTRA_AUDIO_CACHE_FILENAME = "com.elronor.app.extra.AUDIO_CACHE_FILENAME";

	/**
	 * The BROADCAST values are the actions that clients of this service register for.
	 */
	final static String
	EXTRA_FILENAME              = "com.elronor.app.extra.FILENAME",
	EXTRA_FROM_URI              = "com.elronor.app.extra.FROM_URI",
	EXTRA_TO_PATH               = "com.elronor.app.extra.TO_PATH",
	EXTRA_STATUS                = "com.elronor.app.extra.STATUS",
	EXTRA_FILE                  = "com.elronor.app.extra.FILE",
    EXTRA_ERROR_MESSAGE         = "com.elronor.app.extra.ERROR_MESSAGE",
	BROADCAST_STATUS_CHANGE     = "com.elronor.app.AudioCache.broadcast.STATUS_CHANGE",
	BROADCAST_SAVED             = "com.elronor.app.AudioCache.broadcast.SAVED",
	BROADCAST_LOADED            = "com.elronor.app.AudioCache.broadcast.LOADED",
	BROADCAST_DOWNLOADING       = "com.elronor.app.AudioCache.broadcast.DOWNLOADING",
	BROADCAST_ALREADY_IN_CACHE  = "com.elronor.app.AudioCache.broadcast.ALREADY_IN_CACHE",
	BROADCAST_DOWNLOADED        = "com.elronor.app.AudioCache.broadcast.DOWNLOADED",
	BROADCAST_DELETED           = "com.elronor.app.AudioCache.broadcast.DELETED",
	BROADCAST_ERROR             = "com.elronor.app.AudioCache.broadcast.ERROR",
	BROADCAST_CANCELLED         = "com.elronor.app.AudioCache.broadcast.CANCELLED";

    /**
     * Built once and reused for every notification, so values set on it persist between builds
     * until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
			.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
    
    /**
     * The same id is used to create the channel and to build notifications; notifications on a
     * channel that was never created are not shown on Android O and later.
     */
    final static String CHANNEL_ID = "audio_cache";

	/**
	 * Results are applied to the current map only when they were requested for currentFile or name
	 * a key already in that map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A download requested before the last switchCache carries the old file name, so it is
			// matched only through the containsKey test below.
			final boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
			if("com.elronor.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.containsKey(fromUri)))
				{
					final String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Re-adding covers downloads announced without a request from this instance;
                    // such a URI is pending without having raised activeDownloads.
                    AudioCacheService.this.addPendingUrl(fromUri);
					broadcastDownloading(fromUri, path);
				}
			}
			else if("com.elronor.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isCurrentCache || cache.containsKey(fromUri))
					{
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The entry is marked saved and DOWNLOADED, and the status change stamps
						// lastChangeTime so the next saveIfChanged writes the cache file.
						cache.setSaved(fromUri, true);
						cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						// CanceledException is swallowed, so a cancelled PendingIntent only skips
						// playback.
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {

								}
							}
						}
                        
                        // Read before the URI is removed below; removing it first would make
                        // isPending false and the counter would never drop.
                        boolean wasPendingUrl = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                        if(AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if(AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        
						broadcastDownloaded(fromUri, path);
                        if(wasPendingUrl)
                        {
                            activeDownloads--;
                            // With the clamp, an uncounted pending URI taking the count from 0 to
                            // -1 still ends at 0, saves and leaves the foreground;
                            // stopForeground(true) also removes the notification.
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
					}
					// Runs independently of the block above, so a result for another cache file
					// whose key also exists in the current map updates both maps.
					if(!isCurrentCache)
					{
						// The download belongs to another cache file; let the updater record it there.
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("com.elronor.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
							{
								// All downloader extras, including autoplay, are copied before the
								// updater keys are set, so the updater's SAVED result can still
								// trigger playback.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							updaterIntent.putExtra("com.elronor.app.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elronor.app.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
            else if("com.elronor.app.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.containsKey(fromUri)))
				{						
					// The casts to int below keep only the low 32 bits, so sizes of 2^31 bytes or
					// more wrap around; a missing TOTAL_BYTES gives setProgress(0, 0, false),
					// which shows no bar.
					long progress = intent.getLongExtra("com.elronor.app.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.elronor.app.extra.TOTAL_BYTES", 0L);
					String filename = "";
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					if(toPath != null)
					{
						filename = toPath;
						// For example "/files/audio/a1.mp3" gives "a1.mp3"; backslash is tried
						// only when no slash is present.
						int fnindex = filename.lastIndexOf('/');
						if(fnindex < 0) fnindex = filename.lastIndexOf('\\');
						if(fnindex >= 0)
						{
							filename = filename.substring(fnindex + 1);
						}
					}
					
					Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)total, (int)progress, false)
						.build();
					// Reusing the foreground id updates the existing notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.elronor.app.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.containsKey(fromUri)))
				{
					// Cancellation sets CANCELLED and then settles the counter exactly as a
					// completed download does, including the save when the count reaches 0.
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
					if(isCurrentCache || AudioCacheService.this.isPending(fromUri))
                    {
                        if(AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if(AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
					
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
				}
			}
			else if("com.elronor.app.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.containsKey(fromUri)))
				{
					cache.setStatus(fromUri, CacheStatus.ERROR);
					
					// The downloader's own message is used when it sends one; otherwise a generic
					// ERROR with an empty FILE extra is sent.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMessage != null && errorMessage.length() > 0)
					{
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else broadcastError();
					
					if(isCurrentCache || AudioCacheService.this.isPending(fromUri))
                    {
                        if(AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if(AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
					
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
				}
			}
		}
	}
    
    final void broadcastDownloading(String item, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

	/**
	 * Results are applied only when their file name equals savingFile; results for any other name
	 * are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.elronor.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					// Only a successful save stamps lastSaveTime, so after CANCELLED or ERROR the
					// next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";

					// savingFile is cleared above before this call; otherwise loadCache would just
					// queue the file again.
					if(queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						AudioCacheService.this.loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if ("com.elronor.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// A cancelled save leaves the change time ahead of the save time, so unsaved
				// changes remain marked.
				if(filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";

					if(queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						AudioCacheService.this.loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if ("com.elronor.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";

					if(queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						AudioCacheService.this.loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Ordinary loads are handled only for loadingFile; MERGE_AND_DELETE loads are handled without
	 * that check.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.elronor.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.length() > 0)
				{
					// Merge loads read a second cache file whose entries are joined with the
					// current map, after which that file is removed.
					boolean mergeAndDelete = intent.getBooleanExtra("com.elronor.app.extra.MERGE_AND_DELETE", false);
					boolean mergeSuccessful = false;
					if(mergeAndDelete)
					{
						// Merge the loaded cache into the current one, then drop its file.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFile))
						{
							AudioCacheMap newCache = getCache(filename);
							if(newCache != null)
							{
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;
								// The loaded map becomes current and is registered under
								// currentFile; registerCache ignores this when currentFile is
								// still empty.
								if(newCache != cache && cache != null) newCache.merge(cache);
								cache = newCache;
								registerCache(currentFile, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the loaded file is expected.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if(file.exists())
								{
									// The deletion result is not used; the not-found flag and the
									// registry removal below happen whatever it returns.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback()
									{

										@Override
										public void onComplete(final boolean success)
										{
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0 && caches != null)
								{
									caches.remove(filename);
								}
								mergeSuccessful = true;
							}

						}
					}

					if(mergeSuccessful)
					{
						// Stamping the change time marks the merged entries as unsaved, so the
						// next saveIfChanged writes them to currentFile.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					else if(!mergeAndDelete && filename.equals(loadingFile))
					{
						// Runs only for non-merge loads whose name matches loadingFile;
						// loadingFile is cleared after switchCache, which is why switchCache's own
						// loadCache call is treated as a repeat.
						switchCache(filename, true);
						if(filename.equals(queuedLoadFile)) queuedLoadFile = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.elronor.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only the load that was asked for is reported as cancelled; a stale result leaves
				// loadingFile untouched.
				if(filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.elronor.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra("com.elronor.app.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only flagged in preferences; a missing ordinary load
				// is reported as an error and frees loadingFile.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.elronor.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra("com.elronor.app.extra.MERGE_AND_DELETE", false);
				// Merge-load errors are silent; only a failure of the requested load is broadcast.
				if(!mergeAndDelete && filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}
    
    /**
     * Handles results of SET_DOWNLOADED requests forwarded by the downloader receiver for cache
     * files that are not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Autoplay and the DOWNLOADED broadcast happen in both branches; only a key that is
			// still pending also lowers activeDownloads.
			if ("com.elronor.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.elronor.app.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.elronor.app.extra.PATH");
                    
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // A key still pending here was not in the current map when its download
                    // finished, because that receiver removes pending keys only for entries it
                    // applies, so each download lowers the counter once.
                    if(AudioCacheService.this.isPending(key))
                    {
                        if(AudioCacheService.this.pendingUrls != null)
                        {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if(AudioCacheService.this.pendingUrls.isEmpty())
                            {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
					
						broadcastDownloaded(key, path);
					
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
						// The key was already settled by the downloader receiver, so only the
						// broadcast is sent.
						broadcastDownloaded(key, path);
					}
                }
			}
			else if ("com.elronor.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.elronor.app.extra.KEY");
                // Cancellation only settles the pending set and counter; no broadcast is sent.
                if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key))
				{
					if(AudioCacheService.this.pendingUrls != null)
                    {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if(AudioCacheService.this.pendingUrls.isEmpty())
                        {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
					
                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
			}
			else if ("com.elronor.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.elronor.app.extra.KEY");
                // Errors are handled like cancellation: no broadcast, only the pending and counter
                // bookkeeping, with the same save and foreground exit at 0.
                if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key))
                {
                    if(AudioCacheService.this.pendingUrls != null)
                    {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if(AudioCacheService.this.pendingUrls.isEmpty())
                        {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
					
                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
			}
		}
	}
}
