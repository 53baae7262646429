/*
 * Receives a station lookup for one item. Results go to the owner's showStationInfo. Errors with
 * code -3 or -1 keep the returned text in the owner's lastFailedHtml.
 */
package com.mivorio.dev587431.app639036;

final class Audio166292TrackLookupListener implements HtmlTrackInfoTask.ResultListener {
	final Audio166292 owner;
	final AudioItem item;

	Audio166292TrackLookupListener(Audio166292 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		Audio166292.showStationInfo(this.owner, this.item, result);
	}

	@Override
	public final void onError(String reason, int errorCode) {
		// Other error codes change nothing.
		switch (errorCode) {
		case -3:
		case -1:
			this.owner.lastFailedHtml = reason;
			break;
		}
	}
}
