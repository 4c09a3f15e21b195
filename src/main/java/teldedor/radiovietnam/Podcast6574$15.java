/*
 * Passes the track-info lookup result for one audio item back to its Podcast6574 screen; on an
 * error, it keeps the description in lastBadHtml only for error codes -3 and -1 and ignores all
 * others.
 */
package teldedor.radiovietnam;

final class Podcast6574$15 implements TrackInfoFetcher.TrackInfoListener {
	final Podcast6574 podcast;
  final AudioItem item;

	Podcast6574$15(Podcast6574 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult result) {
		podcast.onTrackInfoResult(
			item,
			result);
	}

	@Override
	public final void onError(String description, int errorAction) {
		// Only these error codes keep the description
		switch (errorAction) {
		case -3:
		case -1:
			podcast.lastBadHtml = description;
			break;
		}
	}
}
