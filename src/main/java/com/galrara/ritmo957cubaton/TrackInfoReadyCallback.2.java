/*
 * Fills the track-info fields of a Radio222220 from the AudioItem and the fetched TrackDetails,
 * then replaces dialog 3 with dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Radio222220 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio222220 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		radio.removeDialog(3);
		radio.hideTrackInfoLoading();
		radio.trackInfoTitle = item.title;

		// Null details leave artist, album and year blank, as ShowTrackInfoRunnable does.
		if (trackDetails != null)
		{
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast =  "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		
	    radio.showingTrackInfo = true;
	    
		// The dialog is prepared after the fields are set and the views refreshed, the reverse of
		// the order in ShowTrackInfoRunnable.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
