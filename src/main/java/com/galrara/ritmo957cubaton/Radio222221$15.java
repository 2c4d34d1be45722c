/*
 * Passes stream info for the item to radio.showTrackInfo. On an error whose integer argument is -3
 * or -1, it keeps the string argument in radio.lastBadHtml and ignores other errors.
 */
package com.galrara.ritmo957cubaton;

final class Radio222221$15 implements StreamInfoTask.Listener {
    final Radio222221 radio;
    final AudioItem item;

    Radio222221$15(Radio222221 radio, AudioItem item) {
        this.item = item;
        this.radio = radio;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
