/*
 * Runnable that removes dialog 3, clears the loading state and shows dialog 2 for one item with
 * only its title and description. The artist, album, year and Shoutcast fields are blanked.
 */
package com.galrara.ritmo957cubaton;

final class Radio222212$17 implements Runnable
{
	final Radio222212 radio;
	final AudioItem item;
	
	Radio222212$17(Radio222212 radioIn, AudioItem itemIn)
	{
		this.radio = radioIn;
		this.item = itemIn;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		radio.clearLoadingState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
