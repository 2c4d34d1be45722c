/*
 * Shows dialog 2 with no fetched track data: after dialog 3 is removed, artist, album, year and
 * shoutcast are blank and title and description come from the captured item.
 */
package com.galrara.ritmo957cubaton;

final class Radio222227$17 implements Runnable {
	final Radio222227 outer;
	final AudioItem val$item;

	Radio222227$17(Radio222227 radio, AudioItem audioitem) {
		outer = radio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cleanTrackInfoDlg();
		outer.setTrackInfoDialogLinkMovementMethodAll();
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.setTrackInfoDialogTextAndSelectable();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
