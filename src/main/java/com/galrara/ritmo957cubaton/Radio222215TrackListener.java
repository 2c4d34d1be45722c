package com.galrara.ritmo957cubaton;

/**
 * Callback that is called when song and artist information is available for
 * the currently playing audio stream.
 *
 */
final class Radio222215TrackListener implements StreamInfoTask.Listener {
	final Radio222215    radio;
	final AudioItem      item;
	
	Radio222215TrackListener(Radio222215 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// Called with stream details once they are available; display is handed to the activity.
		this.radio.showTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only these error codes keep the returned text.
		if (errorCode == -3 || errorCode == -1)
			this.radio.lastBadHtml = html;
	}
}
