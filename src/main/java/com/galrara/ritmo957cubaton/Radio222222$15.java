/*
 * Listens for stream info for one AudioItem: a result goes with the item to
 * Radio222222.access$3100, and error HTML is kept for codes -3 and -1.
 */
package com.galrara.ritmo957cubaton;

final class Radio222222$15 implements Radio222221_StreamInfoTask.Listener {
	final Radio222222 radio;
	final AudioItem item;

	Radio222222$15(Radio222222 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(Radio222221_StreamInfo info) {
		Radio222222.access$3100(this.radio, this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Any other error code leaves lastBadHtml unchanged.
		if ((code == -3) || (code == -1))
			this.radio.lastBadHtml = html;
	}
}
