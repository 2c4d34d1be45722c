/*
 * Hands stream info for one AudioItem to the owner's showTrackInfo, and on error may keep the
 * received text in the owner's lastBadHtml.
 */
package com.galrara.ritmo957cubaton;

final class StreamInfoListener implements StreamInfoTask.Listener
{
	final Radio222230 owner;

	final AudioItem audioItem;

	StreamInfoListener(Radio222230 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		Radio222230.showTrackInfo(owner, audioItem, streamInfo);
	}
	
	@Override
	public final void onError(final String html, final int error) {
		// the text is only kept for the error codes -3 and -1
		if (error == -3 || error == -1) {
			// Other error codes leave lastBadHtml holding whatever text it had before.
			owner.lastBadHtml = html;
		}
	}
}
