/*
 * Base for background track-info lookups. A subclass implements doInBackground for its parameter
 * type P, and AsyncTask runs onPostExecute on the main thread, where the result goes to the
 * listener given at construction.
 */
package teldedor.radiovietnam;

import android.os.AsyncTask;

/**
 * Looks up track info in the background and hands the result to a listener on the main thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, MediaResult> {
    /** Receives a task's result. */
    interface Listener {
        /** Called on the main thread with the result, never null: MediaResult.empty() on failure. */
        void onTrackInfo(MediaResult result);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Delivers the result, or MediaResult.empty() in place of null. A cancelled task delivers nothing. */
    @Override
    protected void onPostExecute(MediaResult result) {
        // With a null listener the task's result is dropped. After cancel, AsyncTask calls
        // onCancelled instead of this method, so a cancelled task skips delivery.
        if (listener != null) {
            listener.onTrackInfo(result != null ? result : MediaResult.empty());
        }
    }
}
