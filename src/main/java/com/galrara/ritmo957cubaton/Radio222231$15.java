/*
 * Passes stream info for the captured audio item to Radio222231.loadPlayer, and on error codes -3
 * or -1 only stores the message in lastBadHtml, ignoring other codes.
 */
package com.galrara.ritmo957cubaton;

final class Radio222231$15 implements StreamInfoTask.Listener {

	final Radio222231 this$0;
	final AudioItem val$audioItem;
	
	Radio222231$15(Radio222231 parent, AudioItem audioItem) {
		this.this$0 = parent;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this$0.loadPlayer(val$audioItem, streamInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = errorMessage;
		}
	}
}
