/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package teldedor.radiovietnam;

import android.widget.Toast;

final class Podcast6562$18 implements Runnable {
	final Podcast6562 podcast;

	Podcast6562$18(Podcast6562 this$0) {
		podcast = this$0;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
