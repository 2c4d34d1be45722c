package com.galrara.ritmo957cubaton;

/**
 * A runnable that displays information about the track which is currently 
 * playing or about to be played on the UI thread.
 *
 */
final class Radio222215ShowInfoTask implements Runnable {
	final Radio222215 radio;
	final AudioItem item;
	
	Radio222215ShowInfoTask(Radio222215 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		// Same display as the info callback but without a lookup, so only the item's own title and
		// description are filled in.
		this.radio.removeDialog(3);
		Radio222215.dismissTrackInfoProgress(this.radio);
		
		// The views are cleared before the fields are set, then refreshed from the new values.
		Radio222215.clearTrackInfoViews(this.radio);
		this.radio.trackInfoTitle       = this.item.title;
		this.radio.trackInfoArtist      = "";
		this.radio.trackInfoAlbum       = "";
		this.radio.trackInfoYear        = "";
		this.radio.trackInfoShoutcast   = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio222215.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo     = true;
		this.radio.showDialog(2);
	}
}
