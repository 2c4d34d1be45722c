/*
 * Shows the same track-info dialog as Radio222231$16 but with no artist, album or year, using only
 * the audio item's title and description.
 */
package com.galrara.ritmo957cubaton;

final class Radio222231$17 implements Runnable {
	
	final Radio222231 this$0;
	final AudioItem val$audioItem;
	
	Radio222231$17(Radio222231 parent, AudioItem audioItem) {
		this.this$0 = parent;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
    	this$0.removeNotification();
    	// Here the view is updated before the track fields are filled, while Radio222231$16 does
    	// it after.
    	this$0.setCurrentView();
    	this$0.trackInfoTitle = val$audioItem.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$audioItem.description;
    	this$0.updateNotification();
    	this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
	}
}
