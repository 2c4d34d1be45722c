/*
 * Stream-info listener for one item: success passes the item and its info to Radio227552, and some
 * errors keep the returned HTML.
 */
package com.galrara.ritmo957cubaton;

final class Radio227552$15 implements StreamInfoTask.Listener {
	final Radio227552 radio;
	final AudioItem item;
	Radio227552$15(Radio227552 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio227552.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String html, int httpOrExceptionErrorResId) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other error is dropped.
		if (httpOrExceptionErrorResId == -3 ||
				httpOrExceptionErrorResId == -1) {
			radio.lastBadHtml = html;
		}
	}
}
