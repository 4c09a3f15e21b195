/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package teldedor.radiovietnam;

import android.widget.Toast;

final class Podcast6569$18 implements Runnable {
    final Podcast6569 podcast;

    Podcast6569$18(Podcast6569 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
