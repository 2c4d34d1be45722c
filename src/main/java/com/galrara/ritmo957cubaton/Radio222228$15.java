/*
 * Stream-info listener bound to one radio and one audio item: it forwards received stream info to
 * Radio222228.access$3100, and for error codes -3 or -1 it keeps the error string as
 * radio.lastErrorPage.
 */
package com.galrara.ritmo957cubaton;

final class Radio222228$15
        implements StreamInfoTask.Listener {
    final Radio222228 radio;
    final AudioItem item;


    Radio222228$15(Radio222228 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio222228.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Other error codes leave lastErrorPage unchanged.
        if (i == -3 || i == -1)
            radio.lastErrorPage = s;
    }
}
