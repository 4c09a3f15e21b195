/*
 * Fills the outer screen's track-info fields when metadata arrives for one audio item, then swaps
 * dialog 3 for dialog 2 and logs an analytics event.
 */
package teldedor.radiovietnam;

final class Podcast6568$16
  implements MetadataListener
{
  final Podcast6568 this$0;
  final AudioItem val$item;

  Podcast6568$16(Podcast6568 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.this$0.removeDialog(3);
    Podcast6568.access$4700(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // A null result still opens the dialog, with artist, album and genre blanked rather than left
    // over from an earlier item.
    if (metadata != null)
    {
      this.this$0.infoArtist = metadata.artist;
      this.this$0.infoAlbum = metadata.album;
      this.this$0.infoGenre = metadata.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Podcast6568.access$4500(this.this$0);
    this.this$0.showingTrackInfo = true;
    Podcast6568.access$4900(this.this$0);
    this.this$0.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
