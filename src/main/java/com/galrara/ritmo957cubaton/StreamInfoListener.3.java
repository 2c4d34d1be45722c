/*
 * Passes stream info for its AudioItem to Radio222217.showTrackInfo; on failure it keeps the
 * failure string in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.galrara.ritmo957cubaton;

final class StreamInfoListener implements StreamInfoTask.Listener {
    final Radio222217 radio;
    final AudioItem item;

    StreamInfoListener(Radio222217 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onFailure(String str, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = str;
        }
    }
}
