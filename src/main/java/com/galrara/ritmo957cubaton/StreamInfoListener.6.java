/*
 * Passes stream-info results for one AudioItem to its Radio222234: a result goes to
 * displayStreamInfo, and on error the URL is stored in failedUrl only for response codes -1 and
 * -3.
 */
package com.galrara.ritmo957cubaton;

final class StreamInfoListener implements StreamInfoTask.Listener {
    final AudioItem item;
    final Radio222234 radio;

    StreamInfoListener(Radio222234 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.displayStreamInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Remember the URL for these failure codes
        if (responseCode == -1 || responseCode == -3) {
            radio.failedUrl = url;
        }

    }
}
