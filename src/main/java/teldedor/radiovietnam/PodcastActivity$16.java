/*
 * Fills PodcastActivity's track-info fields from the media metadata of one podcast item, then
 * shows dialog 2 and logs an analytics event. The title and description always come from the item,
 * while artist, album and year come from the metadata when it is present.
 */
package teldedor.radiovietnam;

final class PodcastActivity$16 implements MetadataCallback {
    final PodcastActivity this$0;

    final AudioItem val$item;

    PodcastActivity$16(PodcastActivity paramPodcastActivity, AudioItem paramAudioItem)
    {
        this.this$0 = paramPodcastActivity;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata paramMediaMetadata)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;

        // Null metadata is accepted; artist, album and year then end up as empty strings rather
        // than null.
        if (null != paramMediaMetadata)
        {
            this.this$0.trackInfoArtist = paramMediaMetadata.artist;
            this.this$0.trackInfoAlbum = paramMediaMetadata.album;
            this.this$0.trackInfoYear = paramMediaMetadata.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoView();
        // The flag is set and the dialog is prepared only after updateTrackInfoView has been given
        // the filled fields.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
