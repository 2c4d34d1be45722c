/*
 * Passes StreamInfoTask results for one item to the activity: a stream info shows that item's
 * track info, while an error keeps its HTML only for codes -3 and -1.
 */
package com.galrara.ritmo957cubaton;

/**
 * Listener that forwards stream info results for an audio item to the
 * activity.
 */

final class StreamInfoListener implements StreamInfoTask.Listener {

    final Radio242338 activity;
    final AudioItem item;

    StreamInfoListener(Radio242338 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo stream_info) {
        this.activity.showTrackInfo(this.item, stream_info);
    }

    @Override
    public final void onError(String error_html, int http_status_code) {
        // Any other code leaves lastErrorHtml as it was.
        if (http_status_code == -3
                || http_status_code == -1) {
            this.activity.lastErrorHtml = error_html;
        }
    }

}
