package com.galrara.ritmo957cubaton;

/**
 * Forwards stream-info results for one audio item to the radio activity.
 */
final class TrackInfoLoadListener implements StreamInfoTask.Listener
{
	final Radio222236 radio;
	final AudioItem	item;

	TrackInfoLoadListener(Radio222236 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		Radio222236.access$3100(radio, item, info);
	}

	@Override
	public final void onFailure(String html, int responseCode)
	{
		// Keep the HTML of a failed lookup for these response codes.
		if ((responseCode == -3 || responseCode == -1))
		{
			radio.lastBadHtml = html;
		}
	}
}
