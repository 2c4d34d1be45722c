package com.galrara.ritmo957cubaton;

/**
 * This implementation of StreamInfoTask.Listener passes the StreamInfo that it receives on to
 * the activity's track info UI, and keeps the text reported with certain errors.
 */
final class Radio222219$15 implements StreamInfoTask.Listener {
    final Radio222219 radio;
    final AudioItem item;

    /**
     * @param radio the activity that shows the track info
     * @param item the item whose track info is shown
     */
    Radio222219$15(Radio222219 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the received HTML on the activity; other codes are
        // ignored and lastBadHtml keeps its previous value.
        if (errorCode == -3 || errorCode == -1)
            this.radio.lastBadHtml = html;
    }
}
