/*
 * Fills the radio's track-info fields for one AudioItem and opens dialog 2 after removing dialog
 * 3. Title and description always come from the item; artist, album and year come from info, or
 * become empty strings when info is null.
 */
package com.galrara.ritmo957cubaton;

final class Radio222222$16 implements Radio222221_TrackInfoCallback
{
	final Radio222222 radio;
	final AudioItem item;

	Radio222222$16(Radio222222 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(Radio222221_TrackInfo info)
	{
		this.radio.removeDialog(3);
		Radio222222.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The shoutcast field is cleared for every result handled here.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio222222.access$5000(this.radio);
		// showingTrackInfo is set before access$5400 runs and before dialog 2 is shown.
		this.radio.showingTrackInfo = true;
		Radio222222.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
