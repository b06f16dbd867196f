/*
 * End-to-end tests of AudioCacheService with its worker services, the downloader and a local HTTP
 * server. Each test starts the service with run() and sends it action intents through
 * onStartCommand. It then waits in await(), which in turn runs any services that were started,
 * idles the main looper and scans what recorder has collected in broadcasts. controllers keeps
 * every service started, so tearDown can destroy them. startId rises across all starts in a test.
 */
package com.elronor.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elronor.app.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService as a caller does. Robolectric runs no started service, so the test
 * plays the system: it runs each service the code starts, and idles the main looper, where
 * LocalBroadcastManager delivers, while the workers' threads run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The body the server returns for non-HTML paths, compared byte for byte after a download.
	 */
	private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

	private Application app;
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	/**
	 * Appended on the main thread as broadcasts are delivered. Tests clear it when an earlier
	 * broadcast of the same action would satisfy the next await.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	/**
	 * Incremented by every run(), so each start gets a distinct id, as stopSelf(startId) expects.
	 */
	private int startId;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Only the service's own AudioCache actions are recorded. The workers' broadcasts, such as
		// FileDownloader's, carry other prefixes and are not.
		for(String action : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR"})
		{
			filter.addAction("com.elronor.app.AudioCache.broadcast." + action);
		}
		// An intent with categories matches a filter only if the filter lists all of them, so
		// CATEGORY_DEFAULT is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Destroying each service runs its onDestroy; FileDownloader, for example, cancels and
		// shuts down its executor.
		for(ServiceController<?> controller : controllers) controller.destroy();
		if(server != null) server.stop(0);
	}

	private <T extends android.app.Service> T run(Class<T> cls, Intent intent)
	{
		// create followed by startCommand mirrors the system's onCreate and onStartCommand calls.
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
		controllers.add(controller);
		return controller.get();
	}

	private AudioCacheService startService()
	{
		return run(AudioCacheService.class, new Intent("com.elronor.app.AudioCache.action.START"));
	}

	private static Intent action(String name)
	{
		return new Intent("com.elronor.app.AudioCache.action." + name);
	}

	/** Runs every service started so far, as the system would. */
	@SuppressWarnings("unchecked")
	private void runStartedServices()
	{
		Intent intent;
		// getNextStartedService removes each intent it returns, so each started service runs once.
		// Services started during a run are picked up by the same loop.
		while((intent = shadowOf(app).getNextStartedService()) != null)
		{
			try {
				// The class named in the intent's component decides which service gets built.
				run((Class<android.app.Service>) Class.forName(intent.getComponent().getClassName()), intent);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs started services and idles the main looper until a broadcast of that action comes. */
	private Intent await(String broadcast) throws InterruptedException
	{
		String action = "com.elronor.app.AudioCache.broadcast." + broadcast;
		// Up to 1000 rounds of 10 ms, about ten seconds, before the test fails.
		for(int i = 0; i < 1000; i++)
		{
			runStartedServices();
			// Idling delivers the broadcasts that the worker threads posted to the main looper.
			shadowOf(getMainLooper()).idle();
			// The whole list is searched, so a matching broadcast from earlier in the test also
			// counts.
			for(Intent intent : broadcasts)
			{
				if(action.equals(intent.getAction())) return intent;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No " + broadcast + " broadcast");
	}

	private String serve() throws IOException
	{
		// Port 0 lets the system pick a free port; the returned base URL carries it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// .html paths get an HTML body typed text/html. Other paths get AUDIO as audio/mpeg.
			// Paths starting with /missing get 404 with the same body.
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try(OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** An item with a saved file in the cache folder. */
	private static File cachedItem(AudioCacheService service, String key, String fileName) throws IOException
	{
		// The name is set in the service's map directly, so getFilePath resolves under the cache
		// folder before the file is written.
		service.cache.setFileName(key, fileName);
		service.setItemSaved(key, true);
		File file = new File(service.getFilePath(key));
		file.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(file)) { out.write(AUDIO); }
		return file;
	}

	@Test
	public void startCreatesTheChannelAndBindingHandsOverTheService()
	{
		AudioCacheService service = startService();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		assertNotNull(manager.getNotificationChannel(AudioCacheService.CHANNEL_ID));
		AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		assertSame(service, api);
	}

	@Test
	public void setItemAndTheBoundSettersBroadcastStatusChanges() throws Exception
	{
		AudioCacheService service = startService();
		String key = "http://example.invalid/set.mp3";
		// Id 2 follows the id 1 that startService used.
		service.onStartCommand(action("SET_ITEM").putExtra(AudioCacheService.EXTRA_FILE, key).putExtra(AudioCacheService.EXTRA_STATUS, "QUEUED"), 0, 2);
		Intent change = await("STATUS_CHANGE");
		assertEquals(key, change.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));

		AudioCacheApi api = service;
		// The bound setters should change the item and broadcast the new status, just as the
		// SET_ITEM action does.
		api.setProgressStatus(key, 40, CacheStatus.DOWNLOADING);
		api.setItemSaved(key, true);
		shadowOf(getMainLooper()).idle();
		assertEquals("DOWNLOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals(CacheStatus.DOWNLOADING, api.getItem(key).status);
		assertEquals(40, api.getItem(key).progress);
		assertTrue(api.isLoaded(key));
		assertTrue(api.isCached(key));
		// No file name was ever set, so the path is empty even though the item is marked cached.
		assertEquals("", api.getFilePath(key));
		assertFalse(api.isLoaded("http://example.invalid/other.mp3"));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception
	{
		AudioCacheService service = startService();
		String key = "http://example.invalid/delete.mp3";
		File file = cachedItem(service, key, "delete-test.mp3");
		service.onStartCommand(action("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, key), 0, 2);
		Intent deleted = await("DELETED");
		assertEquals(key, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(file.exists());
		assertFalse(service.isCached(key));
		assertEquals(CacheStatus.READY, service.getItem(key).status);
	}

	@Test
	public void anItemPastTheSizeLimitDropsTheEldestAndItsFile() throws Exception
	{
		AudioCacheService service = startService();
		String eldest = "http://example.invalid/eldest.mp3";
		File file = cachedItem(service, eldest, "eldest-test.mp3");
		// Adding that many items after eldest makes the count one past the default size, so eldest
		// is evicted and its file deleted.
		for(int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
		{
			service.setItemStatus("http://example.invalid/" + i + ".mp3", CacheStatus.READY);
		}
		assertEquals(eldest, await("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(file.exists());
		assertFalse(service.isLoaded(eldest));
	}

	@Test
	public void aSavedCacheLoadsIntoAFreshService() throws Exception
	{
		AudioCacheService first = startService();
		String key = "http://example.invalid/saved.mp3";
		first.setItemStatus(key, CacheStatus.DOWNLOADED);
		first.cache.setFileName(key, "saved.mp3");
		first.setItemSaved(key, true);
		first.onStartCommand(action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "save-load"), 0, 2);
		assertEquals("save-load", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// Cleared so the first service's SAVED and status broadcasts can't satisfy the awaits that
		// follow.
		broadcasts.clear();
		AudioCacheService second = startService();
		second.onStartCommand(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "save-load"), 0, 2);
		assertEquals("save-load", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(second.isCached(key));
		assertEquals(CacheStatus.DOWNLOADED, second.getItem(key).status);
		assertEquals("saved.mp3", second.getItemName(key));
		// A successful load makes that file the service's current one.
		assertEquals("save-load", second.currentFile);
	}

	@Test
	public void loadingAMissingOrUnreadableFileBroadcastsAnError() throws Exception
	{
		// A line without tabs fails load's five-field check, so this file exists but can't be
		// read.
		Files.write(app.getFileStreamPath("unreadable").toPath(), "no tabs here\n".getBytes());
		AudioCacheService service = startService();
		for(String name : new String[] {"no-such-file", "unreadable"})
		{
			broadcasts.clear();
			service.onStartCommand(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, name), 0, 2);
			// Both a missing file and an unreadable one give an ERROR with an empty EXTRA_FILE,
			// and the current file stays empty.
			assertEquals("", await("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
			assertEquals("", service.currentFile);
		}
	}

	@Test
	public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentCache() throws Exception
	{
		AudioCacheService service = startService();
		String key = "http://example.invalid/old.mp3";
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		old.setFileName(key, "old.mp3");
		old.setSaved(key, true);
		File file = app.getFileStreamPath("merge-old");
		old.save(file);

		// The loader is started directly with the merge flag, as a worker of the service would
		// start it.
		app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "merge-old")
				.putExtra("com.elronor.app.extra.MERGE_AND_DELETE", true));
		assertEquals("merge-old", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCached(key));
		// Polls up to 500 times at 10 ms each for the old file to disappear.
		for(int i = 0; i < 500 && file.exists(); i++) { Thread.sleep(10); }
		assertFalse(file.exists());
		// The merged name is recorded in the service's preferences, and no map stays registered
		// under it.
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merge-old", false));
		assertNull(AudioCacheService.getCache("merge-old"));
	}

	@Test
	public void onlyIfChangedSavesNothingUnchanged() throws Exception
	{
		AudioCacheService service = startService();
		Intent save = action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "only-if-changed").putExtra("com.elronor.app.extra.ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 2);
		// Nothing has changed since the service started, so no saver is started.
		assertNull(shadowOf(app).peekNextStartedService());
		service.setItemStatus("http://example.invalid/changed.mp3", CacheStatus.READY);
		service.onStartCommand(save, 0, 3);
		// One status change is enough to make the same request start the saver.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aLoadAskedForDuringASaveWaitsForIt() throws Exception
	{
		AudioCacheService service = startService();
		service.onStartCommand(action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "queued-load"), 0, 2);
		service.onStartCommand(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "queued-load"), 0, 3);
		Intent saver = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		// Only the saver is queued; the load waits, so it can't read the file before it is
		// written.
		assertNull(shadowOf(app).peekNextStartedService());
		run(AudioCacheSaver.class, saver);
		assertEquals("queued-load", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals("queued-load", service.currentFile);
	}

	@Test
	public void downloadFetchesTheItemIntoTheCacheAndAutoplays() throws Exception
	{
		String url = serve() + "/track.mp3";
		AudioCacheService service = startService();
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 2);
		Intent downloaded = await("DOWNLOADED");
		// DOWNLOADING came earlier, and await still finds it in the list, which was not cleared.
		assertEquals(url, await("DOWNLOADING").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertEquals(service.getFilePath(url), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
		// The autoplay PendingIntent should have been sent; Robolectric records it as a broadcast
		// of its wrapped intent.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Asking again for a cached URL answers ALREADY_IN_CACHE with the same path instead of
		// downloading.
		assertTrue(service.requestDownload(url));
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDownloadIsRecordedInTheCacheFileItWasAskedFor() throws Exception
	{
		String url = serve() + "/other.mp3";
		AudioCacheService service = startService();
		for(String name : new String[] {"updater-a", "updater-b"})
		{
			service.onStartCommand(action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, name), 0, 2);
			await("SAVED");
			broadcasts.clear();
		}
		service.onStartCommand(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "updater-a"), 0, 3);
		await("LOADED");
		broadcasts.clear();

		service.requestDownload(url);
		// Taken but not yet run, so the load of updater-b completes while this download is still
		// pending.
		Intent downloader = shadowOf(app).getNextStartedService();
		service.onStartCommand(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "updater-b"), 0, 4);
		await("LOADED");
		assertEquals("updater-b", service.currentFile);

		run(FileDownloader.class, downloader);
		// The first DOWNLOADED comes from the active map, which holds the item too; the second
		// follows the updater's result.
		await("DOWNLOADED");
		// Cleared so the next await waits for a new DOWNLOADED rather than the one just seen.
		broadcasts.clear();
		await("DOWNLOADED");
		// updater-a, the file active when the download was asked for, must now record the item.
		CacheItem recorded = AudioCacheMap.load(app.getFileStreamPath("updater-a")).get(url);
		assertTrue(recorded.saved);
		assertEquals(CacheStatus.DOWNLOADED, recorded.status);
		assertEquals(new File(service.getFilePath(url)).getName(), recorded.fileName);
	}

	@Test
	public void aFailedDownloadEndsInAnError() throws Exception
	{
		String base = serve();
		AudioCacheService service = startService();
		// A 404 reply and an HTML reply both have to end in ERROR for the requested URL.
		for(String url : new String[] {base + "/missing.mp3", base + "/page.html"})
		{
			broadcasts.clear();
			service.requestDownload(url);
			Intent error = await("ERROR");
			assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
			assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
			assertEquals(CacheStatus.ERROR, service.getItem(url).status);
			// No file is left behind in either case.
			assertFalse(new File(service.getFilePath(url)).exists());
		}
	}
}
