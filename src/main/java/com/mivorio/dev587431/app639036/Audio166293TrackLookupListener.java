package com.mivorio.dev587431.app639036;

final class Audio166293TrackLookupListener implements HtmlTrackInfoTask.ResultListener {

	@Override
	public final void onResult(ShoutcastInfo value) {
		
		// handle track info arriving from the task
		Audio166293.showStationInfo(outer, item, value);
		
	}

  @Override
  public final void onError(String errorText, int errorCode)
  {
    // manage local state
    switch (errorCode)
    {
      case -3:
      case -1:
        // keep a copy of the error text for later inspection
        outer.lastBadHtml = errorText;
        break;
      default:
        break;
    }
  }

	final Audio166293 outer;
	final AudioItem item;
	
	Audio166293TrackLookupListener(Audio166293 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
