/*
 * Forwards stream info for one audio item to the owner's showTrackInfo; on error, only codes -3
 * and -1 keep the returned HTML in lastBadHtml, and other codes are dropped.
 */
package com.galrara.ritmo957cubaton;

final class Radio222207$15
	implements StreamInfoTask.Listener {
    final Radio222207 owner;
    final AudioItem item;

    Radio222207$15(Radio222207 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
