/*
 * Closes dialog 3 and shows dialog 2 for one AudioItem with only its title and description,
 * blanking every other track field. Unlike the TrackInfoCallback path, prepareTrackDialog runs
 * here before the fields are filled.
 */
package com.galrara.ritmo957cubaton;

final class Radio222232$17 implements Runnable {
	
	final Radio222232 this$0;
	final AudioItem val$item;
	
	Radio222232$17(Radio222232 this$0, AudioItem audioItem) {
		this.this$0 = this$0; val$item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
