/*
 * Holds the cache's per-URL records in insertion order, capped at maxSize, and writes and reads
 * them as a tab-separated text file. Every setter goes through item(), which creates an empty
 * record the first time a key is used. Setting anything on an unknown key therefore inserts it,
 * and can push out the eldest entry. When that happens, removeEldestEntry deletes the evicted
 * entry's file with a FileDeleteTask and tells deleteListener. statusListener hears every
 * setStatus. File names are stored relative to the AudioCache folder on external storage.
 */
package com.elronor.app;

import android.os.Environment;

import com.elronor.app.CacheItem.CacheStatus;
import com.elronor.app.FileDeleteTask.FileDeleteCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by URL, oldest first. Past maxSize the eldest item is dropped and its
 * file deleted, which deleteListener is told of.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

	public interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, every put is evicted straight away, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public AudioCacheStatusListener statusListener;
	public FileDeleteListener deleteListener;
	private final int maxSize;

	public AudioCacheMap(int maxSize, FileDeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
	{
		// LinkedHashMap calls this after each insert. For example, with maxSize 2, putting a, b
		// and then c makes size 3, so a is dropped.
		if(size() <= maxSize) return false;
		final String key = eldest.getKey();
		final String path = getFilePath(key);
		// An item with no file name has an empty path. It leaves the map with no delete and no
		// callback.
		if(path.length() > 0 && new File(path).exists())
		{
			new FileDeleteTask(new FileDeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					// Runs on the main thread from onPostExecute, after the entry is already gone
					// from the map.
					if(deleteListener != null) deleteListener.onFileDeleted(key, path, success);
				}
			}).execute(path);
		}
		// The entry is removed at once, even while its file deletion is still pending or if it
		// later fails.
		return true;
	}

	public void merge(AudioCacheMap other)
	{
		// Keys already present take the other map's items but keep their place; new keys are
		// appended. Overflow evicts and deletes files as any put does.
		putAll(other);
	}

	private CacheItem item(String key)
	{
		CacheItem item = get(key);
		if(item == null)
		{
			// Creating the record here is what lets setters accept keys the map has never seen.
			item = CacheItem.empty();
			put(key, item);
		}
		return item;
	}

	public void setStatus(String key, CacheStatus status)
	{
		item(key).status = status;
		// The listener is called after the item holds the new status.
		if(statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public void setProgress(String key, int progress, CacheStatus status)
	{
		// Progress is set first, so a listener reacting to the status already sees the new
		// progress.
		setProgress(key, progress);
		setStatus(key, status);
	}

	public void setSaved(String key, boolean saved)
	{
		item(key).saved = saved;
	}

	public void setFileName(String key, String fileName)
	{
		item(key).fileName = fileName;
	}

	public boolean isCached(String key)
	{
		CacheItem item = get(key);
		// An unknown key counts as not cached and is not created by this check.
		return item != null && item.saved;
	}

	public String getFileName(String key)
	{
		CacheItem item = get(key);
		return item == null ? "" : item.fileName;
	}

	public String getFilePath(String key)
	{
		String fileName = getFileName(key);
		// An empty name gives an empty path rather than the folder's own path.
		return fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
	}

	public String getDirectory()
	{
		// Recomputed on every call from the external storage root.
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	/**
	 * The last segment of the URL's path, made safe for a file name and numbered when a file of
	 * that name is already in the folder.
	 */
	public String generateFileName(String key)
	{
		String name = key.replaceAll("[?#].*$", "");
		// The last segment, a%20b.mp3, has % replaced, giving a_20b.mp3.
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if(name.length() == 0) name = "audio";
		int dot = name.lastIndexOf('.');
		// dot > 0 means a name like .mp3 stays whole as the base, with no extension.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		// Tries base_1, base_2 and so on. With taken.mp3 and taken_1.mp3 on disk, the result is
		// taken_2.mp3. Only files on disk are checked, not names recorded in the map.
		for(int i = 1; new File(getDirectory(), name).exists(); i++)
		{
			name = base + "_" + i + extension;
		}
		return name;
	}

	/**
	 * The cache file: one line an item, its key, file name, status, saved flag and progress
	 * separated by tabs.
	 */
	public void save(File file) throws IOException
	{
		try(Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			// Entries are written in map order, so load restores the same eldest-first order.
			for(Map.Entry<String, CacheItem> entry : entrySet())
			{
				CacheItem item = entry.getValue();
				out.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name() + "\t" + item.saved + "\t" + item.progress + "\n");
			}
		}
	}

	public static AudioCacheMap load(File file) throws IOException
	{
		// The new map has the default size and no delete listener. A file with more lines than
		// that size loses its earliest entries on put, and their files are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
		{
			String line;
			while((line = in.readLine()) != null)
			{
				// A limit of -1 keeps trailing empty fields, so a line with an empty file name
				// still splits into five.
				String[] fields = line.split("\t", -1);
				// Any other count fails the whole load. valueOf and parseInt also throw on bad
				// text, but as unchecked exceptions, not IOException.
				if(fields.length != 5) throw new IOException("Malformed cache line: " + line);
				CacheItem item = CacheItem.empty();
				item.fileName = fields[1];
				item.status = CacheStatus.valueOf(fields[2]);
				item.saved = Boolean.parseBoolean(fields[3]);
				item.progress = Integer.parseInt(fields[4]);
				map.put(fields[0], item);
			}
		}
		return map;
	}
}
