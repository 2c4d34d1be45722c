/*
 * Fills the radio's track info fields after a lookup for one item and shows dialog 2. Title and
 * description always come from the item and shoutcast text is cleared. A null result blanks
 * artist, album and year. Dialog 3 is removed and the progress dialog dismissed, then reshown just
 * before dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222225$16 implements TrackInfoCallback {
    final Radio222225 radio;
	final AudioItem item;

    Radio222225$16(Radio222225 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissDataLoadingProgressDialog();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoBitmap();
		radio.showingTrackInfo = true;
		radio.showDataLoadingProgressDialog();
		radio.showDialog(2);
	}
}
