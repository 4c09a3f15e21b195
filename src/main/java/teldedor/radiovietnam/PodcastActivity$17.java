/*
 * Fallback that shows the track-info dialog for one podcast item using only its title and
 * description, with every other field left empty. Its analytics label marks it as the
 * AssetFileDescriptor error path.
 */
package teldedor.radiovietnam;

final class PodcastActivity$17 implements Runnable {
    final PodcastActivity this$0;

    final AudioItem val$item;

    PodcastActivity$17(PodcastActivity paramPodcastActivity, AudioItem paramAudioItem)
    {
        this.this$0 = paramPodcastActivity;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);

        this.this$0.clearTrackInfo();
        // Unlike the metadata path, prepareTrackInfoDialog runs here before the title and
        // description are assigned.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
