/*
 * Runs when TrackInfo arrives for one AudioItem: it clears the radio activity's track-info views,
 * refills its fields from the item and the info, refreshes the views and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

/**
 * This class is called when asynchronous information about the track which is 
 * currently playing or about to be played is available.
 *
 */
final class Radio222215InfoCallback implements TrackInfoCallback {
	final Radio222215 radio;
	final AudioItem item;
	
	Radio222215InfoCallback(Radio222215 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismisses dialog 3 and the progress indicator before the views are cleared and refilled,
		// so old values are not shown.
		this.radio.removeDialog(3);
		Radio222215.dismissTrackInfoProgress(this.radio);
		Radio222215.clearTrackInfoViews(this.radio);
		
		this.radio.trackInfoTitle       = this.item.title;
		
		// A null info still shows the item's title and description, with artist, album and year
		// blank.
		if (info != null) {
		    this.radio.trackInfoArtist      = info.artist;
		    this.radio.trackInfoAlbum       = info.album;
		    this.radio.trackInfoYear        = info.year;
		}
		else {
			this.radio.trackInfoArtist      = "";
			this.radio.trackInfoAlbum       = "";
			this.radio.trackInfoYear        = "";
		}
		this.radio.trackInfoShoutcast   = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio222215.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
