/*
 * Runnable that removes dialog 3 from the podcast screen and shows a long toast saying track info
 * could not be obtained.
 */
package teldedor.radiovietnam;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	private final Podcast26217 podcast;
	UnableToGetTrackInfoRunnable(Podcast26217 podcast) {
		this.podcast = podcast;
	}
	@Override
    public final void run() {
    	podcast.removeDialog(3);
    	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
