/*
 * Runnable that shows dialog 2 for the captured AudioItem with only its title and description,
 * after removing dialog 3.
 */
package com.galrara.ritmo957cubaton;

final class Radio222213$17 implements Runnable {
	
	final Radio222213 owner;
	private final AudioItem item;
	Radio222213$17(Radio222213 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }
	
    @Override
    public final void run() {
		// Matches the null-TrackInfo path of the track-info callback, except that access$5400 runs
		// before the fields are set.
		this.owner.removeDialog(3);
		Radio222213.access$5200(this.owner);
		Radio222213.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio222213.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
    }
}
