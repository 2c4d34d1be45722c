/*
 * Fills the Radio222226 track-info fields from an AudioItem and, when present, a StreamInfo's
 * artist, album and year, then removes dialog 3 and shows dialog 2. With null info it gives the
 * same result as Radio222226AssetErrorRunnable.
 */
package com.galrara.ritmo957cubaton;

final class Radio222226TrackInfoListener implements TrackInfoTask.Listener {
    Radio222226TrackInfoListener(Radio222226 param, AudioItem paramAudioItem)
    {
        radio = param;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoReady(StreamInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null){
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
        } else{
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast text is cleared whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio222226 radio;
    private final AudioItem item;
}
