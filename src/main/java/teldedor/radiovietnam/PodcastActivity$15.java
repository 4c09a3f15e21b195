/*
 * Relays the result of a track-info lookup for one podcast item back to the owning
 * PodcastActivity. A result is handed to showTrackInfo.
 */
package teldedor.radiovietnam;

final class PodcastActivity$15 implements TrackInfoLoader.TrackInfoListener {
    final PodcastActivity this$0;

    final AudioItem val$item;

    PodcastActivity$15(PodcastActivity paramPodcastActivity, AudioItem paramAudioItem)
    {
        this.this$0 = paramPodcastActivity;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onResult(MediaResult paramMediaResult)
    {
        this.this$0.showTrackInfo(this.val$item, paramMediaResult);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml; any other error is
        // dropped without showing anything.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.this$0.lastBadHtml = paramString;
        }
    }
}
