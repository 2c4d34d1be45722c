/*
 * Turns a track-info result into the dialog: dialog 3 is removed, title and description come from
 * the captured item, artist, album and year from trackinfo or empty strings when it is null, and
 * dialog 2 is shown last.
 */
package com.galrara.ritmo957cubaton;

final class Radio222227$16 implements TrackInfoCallback {
	final Radio222227 outer;
	final AudioItem val$item;

	Radio222227$16(Radio222227 radio, AudioItem audioitem) {
		outer = radio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.cleanTrackInfoDlg();
		outer.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with blank artist, album and year.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.setTrackInfoDialogTextAndSelectable();
		outer.showingTrackInfo = true;
		outer.setTrackInfoDialogLinkMovementMethodAll();
		outer.showDialog(2);
	}
}
