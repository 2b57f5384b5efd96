package com.zenmetro.lagubuatmaingame;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback whether it worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Told when the deletion is over.
	 */
	public interface DeleteCallback {
		/**
		 * Called on the main thread when the deletion is over.
		 * @param success true if the file was deleted
		 */
		void onComplete(boolean success);
	}

	/**
	 * Callback told of the result.
	 */
	private final DeleteCallback callback;

	/**
	 * Creates a task that tells the specified callback of the result.
	 */
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Deletes the file at the first path given.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	/**
	 * Tells the callback of the result.
	 */
	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
