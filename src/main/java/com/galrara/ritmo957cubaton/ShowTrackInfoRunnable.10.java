/*
 * Fills the track-info fields of a Radio222236 from an AudioItem alone, clearing artist, album,
 * year and shoutcast to empty strings. It then removes dialog 3, marks track info as showing and
 * shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio222236 radio;
	final AudioItem	item;

	ShowTrackInfoRunnable(Radio222236 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio222236.access$5200(radio);
		Radio222236.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio222236.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
