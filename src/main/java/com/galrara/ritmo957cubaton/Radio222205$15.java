/*
 * Listener bound to one radio screen and one audio item: stream info goes to
 * Radio222205.showTrackInfo for that item.
 */
package com.galrara.ritmo957cubaton;

final class Radio222205$15 implements StreamInfoTask.Listener {
    final Radio222205 radio;
    final AudioItem item;

    Radio222205$15(final Radio222205 radio222205, final AudioItem item) {
        this.radio = radio222205;
        this.item = item;
    }

    @Override
    public void onStreamInfo(final StreamInfo streamInfo) {
        Radio222205.showTrackInfo(this.radio, this.item, streamInfo);
    }

    @Override
    public void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 store the supplied HTML in lastBadHtml; any other code is
        // ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
