/*
 * Downloads requested files one at a time on a single worker thread and reports each stage by
 * local broadcast. Each start intent goes to download(). It skips the fetch when the target exists
 * and OVERWRITE is off. Otherwise it streams the response to disk, checking the cancelled flag
 * that onDestroy sets. Every broadcast is built by result(), which copies the source URI, target
 * path and cache file name from the request, so receivers can match results to requests.
 */
package com.elronor.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one download at a time off the main
 * thread, and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED; ERROR with a message when the
 * server answers with an error or an unacceptable type or can't be reached; CANCELLED when the
 * service is stopped during a download. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends Service {

	/**
	 * A single thread keeps downloads in start order, which the stopSelf(startId) in
	 * onStartCommand relies on.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * volatile because onDestroy writes it on the main thread while the worker reads it between
	 * buffers.
	 */
	private volatile boolean cancelled;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(intent);
				// Downloads run in order, so the last one started stops the service.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The flag is set before shutdown, so a running transfer stops at its next buffer.
		// Requests already queued still run, and any that fetch end as CANCELLED without writing
		// bytes.
		cancelled = true;
		executor.shutdown();
		super.onDestroy();
	}

	private Intent result(String action, Intent request)
	{
		Intent broadcast = new Intent("com.elronor.app.FileDownloader.broadcast." + action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
		return broadcast;
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void download(Intent request)
	{
		final File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// An existing file with OVERWRITE off skips the network and goes straight to DOWNLOADED,
		// the same result a fresh fetch gives.
		if(!file.exists() || request.getBooleanExtra("com.elronor.app.extra.OVERWRITE", false))
		{
			HttpURLConnection connection = null;
			try {
				// DOWNLOADING is sent before connecting, so a connection failure still follows it
				// with ERROR.
				send(result("DOWNLOADING", request));
				connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
				String accept = request.getStringExtra("com.elronor.app.extra.ACCEPT_HEADER");
				if(accept != null) connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				// Any code but 200 is an error. For example, a 404 gives the message "HTTP 404 "
				// followed by the server's reason phrase.
				if(code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				String type = connection.getContentType();
				ArrayList<String> unacceptable = request.getStringArrayListExtra("com.elronor.app.extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type before ';' is compared, so "text/html; charset=utf-8"
				// matches a listed "text/html". The comparison is case-sensitive.
				if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				{
					throw new IOException("Unacceptable content type " + type);
				}
				// The result of mkdirs is not checked. A missing folder surfaces as the
				// FileOutputStream's IOException.
				file.getParentFile().mkdirs();
				// total is -1 when the server sends no length. It is passed on as it is.
				long total = connection.getContentLengthLong(), bytes = 0, lastProgress = 0;
				try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					int n;
					// cancelled is tested before each read, so a cancel stops within one 8192-byte
					// buffer.
					while(!cancelled && (n = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, n);
						bytes += n;
						// At most two progress reports a second.
						if(SystemClock.uptimeMillis() - lastProgress >= 500)
						{
							lastProgress = SystemClock.uptimeMillis();
							send(result("PROGRESS", request)
									.putExtra("com.elronor.app.extra.PROGRESS_BYTES", bytes)
									.putExtra("com.elronor.app.extra.TOTAL_BYTES", total));
						}
					}
				}
				// The partial file is removed, so no truncated file is left to look like a
				// download.
				if(cancelled)
				{
					file.delete();
					send(result("CANCELLED", request));
					return;
				}
			} catch (IOException e) {
				// The target is deleted on every failure, including an existing file the request
				// meant to overwrite.
				file.delete();
				// toString is the fallback, so a message-less exception still sends a non-empty
				// message.
				send(result("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString()));
				return;
			} finally {
				if(connection != null) connection.disconnect();
			}
		}
		// The autoplay extras are passed on untouched; nothing here acts on them.
		PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
		send(result("DOWNLOADED", request)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent));
	}
}
