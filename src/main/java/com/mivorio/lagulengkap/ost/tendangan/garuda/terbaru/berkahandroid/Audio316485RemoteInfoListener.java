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
	public final void onError(String info, int errorCode) {
    	// Only codes -3 and -1 keep the returned text in owner.lastBadHtml. All other codes are
    	// ignored.
    	switch(errorCode) {
    	case -3:
    	case -1:
			owner.lastBadHtml = info;
    		break;
    	}
	}
	
}
