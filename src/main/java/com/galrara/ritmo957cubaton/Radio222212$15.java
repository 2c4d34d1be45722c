/*
 * Listener for one item's stream info: on success it passes the info to the radio's showTrackInfo.
 * On error it keeps the returned HTML in lastBadHtml only for status codes -3 and -1.
 */
package com.galrara.ritmo957cubaton;

final class Radio222212$15 implements StreamInfoTask.Listener
{	
	final Radio222212 radio;
	final AudioItem item;
	
	Radio222212$15(Radio222212 radioIn, AudioItem itemIn)
	{
		this.radio = radioIn;
		this.item = itemIn;
	}

	@Override
	public void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public void onError(final String html, final int status)
	{
		// Keep the returned page for the -3 and -1 error codes.
		if (status == -3 || status == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
