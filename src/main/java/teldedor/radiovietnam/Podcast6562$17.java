/*
 * Shows the track-info dialog for one item with only its title and description, blanking the other
 * fields, after closing dialog 3. Its analytics label marks the AssetFileDescriptor error path.
 */
package teldedor.radiovietnam;

final class Podcast6562$17 implements Runnable {
	final Podcast6562 podcast;
	final AudioItem item;

	Podcast6562$17(Podcast6562 this$0, AudioItem audioItem) {
		podcast = this$0;
		item = audioItem;
	}

	@Override
	public final void run () {
		podcast.removeDialog(3);
		Podcast6562.access$4700(podcast);
		Podcast6562.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast6562.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.sendEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
