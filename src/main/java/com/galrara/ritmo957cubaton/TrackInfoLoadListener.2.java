/*
 * Passes track info fetched for one AudioItem on to Radio222220.showTrackInfo and records the URL
 * of certain failed fetches in lastBadHtml.
 */
package com.galrara.ritmo957cubaton;

/**
 * helper for an activity
 */
final class TrackInfoLoadListener implements MetadataFetchTask.AudioLoadListener
{
	final Radio222220 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio222220 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onFetchFailed(String url, int errorCode)
	{
		// Only codes -3 and -1 record the URL; any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			radio.lastBadHtml = url;
		}
	}
}
