/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, since a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package teldedor.radiovietnam;

import android.widget.Toast;

final class Podcast6574$18 implements Runnable
{

	final Podcast6574 podcast;

	Podcast6574$18(Podcast6574 podcast)
	{
		this.podcast = podcast;
	}

	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
