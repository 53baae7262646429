package com.mivorio.dev587431.app639036;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  final com.mivorio.dev587431.app639036.Audio166289 owner;

  TrackInfoErrorTask(final com.mivorio.dev587431.app639036.Audio166289 audio166289)
  {
    this.owner = audio166289;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
