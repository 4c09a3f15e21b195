/*
 * Runnable fallback that opens the track-info dialog for one audio item with only its title and
 * description, blanking the metadata fields.
 */
package teldedor.radiovietnam;

final class Podcast6568$17
  implements Runnable
{
  final Podcast6568 this$0;
  final AudioItem val$item;

  Podcast6568$17(Podcast6568 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Podcast6568.access$4700(this.this$0);
    Podcast6568.access$4900(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // Empty strings replace whatever an earlier item left on the outer screen, so the dialog shows
    // no stale values.
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Podcast6568.access$4500(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
