/*
 * Fills the owner's track-info fields for one item from the returned MediaMetadata, blanking
 * artist, album and year when it is null. It then swaps dialog 3 for dialog 2 and logs an
 * analytics event.
 */
package teldedor.radiovietnam;

final class Podcast6562$16 implements MetadataCallback {
	final Podcast6562 podcast;
	final AudioItem item;

	Podcast6562$16(Podcast6562 this$0, AudioItem audioItem) {
		podcast = this$0;
		item = audioItem;
	}

	@Override
	public final void onMetadata (MediaMetadata metadata) {
		podcast.removeDialog(3);
		Podcast6562.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		if (metadata != null) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast6562.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast6562.access$4900(podcast);
		podcast.showDialog(2);
		Analytics.sendEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
