/*
 * Connects a StreamInfoTask to a Radio222237: stream info goes to Radio222237.showTrackInfo
 * together with this item, and on error the returned HTML is kept in radio.lastBadHtml.
 */
package com.galrara.ritmo957cubaton;

final class Radio222237StreamInfoListener implements StreamInfoTask.Listener {

    final Radio222237 radio;
    final AudioItem item;

    Radio222237StreamInfoListener(Radio222237 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo strmInfo) {
        Radio222237.showTrackInfo(radio, item, strmInfo);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -3 and -1 store the HTML; every other code is ignored.
        switch (resultCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
        }
    }
}
