/*
 * On a track-info result, clears dialog 3 and the notification, fills the parent's track-info
 * fields from the captured audio item and the result, refreshes the notification, marks track info
 * as showing, updates the view and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222231$16 implements TrackInfoCallback {

	final Radio222231 this$0;
	final AudioItem val$audioItem;
	
	Radio222231$16(Radio222231 parent, AudioItem audioItem) {
		this.this$0 = parent;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.removeNotification();
	    this$0.trackInfoTitle = val$audioItem.title;

	    // With no result the fields are set to empty strings, so values left from an earlier track
	    // are not shown.
	    if (trackInfo != null) {
    	    this$0.trackInfoArtist = trackInfo.artist;
    	    this$0.trackInfoAlbum = trackInfo.album;
    	    this$0.trackInfoYear = trackInfo.year;
	    } else {
    	    this$0.trackInfoArtist = "";
    	    this$0.trackInfoAlbum = "";
    	    this$0.trackInfoYear = "";
	    }

	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$audioItem.description;
	    this$0.updateNotification();
	    
	    this$0.showingTrackInfo = true;
	    this$0.setCurrentView();
	    this$0.showDialog(2);
	}
}
