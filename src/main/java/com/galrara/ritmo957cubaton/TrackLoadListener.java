/*
 * Passes loaded track info, with the item, to Radio222214.showTrackInfo; on failure only codes -1
 * and -3 keep the text in lastBadHtml, and other codes are dropped.
 */
package com.galrara.ritmo957cubaton;

final class TrackLoadListener implements AudioLoadListener {
    final Radio222214 radio;
    final AudioItem item;

    TrackLoadListener(Radio222214 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onLoadFailed(String metadata, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = metadata;
        }
    }
}
