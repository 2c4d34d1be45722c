/*
 * Passes stream info for one item to the radio's display method. On failure it keeps only the
 * response text for two codes.
 */
package com.galrara.ritmo957cubaton;

final class StreamInfoListener implements StreamInfoTask.Listener {
	

	StreamInfoListener(Radio222224 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.displayStreamInfo(item, info);
	}
	
	
	@Override
	public final void onFailure(String response, int responseCode) {
		// Only codes -3 and -1 store the response in lastBadHtml; other failures leave it
		// unchanged.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = response;
		}
	}


	final Radio222224 radio;
	final AudioItem item;
	
	
}
