/*
 * Receives a TrackInfoTask result for one AudioItem and hands it to Radio222226.showTrackInfo. A
 * null result first stores the item's uri in lastBadHtml through onResponse with code -1.
 */
package com.galrara.ritmo957cubaton;

final class Radio222226StreamInfoListener implements TrackInfoTask.Listener {
    Radio222226StreamInfoListener(Radio222226 param, AudioItem paramAudioItem)
    {
        radio = param;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoReady(StreamInfo paramStreamInfo)
    {
        // The task reports a stream that does not answer as no info, code -1.
        if (paramStreamInfo == null) {
            onResponse(item.uri, -1);
        }
        // Called even when the info is null, after the uri has been stored.
        radio.showTrackInfo(item, paramStreamInfo);
    }

    public final void onResponse(String html, int i)
    {
        // Only codes -3 and -1 store the text; any other code is ignored.
        if (i == -3 || i == -1){
            radio.lastBadHtml = html;
        }
    }

    private final Radio222226 radio;
    private final AudioItem item;
}
