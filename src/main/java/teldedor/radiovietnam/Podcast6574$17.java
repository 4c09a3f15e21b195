/*
 * Shows the track-info dialog with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields, then logs the analytics event for the file-descriptor error
 * case.
 */
package teldedor.radiovietnam;

final class Podcast6574$17 implements Runnable
{

	final Podcast6574 podcast;
	final AudioItem item;

	Podcast6574$17(Podcast6574 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	public final void run()
	{
		podcast.removeDialog(3);
		podcast.hideTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
