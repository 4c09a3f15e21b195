/*
 * Closes dialog 3 on PodcastActivity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package teldedor.radiovietnam;

import android.widget.Toast;

final class PodcastActivity$18 implements Runnable {
    final PodcastActivity this$0;

    PodcastActivity$18(PodcastActivity paramPodcastActivity) {
        this.this$0 = paramPodcastActivity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
