/*
 * Deletes one file on a background thread and hands the result of File.delete to a callback on the
 * main thread.
 */
package os.useful.nostalgia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread, then answers its callback on the main
 * thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete gives false when the file is absent or can not be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
