/*
 * Receives the result of a StreamInfoTask for one AudioItem: on success it passes the item and
 * stream info to Radio222210.access$3100, and on error codes -3 or -1 it keeps the error text in
 * outer.lastBadHtml.
 */
package com.galrara.ritmo957cubaton;

final class Radio222210$15 implements StreamInfoTask.Listener {
    final Radio222210 outer;
    final AudioItem item;

    Radio222210$15(Radio222210 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void onStreamInfo(StreamInfo streamInfo) {
        Radio222210.access$3100(this.outer, item, streamInfo);
    }

    @Override
    final public void onError(String s, int errorStatus) {

        // Any other error code leaves lastBadHtml unchanged.
        switch (errorStatus) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
