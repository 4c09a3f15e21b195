/*
 * Once media metadata arrives for one item, it closes dialog 3 and refills the track-info fields:
 * title and description always come from the item, while artist, album and year come from the
 * metadata, or are blank when it is null. It then refreshes the track info, marks it as showing,
 * opens dialog 2 and logs an analytics event.
 */
package teldedor.radiovietnam;

final class Podcast6574$16 implements MediaMetadataListener
{

	final Podcast6574 podcast;
	final AudioItem item;

	Podcast6574$16(Podcast6574 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	public final void onMetadata(MediaMetadata mediaMetadata)
	{
		podcast.removeDialog(3);
		podcast.hideTrackInfo();
		podcast.trackInfoTitle = item.title;
		if (mediaMetadata != null)
		{
			podcast.trackInfoArtist = mediaMetadata.artist;
			podcast.trackInfoAlbum = mediaMetadata.album;
			podcast.trackInfoYear = mediaMetadata.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
