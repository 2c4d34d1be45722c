/*
 * Shows the same track-info dialog without any lookup result: after dialog 3 is removed, the
 * artist, album, year and shoutcast fields are emptied, and title and description come from the
 * item.
 */
package com.galrara.ritmo957cubaton;

final class Radio222222$17
implements Runnable
{
	final Radio222222 radio;
	final AudioItem item;

	Radio222222$17(Radio222222 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio222222.access$5200(this.radio);
		// Here access$5400 runs before the fields are filled and before showingTrackInfo is set,
		// unlike the callback path.
		Radio222222.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio222222.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
