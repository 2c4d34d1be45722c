/*
 * Closes dialog 3, then fills the Radio222232 track fields for one AudioItem and shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the TrackInfo,
 * or become empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.galrara.ritmo957cubaton;

final class Radio222232$16 implements TrackInfoCallback {

	final Radio222232 this$0;
	final AudioItem val$item;
	
	Radio222232$16(Radio222232 this$0, AudioItem audioItem) {
		this.this$0 = this$0; val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackDialog();
		this$0.showDialog(2);
	}
}
