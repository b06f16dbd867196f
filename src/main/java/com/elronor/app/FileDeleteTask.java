/*
 * Deletes one file in AsyncTask's background and hands File.delete's result to an optional
 * callback.
 */
package com.elronor.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. The result is false for a missing file or one that can't be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// onPostExecute runs on the main thread, so the callback does too.
		if(callback != null) callback.onComplete(success);
	}
}
