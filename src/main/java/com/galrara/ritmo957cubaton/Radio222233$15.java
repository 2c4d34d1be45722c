/*
 * Listener that shows stream details for one audio item through Radio222233.showTrackInfo and, for
 * error codes -3 and -1 only, keeps the error message in lastErrorHtml; other errors are ignored.
 */
package com.galrara.ritmo957cubaton;

final class Radio222233$15
implements StreamInfoTask.Listener {
    final Radio222233 outer;
    final AudioItem item;

    Radio222233$15(Radio222233 radio222233, AudioItem audioItem) {
        this.outer = radio222233;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio222233.showTrackInfo(this.outer, this.item, streamInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastErrorHtml = message;
        }
    }
}
