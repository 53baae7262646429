/*
 * Listener that hands a lookup result and its AudioItem to Audio166289.showStationInfo for the
 * owner; on error codes -1 or -3 it stores the failing URL in the owner's lastBadHtml.
 */
package com.mivorio.dev587431.app639036;

/**
 * Forwards track lookup results for an AudioItem and records lookup errors.
 */
final class TrackLookupListener implements HtmlTrackInfoTask.ResultListener
{
  final Audio166289 owner;

  final AudioItem item;

  TrackLookupListener(final Audio166289 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final ShoutcastInfo info)
  {
    Audio166289.showStationInfo(owner, item, info);
  }

  @Override
  public final void onError(final String url, final int errorCode)
  {
    // Any other error code is ignored.
    switch (errorCode)
    {
      case -3:
      case -1:
        owner.lastBadHtml = url;
    }
  }
}
