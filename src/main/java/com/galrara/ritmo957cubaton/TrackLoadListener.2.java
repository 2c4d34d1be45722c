package com.galrara.ritmo957cubaton;

final class TrackLoadListener implements StreamInfoLoader.Listener {
    TrackLoadListener(Radio222226 param, AudioItem paramAudioItem)
    {
        radio = param;
        item = paramAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo paramStreamInfo)
    {
        radio.showTrackInfo(item, paramStreamInfo);
    }

    /**
     * Codes -3 and -1 keep the raw response on the activity for later inspection. Other codes are
     * ignored.
     */
    @Override
    public final void onResponse(String html, int i)
    {
        if (i == -3 || i == -1){
            radio.lastBadHtml = html;
        }
    }

    private final Radio222226 radio;
    private final AudioItem item;
}
