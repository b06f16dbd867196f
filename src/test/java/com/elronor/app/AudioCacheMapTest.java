/*
 * Tests AudioCacheMap's file naming and eviction under Robolectric, which provides Environment and
 * a file system.
 */
package com.elronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.app.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void generatedNamesComeFromTheUrlAndAvoidFilesInTheFolder() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		// % is not an allowed character, so it becomes _. The query and fragment are dropped
		// before the last segment is taken.
		assertEquals("a_20b.mp3", map.generateFileName("http://host/dir/a%20b.mp3?token=1#t"));
		assertEquals("audio", map.generateFileName("http://host/"));
		File folder = new File(map.getDirectory());
		folder.mkdirs();
		// Both names must be new; createNewFile returns false if a file is left over from an
		// earlier run.
		assertTrue(new File(folder, "taken.mp3").createNewFile());
		assertTrue(new File(folder, "taken_1.mp3").createNewFile());
		assertEquals("taken_2.mp3", map.generateFileName("http://host/taken.mp3"));
	}

	@Test
	public void theEldestItemGoesFirstAndOneWithoutAFileIsDroppedSilently()
	{
		final List<String> deleted = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.FileDeleteListener() {
			@Override
			public void onFileDeleted(String key, String path, boolean success) {
				deleted.add(key);
			}
		});
		// a is inserted first. Updating it again does not move it, so adding c past the cap of 2
		// evicts a, not b.
		map.setStatus("a", CacheStatus.READY);
		map.setStatus("b", CacheStatus.READY);
		map.setStatus("a", CacheStatus.QUEUED);
		map.setStatus("c", CacheStatus.READY);
		assertFalse(map.containsKey("a"));
		assertTrue(map.containsKey("b") && map.containsKey("c"));
		// None of the items had a file name, so no deletion ran and the listener was never called.
		assertTrue(deleted.isEmpty());
	}
}
