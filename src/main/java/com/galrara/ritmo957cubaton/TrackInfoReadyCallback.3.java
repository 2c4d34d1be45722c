/*
 * Fills the track-info fields of a Radio222236 from an AudioItem and a looked-up TrackInfo. It
 * then removes dialog 3, marks track info as showing and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Radio222236 radio;
	final AudioItem	item;

	TrackInfoReadyCallback(Radio222236 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		Radio222236.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null info is accepted. The title and description still come from the item, and artist,
		// album and year fall back to empty strings.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio222236.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio222236.access$5400(radio);
		radio.showDialog(2);
	}

}
