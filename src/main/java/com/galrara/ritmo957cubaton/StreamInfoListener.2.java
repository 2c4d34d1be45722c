/*
 * Stream info task callback bound to one radio screen and one item: stream info goes with that
 * item to showTrackInfo, and HTML is kept only for the listed result codes.
 */
package com.galrara.ritmo957cubaton;

final class StreamInfoListener implements com.galrara.ritmo957cubaton.StreamInfoTask.Listener {
	final com.galrara.ritmo957cubaton.Radio222211 radio;
	final com.galrara.ritmo957cubaton.AudioItem item;

	StreamInfoListener(final com.galrara.ritmo957cubaton.Radio222211 radio,
			final com.galrara.ritmo957cubaton.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final com.galrara.ritmo957cubaton.StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onHtmlResult(final String html, final int result) {
		// keep the html of the failed results
		if (result == -3 || result == -1) {
			// Each matching result overwrites the previous one, so only the latest HTML is kept.
			radio.lastBadHtml = html;
		}
	}
};
