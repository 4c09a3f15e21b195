/*
 * Resolver listener for one audio item: resolved tracks go with the item to the outer screen.
 */
package teldedor.radiovietnam;

final class Podcast6568$15
  implements MediaResolver.Listener
{
  final Podcast6568 this$0;
  final AudioItem val$item;

  Podcast6568$15(Podcast6568 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Codes -3 and -1 fall through to store the message; every other code returns.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.errorMessage = message;
  }

  @Override
  public final void onTrackResolved(MediaResult result)
  {
    Podcast6568.access$2700(this.this$0, this.val$item, result);
  }
}
