/*
 * Runs File.delete on the first path given to execute, on a background thread, and passes the
 * boolean result to the callback on the main thread.
 */
package teldedor.radiovietnam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its callback on the main thread whether the
 * file went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Receives the outcome of the delete. */
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; the result is false when the file was not deleted, including when
        // it did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
