package com.galrara.ritmo957cubaton;

/**
 * Shows the item's own title and description with blank metadata, used when no lookup result is
 * available.
 */
final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(Radio222226 param, AudioItem paramAudioItem)
    {
        radio = param;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackViews();
        // Unlike TrackInfoResultHandler, the state is refreshed before the fields are filled and
        // showingTrackInfo is set.
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio222226 radio;
    private final AudioItem item;
}
