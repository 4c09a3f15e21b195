/*
 * Callback that copies media metadata into the podcast's track-info fields and shows them in
 * dialog 2, logging an analytics event. The title and description always come from the item.
 */
package teldedor.radiovietnam;

final class TrackInfoMetadataCallback implements MetadataCallback {
	private final Podcast26217 podcast;
	private final AudioItem item;
	TrackInfoMetadataCallback(Podcast26217 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(MediaMetadata mediaMetadata) {
		podcast.removeDialog(3);
		Podcast26217.hideLoadingIndicator(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so they are
		// not kept from a previous track.
		if(null != mediaMetadata) {
			podcast.trackInfoArtist = mediaMetadata.artist;
	    	podcast.trackInfoAlbum = mediaMetadata.album;
	    	podcast.trackInfoYear = mediaMetadata.year;
		} else {
			podcast.trackInfoArtist = "";
	    	podcast.trackInfoAlbum = "";
	    	podcast.trackInfoYear = "";
		}
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	Podcast26217.updateTrackInfoView(podcast);
    	podcast.showingTrackInfo = true;
		Podcast26217.restoreListPosition(podcast);
    	podcast.showDialog(2);
    	Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
