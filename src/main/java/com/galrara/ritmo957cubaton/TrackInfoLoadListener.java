/*
 * Passes a loaded StreamInfo together with its item to showTrackInfo on the radio; errors with any
 * other status are dropped without effect.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoLoadListener implements StreamInfoFetcher.AudioLoadListener {
	final Radio222206 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio222206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override public void onLoaded(StreamInfo info) {
		radio.showTrackInfo(this.item, info);
	}
	
	@Override public void onError(String error, int status) {
		// Only these two status codes record the failing page
		if (status == -3 || status == -1)
		{
			radio.lastBadPage = error;
		}
	}
}
