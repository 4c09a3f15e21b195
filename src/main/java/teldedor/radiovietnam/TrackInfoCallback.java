/*
 * Listener for a stream status task that hands track-info results, with the stored item, to
 * Podcast26217.showTrackInfo, and keeps the HTML from only two error statuses.
 */
package teldedor.radiovietnam;

// @see MediaResult
final class TrackInfoCallback implements StreamStatusTask.TrackInfoListener  {
	private final Podcast26217 podcast;
	private final AudioItem item;
	TrackInfoCallback(Podcast26217 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(MediaResult mediaResult) {
		Podcast26217.showTrackInfo(podcast, item, mediaResult);
	}
	@Override
	public final void onStatus(String html, int status) {
		// remember the response for the error statuses -3 and -1
		if(status == -3 || status == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
