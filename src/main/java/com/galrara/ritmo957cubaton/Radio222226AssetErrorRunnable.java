/*
 * Fills the track-info fields of a Radio222226 from an AudioItem alone, leaving artist, album,
 * year and Shoutcast text empty. It sets showingTrackInfo, then removes dialog 3 and shows dialog
 * 2, as a Runnable that can be posted to run later.
 */
package com.galrara.ritmo957cubaton;

final class Radio222226AssetErrorRunnable implements Runnable {
    Radio222226AssetErrorRunnable(Radio222226 param, AudioItem paramAudioItem)
    {
        radio = param;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio222226 radio;
    private final AudioItem item;
}
