/*
 * Callback that removes dialog 3 and clears the loading state, then fills the radio's track-info
 * fields for one item and shows dialog 2. Title and description come from the item, while artist,
 * album and year come from trackInfo or become empty when it is null.
 */
package com.galrara.ritmo957cubaton;

final class Radio222212$16 implements TrackInfoCallback
{
	final Radio222212 radio;
	final AudioItem item;
	
	Radio222212$16(Radio222212 radioIn, AudioItem itemIn)
	{
		this.radio = radioIn;
		this.item = itemIn;
	}

	@Override
	public void onTrackInfo( TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearLoadingState();
		radio.trackInfoTitle = item.title;
		if(null != trackInfo){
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
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
