/*
 * Hands stream info for the captured item to handleStreamInfo; on failure only codes -3 and -1
 * keep the message, in lastBadHtml.
 */
package com.galrara.ritmo957cubaton;

final class Radio222227$15 implements StreamInfoTask.Listener {
	final Radio222227 outer;
	final AudioItem val$item;

	Radio222227$15(Radio222227 radio, AudioItem audioitem) {
		outer = radio;
		val$item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		outer.handleStreamInfo(val$item, streaminfo);
	}

	@Override
	public final void onFailure(String s, int i) {
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
