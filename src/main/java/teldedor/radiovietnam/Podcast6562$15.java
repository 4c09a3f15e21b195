/*
 * Forwards the track info result for one audio item to its Podcast6562 owner. When a loaded page
 * reports media type -3 or -1, it keeps the page's HTML on the owner.
 */
package teldedor.radiovietnam;

final class Podcast6562$15 implements StreamStatusTask.TrackInfoListener {
	final Podcast6562 podcast;
	final AudioItem item;

	Podcast6562$15(Podcast6562 this$0, AudioItem item) {
		podcast = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (MediaResult result) {
		Podcast6562.access$2700(podcast, item, result);
	}

	@Override
	public final void onPageLoaded (String html, int mediaType) {
		if ((mediaType == -3) || (mediaType == -1)) {
			podcast.lastBadHtml = html;
		}
	}
}
