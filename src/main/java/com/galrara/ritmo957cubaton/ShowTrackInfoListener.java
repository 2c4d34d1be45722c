/*
 * Forwards stream info for one audio item to the radio's track info display; on error it only
 * keeps the bad response, and only for two codes.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoListener implements StreamInfoTask.Listener {
	final Radio222216 radio;
	final AudioItem item;
	
	ShowTrackInfoListener(Radio222216 r, AudioItem i) {
		radio = r;
		item = i;
	}
	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String bad, int error) {
		// Keep the bad response for error codes -3 and -1.
		if ((error == -3) ||
				(error == -1)) {
			radio.lastBadHtml = bad;
		}
	}
}
