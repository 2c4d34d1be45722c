/*
 * Passes stream info for one AudioItem to Radio222232.showTrackInfo, and keeps an error message in
 * lastErrorHtml only for status codes -3 and -1, dropping all others.
 */
package com.galrara.ritmo957cubaton;

final class Radio222232$15 implements StreamInfoTask.Listener {
	
	final Radio222232 this$0;
	final AudioItem val$item;
	
	Radio222232$15(Radio222232 this$0, AudioItem audioItem) {
		this.this$0 = this$0; val$item = audioItem;
	}

	@Override
	public final void onError(String message, int statusCode) {
		if (statusCode == -3 || statusCode == -1)
			this$0.lastErrorHtml = message;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this$0.showTrackInfo(val$item, info);
	}
}
