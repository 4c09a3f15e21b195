/*
 * Receives the result of a track-info lookup for one audio item and hands it, with that item, to a
 * handler on Podcast6569.
 */
package teldedor.radiovietnam;

final class Podcast6569$15 implements StreamStatusTask.TrackInfoListener {
    final Podcast6569 podcast;
    final AudioItem audioItem;

    Podcast6569$15(Podcast6569 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        Podcast6569.access$2700(this.podcast, this.audioItem, mediaResult);
    }

    @Override
    public final void onError(String errorResponse, int taskCode) {
        switch (taskCode) {
            // Only task codes -3 and -1 keep the error text on the podcast; other codes are
            // ignored.
            case -3:
            case -1:
                this.podcast.trackInfoError = errorResponse;
                return;

            default:
                return;
        }
    }
}
