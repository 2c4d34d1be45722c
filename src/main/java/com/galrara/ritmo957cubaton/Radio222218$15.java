/*
 * Passes stream-info results for one AudioItem to Radio222218: info goes to showTrackInfo, and
 * errors only record their HTML.
 */
package com.galrara.ritmo957cubaton;

final class Radio222218$15 implements StreamInfoTask.Listener {
  final Radio222218 radio;
  final AudioItem item;

  Radio222218$15(Radio222218 r, AudioItem al) {
    this.radio = r;
    this.item = al;
  }

  @Override
  public final void onStreamInfo(StreamInfo si) {
    Radio222218.showTrackInfo(this.radio, this.item, si);
  }

  @Override
  public final void onError(String html, int errorResCode) {
    // Only codes -3 and -1 keep the HTML; other codes are ignored.
    if (errorResCode == -3 || errorResCode == -1) {
      this.radio.lastErrorHtml = html;
    }
  }
}
