/*
 * Handles the callbacks of a RemoteInfoTask lookup for one AudioItem. A result is passed with that
 * item to owner.showTrackInfo, and a failure with either status-related code stores the failing
 * url in owner.lastBadHtml.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio316485RemoteInfoListener implements RemoteInfoTask.ResultListener {
	final Audio316485 owner;
	final AudioItem item;

	Audio316485RemoteInfoListener(Audio316485 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata remoteInfo) {
		owner.showTrackInfo(item, remoteInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
    	// Only ERROR_BAD_STATUS and ERROR_NOT_STATUS keep the url in owner.lastBadHtml. All other
    	// codes are ignored.
    	switch(errorCode) {
    	case RemoteInfoTask.ERROR_BAD_STATUS:
    	case RemoteInfoTask.ERROR_NOT_STATUS:
			owner.lastBadHtml = url;
    		break;
    	}
	}
	
}
