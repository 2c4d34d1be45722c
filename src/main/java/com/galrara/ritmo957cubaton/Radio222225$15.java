/*
 * Forwards stream info for one audio item to the radio's updateTrackInfo, and stores raw metadata
 * in lastMetadataHtml only when the reported problem code is -3 or -1.
 */
package com.galrara.ritmo957cubaton;

final class Radio222225$15 implements StreamInfoTask.Listener {
    final Radio222225 radio;
	final AudioItem item;

    Radio222225$15(Radio222225 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.updateTrackInfo(item, info);
    }

	@Override
	public final void onRawMetadata(String rawMetadata, int icyMetaintProblem) {
        if (icyMetaintProblem == -3 || icyMetaintProblem == -1) {
			radio.lastMetadataHtml = rawMetadata;
		}
   	}
}
