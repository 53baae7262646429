package com.mivorio.dev587431.app639036;

/**
 * Forwards track lookup results for an AudioItem and records lookup errors.
 */
final class TrackLookupListener implements HtmlTrackInfoTask.ResultListener
{
  final com.mivorio.dev587431.app639036.Audio166289 owner;

  final AudioItem item;

  TrackLookupListener(final com.mivorio.dev587431.app639036.Audio166289 audio166289, final AudioItem item)
  {
    this.owner = audio166289;
    this.item = item;
  }

  @Override
  public final void onResult(final ShoutcastInfo info)
  {
    com.mivorio.dev587431.app639036.Audio166289.showStationInfo(owner, item, info);
  }

  @Override
  public final void onError(final String s, final int errorCode)
  {
    switch (errorCode)
    {
      case -3:
      case -1:
        owner.lastBadHtml = s;
    }
  }
}
