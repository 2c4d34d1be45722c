/*
 * Fills the track-info fields of a Radio222220 from the AudioItem alone, taking its title and
 * description and blanking artist, album, year and shoutcast, then replaces dialog 3 with dialog
 * 2.
 */
package com.galrara.ritmo957cubaton;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio222220 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio222220 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideTrackInfoLoading();
		
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		
		radio.trackInfoShoutcast =  "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
