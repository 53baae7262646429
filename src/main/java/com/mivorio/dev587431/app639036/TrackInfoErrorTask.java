/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev587431.app639036;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  final Audio166289 owner;

  TrackInfoErrorTask(final Audio166289 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
