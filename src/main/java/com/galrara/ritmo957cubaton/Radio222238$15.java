/*
 * Passes the stream-info results for one AudioItem back to Radio222238.
 */
package com.galrara.ritmo957cubaton;

final class Radio222238$15 implements StreamInfoTask.Listener {

	final Radio222238 RADIO;

	final AudioItem item;

	Radio222238$15(Radio222238 outerField_this, AudioItem item) {
		this.RADIO = outerField_this;

		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		RADIO.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String errorHtml, int statusCode) {
		// Only status codes -3 and -1 store errorHtml in lastBadHtml. Other errors are dropped.
		if (statusCode == -3 || statusCode == -1) {
			RADIO.lastBadHtml = errorHtml;
		}
	}

}
