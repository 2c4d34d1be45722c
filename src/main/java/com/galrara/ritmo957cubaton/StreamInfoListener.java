package com.galrara.ritmo957cubaton;

/**
 * A listener for when the StreamInfo object for a stream has been found, or
 * there was an error.
 */
final class StreamInfoListener implements StreamInfoTask.Listener {
	
	private final Radio222208 radio;
	private final AudioItem item;

	StreamInfoListener(Radio222208 radio, AudioItem audioItem) {
		
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		
		// Hand the found stream info back to the activity.
		Radio222208.access$3100(radio, item, streamInfo);
	}

	@Override
	public final void onStreamInfoError(String mUrl, int streamSource) {
		
		// Remember the URL for these two source codes
		if (streamSource == -3
				|| streamSource == -1) {
			
			// Only source codes -3 and -1 record the URL; any other error code is ignored.
			radio.lastBadHtml = mUrl;
		}
	}
}
