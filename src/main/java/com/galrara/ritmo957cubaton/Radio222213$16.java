/*
 * Callback that fills the owner's track-info fields from a fetched TrackInfo and the captured
 * AudioItem, then shows dialog 2. The title and description always come from the item, and the
 * shoutcast field is always emptied.
 */
package com.galrara.ritmo957cubaton;

final class Radio222213$16 implements TrackInfoCallback {
	
	final Radio222213 owner;
	private final AudioItem item;
	Radio222213$16(Radio222213 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
		// Dialog 3 shows track info being fetched, dialog 2 shows the track info.
		this.owner.removeDialog(3);
		Radio222213.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and year strings.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		Radio222213.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio222213.access$5400(this.owner);
		this.owner.showDialog(2);
    }
}
