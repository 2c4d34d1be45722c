/*
 * Passes fetched track info for its item to the radio's showTrackInfo. On error it stores the text
 * in lastBadHtml only for codes -3 and -1.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoListener implements MetadataFetchTask.AudioLoadListener {

	final Radio265090 radio;
	final AudioItem item;

	@Override
	public final void onError(String text, int code) {
		if (code != -3 && code != -1) return;
		radio.lastBadHtml = text;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	TrackInfoListener(Radio265090 t, AudioItem i) {
		radio = t;
		item = i;
	}
}
