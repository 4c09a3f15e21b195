/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package teldedor.radiovietnam;

import android.widget.Toast;

final class Podcast6568$18
  implements Runnable
{
  final Podcast6568 this$0;

  Podcast6568$18(Podcast6568 podcast)
  {
    this.this$0 = podcast;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
