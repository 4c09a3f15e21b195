/*
 * Runnable that shows track info for an item using only its own title and description, then opens
 * dialog 2 and records an analytics event marking the AssetFileDescriptor error path.
 */
package teldedor.radiovietnam;

final class FallbackTrackInfoRunnable implements Runnable {
	private final Podcast26217 podcast;
	private final AudioItem item;
	FallbackTrackInfoRunnable(Podcast26217 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast26217.hideLoadingIndicator(podcast);
		Podcast26217.restoreListPosition(podcast);
		podcast.trackInfoTitle = item.title;
    	// These shared fields are emptied so values from an earlier track do not stay on screen.
    	podcast.trackInfoArtist = "";
    	podcast.trackInfoAlbum = "";
    	podcast.trackInfoYear = "";
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	Podcast26217.updateTrackInfoView(podcast);
    	podcast.showingTrackInfo = true;
    	podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
