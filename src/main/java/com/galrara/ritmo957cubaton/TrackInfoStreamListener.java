/*
 * Passes stream info for one item to the activity's showTrackInfo, and keeps the returned HTML in
 * lastBadHtml for error codes -3 and -1.
 */
package com.galrara.ritmo957cubaton;

final class TrackInfoStreamListener implements StreamInfoTask.Listener {
    private final Radio222229 radio;
    private final AudioItem item;

    TrackInfoStreamListener(Radio222229 mp3Activity, AudioItem audioItem) {
        radio = mp3Activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        if (errorCode == -3) {
            radio.lastBadHtml = badHtml;
        } else {
            if (errorCode == -1) {
                radio.lastBadHtml = badHtml;
            }
        }
    }
}
