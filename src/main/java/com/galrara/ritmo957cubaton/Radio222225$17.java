/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast text blanked. It removes dialog 3 and reshows the progress dialog before filling the
 * fields.
 */
package com.galrara.ritmo957cubaton;

final class Radio222225$17 implements Runnable {
    final Radio222225 radio;
	final AudioItem item;

    Radio222225$17(Radio222225 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }

    @Override
    public final void run() {
		radio.removeDialog(3);
		radio.dismissDataLoadingProgressDialog();
		radio.showDataLoadingProgressDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoBitmap();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
   	}
}
